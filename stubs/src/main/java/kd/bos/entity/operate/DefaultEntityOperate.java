/* Stand-in for the platform: an operation on an entity, run by its key on a bill or on a list's selected rows. */
package kd.bos.entity.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class DefaultEntityOperate {

    private String operateKey;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }
}
