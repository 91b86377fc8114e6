/* Stand-in for the platform: a bill list control. It shows an entity's rows page by page (the store's, or those of a data provider a listener supplies) in columns listeners may change; the user selects rows, pages, sorts and clicks hyperlinks and operation links. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.AfterBindDataListener;
import kd.bos.list.events.ClearSelectionListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.Meta;
import standin.Screen;

/**
 * The screen shows the list's columns, its rows of the current page (one line each) and its
 * selection; the state keeps them as "columns", "rows" (cell texts by field), "count", "page",
 * "selected" and "summary".
 */
public class BillList extends Container {

    /** The key of the sequence column every list starts with. */
    public static final String SEQ_COLUMN = "fseq";

    private String billFormId;
    private String entityId;
    private MainEntityType entityType;
    private final ListContext context = new ListContext();
    private final ListCache listCache = new ListCache();
    private boolean multi = true;
    private int pageIndex = 1;
    private int pageRows = 20;
    private String orderByExpr;
    private final List<QFilter> qFilters = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private boolean loaded;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;
    private final List<CreateListColumnsListener> columnsListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerListeners = new ArrayList<>();
    private final List<AfterBindDataListener> afterBindDataListeners = new ArrayList<>();
    private final List<ClearSelectionListener> clearSelectionListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity whose rows the list shows. */
    public String getEntityId() {
        return entityId != null ? entityId : billFormId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The stand-in lists the entity's records; the entry named here changes nothing. */
    public void setEntryEntity(String entryEntity) {
    }

    /** The listed entity's type: the one set, else the entity's own. */
    public MainEntityType getEntityType() {
        return entityType != null ? entityType : standin.Store.type(getEntityId());
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public ListContext getContext() {
        return context;
    }

    public ListCache getListCache() {
        return listCache;
    }

    /** The stand-in keeps no user options. */
    public void setListUserOption(ListUserOption listUserOption) {
    }

    /** False lets the user select one row only. */
    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    /** The page shown next time the list reads its rows, from 1. */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = Math.max(1, pageIndex);
    }

    /** The conditions the list's rows must meet (a list form's filter container sets them). */
    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        columnsListeners.add(l);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        providerListeners.add(l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        rowClickListeners.add(l);
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        hyperLinkListeners.add(l);
    }

    public void addPagerClickListener(PagerClickListener l) {
        pagerListeners.add(l);
    }

    public void addAfterBindDataListener(AfterBindDataListener l) {
        afterBindDataListeners.add(l);
    }

    public void addClearSelectionListener(ClearSelectionListener l) {
        clearSelectionListeners.add(l);
    }

    public void addPackageDataListener(PackageDataListener l) {
        packageDataListeners.add(l);
    }

    /** Builds the columns again and reads the current page. */
    public void refresh() {
        createColumns();
        loadData();
    }

    /** Binds the list: as refresh (the stand-in needs no binding context). */
    public void bindData(Object bindingContext) {
        refresh();
    }

    /** Reads the current page again with the columns the list has. */
    public void refreshData() {
        if (!loaded) {
            createColumns();
        }
        loadData();
    }

    /** Binds the list when its form binds, unless a plug-in already had it read its rows. */
    public void bindIfUnbound() {
        if (!loaded) {
            refresh();
        }
    }

    /** The columns shown, in order. */
    public List<IListColumn> getColumns() {
        return columns;
    }

    /** The rows of the current page. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    private void createColumns() {
        List<IListColumn> cols = new ArrayList<>();
        ListColumn seq = new ListColumn();
        seq.setKey(SEQ_COLUMN);
        seq.setListFieldKey(SEQ_COLUMN);
        seq.setFieldName(SEQ_COLUMN);
        seq.setCaption(new LocaleString("序号"));
        cols.add(seq);
        Meta.Form meta = Meta.form(getEntityId());
        if (meta != null) {
            List<String> keys = meta.listColumns.isEmpty() ? defaultColumns(meta) : meta.listColumns;
            for (String fieldKey : keys) {
                ListColumn c = new ListColumn();
                c.setKey(fieldKey.replace('.', '_'));
                c.setListFieldKey(fieldKey);
                c.setFieldName(fieldKey);
                IDataEntityProperty p = getEntityType().getProperty(fieldKey.split("\\.")[0]);
                c.setCaption(p != null ? p.getDisplayName() : new LocaleString(fieldKey));
                c.setSeq(cols.size());
                cols.add(c);
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, cols);
        for (CreateListColumnsListener l : new ArrayList<>(columnsListeners)) {
            l.createListColumns(args);
        }
        columns = args.getListColumns();
        List<String> keys = new ArrayList<>();
        for (IListColumn c : columns) {
            if (shown(c)) {
                keys.add(c.getListFieldKey());
            }
        }
        if (!keys.equals(state("columns"))) {
            show("columns", keys);
        }
    }

    /** A list form's columns: each head field; a base data field shows the referenced record's name. */
    private static List<String> defaultColumns(Meta.Form meta) {
        List<String> keys = new ArrayList<>();
        for (String key : meta.fields.keySet()) {
            String type = meta.fieldType(key);
            keys.add("basedata".equals(type) || "mulbasedata".equals(type) ? key + ".name" : key);
        }
        return keys;
    }

    private void loadData() {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this, new ListDataProvider());
        for (CreateListDataProviderListener l : new ArrayList<>(providerListeners)) {
            l.beforeCreateListDataProvider(args);
        }
        ListDataProvider provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(qFilters);
        provider.setOrderByExpr(orderByExpr);
        provider.setListFields(columns);
        int start = (pageIndex - 1) * pageRows;
        DynamicObjectCollection data = provider.getData(start, pageRows);
        rows = data != null ? data : new DynamicObjectCollection();
        loaded = true;
        int count = Math.max(provider.getQueryResult().getDataCount(), start + rows.size());
        packCells();
        getState().put("count", count);
        getState().put("page", pageIndex);
        getState().put("rows", cells);
        log(key + ": " + rows.size() + " row(s) of " + count + ", page " + pageIndex);
        for (int i = 0; i < cells.size(); i++) {
            log("  " + i + ": " + Screen.text(cells.get(i)));
        }
        showSummary(provider);
        for (AfterBindDataListener l : new ArrayList<>(afterBindDataListeners)) {
            l.afterBindData(new EventObject(this));
        }
    }

    /** The cells of each row as shown: package data listeners may change each cell's value. */
    private void packCells() {
        cells.clear();
        for (DynamicObject row : rows) {
            Map<String, Object> shownRow = new LinkedHashMap<>();
            for (IListColumn c : columns) {
                if (!shown(c) || SEQ_COLUMN.equals(c.getKey())) {
                    continue;
                }
                Object source = c;
                Object value;
                if (c instanceof ListOperationColumn) {
                    List<OperationColItem> items = new ArrayList<>();
                    for (OperationColItem item : ((ListOperationColumn) c).getOperationColItems()) {
                        items.add(item.copy());
                    }
                    source = new ListOperationColumnDesc(c.getKey(), items);
                    value = items;
                } else {
                    value = row.get(c.getListFieldKey());
                }
                PackageDataEvent e = new PackageDataEvent(source, row, value);
                for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
                    l.packageData(e);
                }
                shownRow.put(c.getListFieldKey(), c instanceof ListOperationColumn ? visibleOperations(e.getFormatValue())
                        : Screen.text(caption(row, c.getListFieldKey(), e.getFormatValue())));
            }
            cells.add(shownRow);
        }
    }

    /** A drop-down field's value shows as its item's caption. */
    private static Object caption(DynamicObject row, String fieldKey, Object value) {
        IDataEntityProperty p = row.getDynamicObjectType() == null ? null : row.getDynamicObjectType().getProperty(fieldKey);
        if (p instanceof ComboProp && value != null && ((ComboProp) p).getItemByName(value.toString()) != null) {
            return ((ComboProp) p).getItemByName(value.toString());
        }
        return value;
    }

    private static List<String> visibleOperations(Object items) {
        List<String> keys = new ArrayList<>();
        if (items instanceof List) {
            for (Object o : (List<?>) items) {
                if (o instanceof OperationColItem && ((OperationColItem) o).isVisible()) {
                    keys.add(((OperationColItem) o).getOperationKey());
                }
            }
        }
        return keys;
    }

    private void showSummary(ListDataProvider provider) {
        boolean summed = false;
        for (IListColumn c : columns) {
            summed = summed || c instanceof DecimalListColumn && ((DecimalListColumn) c).getSummary() == 1;
        }
        if (summed) {
            Map<String, String> totals = new LinkedHashMap<>();
            for (SummaryResult r : provider.getSummaryResults()) {
                totals.put(r.getFieldKey(), r.getDisplayValue());
            }
            show("summary", totals);
        }
    }

    /** A column is shown unless it is hidden, or the view hid the control of its key. */
    private boolean shown(IListColumn c) {
        if (c instanceof ListColumn && ((ListColumn) c).getVisible() == 0) {
            return false;
        }
        return !(view instanceof FormView) || ((FormView) view).isVisible(c.getKey());
    }

    private ListSelectedRow rowOf(int index) {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalArgumentException(key + " has no row " + index);
        }
        DynamicObject o = rows.get(index);
        Object pk = o.getPkValue() != null ? o.getPkValue() : Long.valueOf(index);
        ListSelectedRow row = new ListSelectedRow(pk);
        row.setRowKey(index);
        row.setNumber(o.getString("number"));
        row.setName(o.getString("name"));
        row.setBillNo(o.getString("billno"));
        row.setBillStatus(o.getString("billstatus"));
        return row;
    }

    private void showSelection() {
        show("selected", java.util.Arrays.asList(selected.getPrimaryKeyValues()));
    }

    /** The user selects rows of the current page by their index; the row click listeners hear it. */
    public void select(int... indexes) {
        selected.clear();
        currentRow = null;
        for (int i : indexes) {
            if (!multi) {
                selected.clear();
            }
            currentRow = rowOf(i);
            selected.add(currentRow);
        }
        showSelection();
        ListSelectedRowCollection clicked = new ListSelectedRowCollection();
        clicked.addAll(selected);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this, clicked));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    /** The row the user last selected or clicked, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow;
    }

    /** Selects these rows (by primary key) without a click, e.g. to restore an earlier choice. */
    public void putSelectedRows(ListSelectedRowCollection rowsToSelect) {
        selected.clear();
        selected.addAll(rowsToSelect);
        currentRow = selected.isEmpty() ? null : selected.get(selected.size() - 1);
        showSelection();
    }

    /** Takes back the selection of the row with this primary key (its picked-rows panel item was removed). */
    public void restoreSelection(String primaryKey) {
        selected.removeIf(r -> String.valueOf(r.getPrimaryKeyValue()).equals(primaryKey));
        showSelection();
    }

    /** Orders the selected rows as the keys are ordered; returns them. */
    public ListSelectedRowCollection sortListSelectedRowsByKeys(List<Object> keys) {
        List<ListSelectedRow> sorted = new ArrayList<>();
        for (Object k : keys) {
            for (ListSelectedRow r : selected) {
                if (String.valueOf(r.getPrimaryKeyValue()).equals(String.valueOf(k)) && !sorted.contains(r)) {
                    sorted.add(r);
                }
            }
        }
        for (ListSelectedRow r : selected) {
            if (!sorted.contains(r)) {
                sorted.add(r);
            }
        }
        selected.clear();
        selected.addAll(sorted);
        showSelection();
        return selected;
    }

    /** Clears the selection; the clear selection listeners hear it. */
    public void clearSelection() {
        selected.clear();
        currentRow = null;
        showSelection();
        for (ClearSelectionListener l : new ArrayList<>(clearSelectionListeners)) {
            l.clearSelection(new EventObject(this));
        }
    }

    /** The user clicks the hyperlink in a field of a row (index in the current page). */
    public void hyperLinkClick(String fieldName, int index) {
        currentRow = rowOf(index);
        log("link " + key + "." + fieldName + " row " + index);
        BillListHyperLinkClickEvent e = new BillListHyperLinkClickEvent(this, fieldName, (pageIndex - 1) * pageRows + index, currentRow);
        for (HyperLinkClickListener l : new ArrayList<>(hyperLinkListeners)) {
            l.hyperLinkClick(e);
        }
    }

    /** The user clicks an operation link of a row: the row becomes the current one and the view runs the operation. */
    public void clickOperation(int index, String operationKey) {
        ListSelectedRow row = rowOf(index);
        boolean visible = false;
        for (Object cell : cells.get(index).values()) {
            visible = visible || cell instanceof List && ((List<?>) cell).contains(operationKey);
        }
        if (!visible) {
            throw new IllegalArgumentException("row " + index + " of " + key + " shows no operation " + operationKey);
        }
        currentRow = row;
        view.invokeOperation(operationKey);
    }

    /** The user turns to a page (from 1) of this many rows; the pager listeners hear it before the rows are read. */
    public void pager(int page, int rowsPerPage) {
        pageIndex = Math.max(1, page);
        pageRows = Math.max(1, rowsPerPage);
        PagerClickEvent e = new PagerClickEvent(this, pageIndex, pageRows);
        for (PagerClickListener l : new ArrayList<>(pagerListeners)) {
            l.pagerClick(e);
        }
        loadData();
    }

    /** The user sorts by a field. */
    public void sort(String fieldName, boolean descending) {
        orderByExpr = fieldName + (descending ? " desc" : " asc");
        loadData();
    }

    /** The user filters a column by its header: rows whose field has one of the values (none: the filter is taken off); back to page 1. */
    public void filterColumn(String fieldName, String... values) {
        qFilters.clear();
        if (values.length > 0) {
            qFilters.add(values.length == 1 ? new QFilter(fieldName, "=", values[0]) : new QFilter(fieldName, "in", java.util.Arrays.asList((Object[]) values)));
        }
        pageIndex = 1;
        log("filter " + key + " " + qFilters);
        loadData();
    }

    /** The cell styles the list shows (kept in the state as "cellStyles"). */
    public void setCellStyle(List<CellStyle> styles) {
        getState().put("cellStyles", styles);
        log(key + ": " + (styles == null ? 0 : styles.size()) + " cell style(s)");
    }

    private void log(String line) {
        Screen.log(view == null ? null : view.getPageId(), line);
    }
}
