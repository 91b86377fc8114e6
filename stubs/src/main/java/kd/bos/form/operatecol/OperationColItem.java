/* Stand-in for the platform: one link of an operation column; a click runs its operation. */
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {

    private String id;
    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** A copy, so a row's package data event may hide items of that row only. */
    public OperationColItem copy() {
        OperationColItem c = new OperationColItem();
        c.id = id;
        c.operationKey = operationKey;
        c.operationName = operationName;
        c.visible = visible;
        return c;
    }
}
