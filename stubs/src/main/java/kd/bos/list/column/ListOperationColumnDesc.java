/* Stand-in for the platform: an operation column as the list packs its cells; the source of their PackageDataEvent. */
package kd.bos.list.column;

import java.util.List;

import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumnDesc {

    private final String key;
    private final List<OperationColItem> operationColItems;

    public ListOperationColumnDesc(String key, List<OperationColItem> operationColItems) {
        this.key = key;
        this.operationColItems = operationColItems;
    }

    public String getKey() {
        return key;
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }
}
