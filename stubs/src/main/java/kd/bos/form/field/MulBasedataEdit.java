/* Stand-in for the platform: the edit control of a multi-select base data field. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    /** The organisation view (function) whose organisations the field offers. */
    public void setOrgFuncId(String orgFuncId) {
        show("orgFuncId", orgFuncId);
    }
}
