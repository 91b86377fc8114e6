/* Stand-in for the platform: a date range control editing two date fields. In the stand-in the fields are "<key>_startdate" and "<key>_enddate" (declare them as date fields in the form's metadata). */
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {

    public String getStartDateFieldKey() {
        return key + "_startdate";
    }

    public String getEndDateFieldKey() {
        return key + "_enddate";
    }
}
