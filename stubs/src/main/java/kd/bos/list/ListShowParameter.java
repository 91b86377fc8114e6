/* Stand-in for the platform: the parameters of a list being shown; the listed entity is the bill form id (else the form id). */
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private String selectedEntity;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity of the list's rows that is shown selected (the listed one or one of its entries). */
    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    /** The entity the list shows. */
    public String getListedEntity() {
        return billFormId != null ? billFormId : getFormId();
    }
}
