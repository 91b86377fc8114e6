/* Stand-in for the platform: the designer metadata of a drop-down field. */
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {

    @Override
    public String editType() {
        return "ComboEdit";
    }
}
