/* Stand-in for the platform: the view of a list. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    ListSelectedRowCollection getSelectedRows();

    /** The row the user last selected or clicked, or null. */
    ListSelectedRow getCurrentSelectedRowInfo();

    /** The values chosen in the list's filter container. */
    ControlFilters getControlFilters();

    String getBillFormId();

    void refresh();
}
