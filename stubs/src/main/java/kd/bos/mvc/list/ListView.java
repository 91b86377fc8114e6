/* Stand-in for the platform: the view of a list form. Its bill list "billlistap" shows the listed entity's stored records as the filter container and the list plug-ins choose; the user filters, selects rows and clicks hyperlinks. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import standin.Meta;

public class ListView extends FormView implements IListView {

    /** The key of a list form's bill list. */
    public static final String BILL_LIST = "billlistap";

    private final ControlFilters controlFilters = new ControlFilters();

    public ListView(FormShowParameter fsp, Meta.Form meta) {
        super(fsp, meta);
        Control c = getControls().get(BILL_LIST);
        BillList list = c instanceof BillList ? (BillList) c : new BillList();
        addControl(BILL_LIST, list);
        list.setBillFormId(getBillFormId());
        list.setEntityId(getBillFormId());
        list.addCreateListColumnsListener(args -> fireList(p -> p.beforeCreateListColumns(args)));
        list.addCreateListDataProviderListener(args -> fireList(p -> p.beforeCreateListDataProvider(args)));
        list.addHyperClickListener(this::hyperLinkClicked);
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        proxy.fire((IFormPlugin p) -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** The list's bill list control. */
    public BillList getBillList() {
        return (BillList) getControls().get(BILL_LIST);
    }

    public String getBillFormId() {
        return fsp instanceof ListShowParameter ? ((ListShowParameter) fsp).getListedEntity() : meta.id;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return getBillList().getCurrentSelectedRowInfo();
    }

    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    /** The user selects rows by their index in the list's page. */
    public void select(int... indexes) {
        getBillList().select(indexes);
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return getBillList().getRows();
    }

    /** Binds the list when the form binds: the filter container first (its columns' defaults become the filter), then the rows. */
    public void bindList() {
        List<FilterColumn> common = new ArrayList<>();
        for (String key : meta.fields.keySet()) {
            String type = meta.fieldType(key);
            String name = "basedata".equals(type) || "mulbasedata".equals(type) ? key + ".number" : key;
            common.add(new FilterColumn(name, caption(name)));
        }
        List<FilterColumn> fast = new ArrayList<>();
        for (String name : meta.fastFilters) {
            fast.add(new FilterColumn(name, caption(name)));
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, common, fast);
        fireList(p -> p.filterContainerInit(args));
        for (FilterColumn c : common) {
            if (c.getDefaultValue() != null) {
                controlFilters.setFilter(filterKey(c.getFieldName()), Arrays.asList((Object) c.getDefaultValue()));
            }
        }
        List<String> fastNames = new ArrayList<>();
        for (FilterColumn c : fast) {
            fastNames.add(c.getFieldName() + "(" + c.getCaption() + ")");
        }
        getBillList().getState().put("fastFilters", fastNames);
        log("filter " + controlFilters.getFilters() + (fastNames.isEmpty() ? "" : ", fast filters " + fastNames));
        refresh();
    }

    private LocaleString caption(String fieldName) {
        IDataEntityProperty p = getModel().getDataEntityType().getProperty(fieldName.split("\\.")[0]);
        return p != null ? p.getDisplayName() : new LocaleString(fieldName);
    }

    /** A base data field's column filters by the referenced record's id: "orgid.number" chooses "orgid.id". */
    private String filterKey(String fieldName) {
        String[] parts = fieldName.split("\\.");
        IDataEntityProperty head = getModel().getDataEntityType().getProperty(parts[0]);
        return head instanceof BasedataProp && parts.length == 2 ? parts[0] + ".id" : fieldName;
    }

    /** The user chooses values for a filter column ("periodid.number" takes record ids); none clears it. */
    public void filter(String fieldName, String... values) {
        controlFilters.setFilter(filterKey(fieldName), new ArrayList<Object>(Arrays.asList((Object[]) values)));
        log("filter " + controlFilters.getFilters());
        refresh();
    }

    /**
     * The conditions of the chosen filter values. A date field's values are the filter's own range
     * codes ("24"); the stand-in does not read them and leaves those fields unfiltered.
     */
    private List<QFilter> qFilters() {
        List<QFilter> out = new ArrayList<>();
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            IDataEntityProperty head = getModel().getDataEntityType().getProperty(f.getKey().split("\\.")[0]);
            if (head != null && head.getPropertyType() == Date.class) {
                continue;
            }
            List<Object> values = f.getValue();
            out.add(values.size() == 1 ? new QFilter(f.getKey(), "=", values.get(0)) : new QFilter(f.getKey(), "in", values));
        }
        return out;
    }

    /** Reads the list's rows again with the chosen filters; the selection stays. */
    public void refresh() {
        getBillList().setQFilters(qFilters());
        getBillList().refresh();
    }

    /** The list plug-ins hear a hyperlink click; unless one cancels it, the row's bill opens. */
    private void hyperLinkClicked(HyperLinkClickEvent e) {
        HyperLinkClickArgs args = new HyperLinkClickArgs(e);
        fireList(p -> p.billListHyperLinkClick(args));
        if (!args.isCancel() && e instanceof BillListHyperLinkClickEvent) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(((BillListHyperLinkClickEvent) e).getCurrentRow().getPrimaryKeyValue());
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showForm(bill);
        }
    }

    /** The user adds a bill from the list: its form opens empty. */
    public void addNew() {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setStatus(OperationStatus.ADDNEW);
        bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(bill);
    }
}
