/* Stand-in for the platform: a column of operation links on each row of a bill list. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends ListColumn {

    private LocaleString name;
    private List<OperationColItem> operationColItems = new ArrayList<>();

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }
}
