/* Stand-in for the platform: the edit control of an organisation field. */
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {

    /** The organisation view (function) whose organisations the field offers. */
    public void setOrgFunc(String orgFunc) {
        show("orgFunc", orgFunc);
    }

    /** The text shown in the field. */
    public void setText(String text) {
        show("text", text);
    }
}
