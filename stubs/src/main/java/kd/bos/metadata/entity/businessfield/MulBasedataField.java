/* Stand-in for the platform: the designer metadata of a multi-select base data field. */
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {

    @Override
    public String editType() {
        return "MulBasedataEdit";
    }
}
