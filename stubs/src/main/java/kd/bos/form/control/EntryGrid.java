/* Stand-in for the platform: the grid showing an entry entity's rows. It keeps the selection, the focused cell, column and cell styles and paging the user sees, and fires row, cell, selection, pager and bind events. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<PagerClickListener> pagerClickListeners = new ArrayList<>();
    private final Map<String, CellStyle> cellStyles = new LinkedHashMap<>();
    private int[] selectRows = new int[0];
    private String focusField;

    public void addCellClickListener(CellClickListener listener) {
        if (!cellClickListeners.contains(listener)) {
            cellClickListeners.add(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        if (!selectRowsListeners.contains(listener)) {
            selectRowsListeners.add(listener);
        }
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        if (!bindDataListeners.contains(listener)) {
            bindDataListeners.add(listener);
        }
    }

    public void addPagerClickListener(PagerClickListener listener) {
        if (!pagerClickListeners.contains(listener)) {
            pagerClickListeners.add(listener);
        }
    }

    /** The edit controls of this entry's columns, in the metadata's order. */
    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (Control c : getControls()) {
            if (c instanceof FieldEdit) {
                edits.add((FieldEdit) c);
            }
        }
        return edits;
    }

    /** The controls of this entry's columns, in the metadata's order. */
    public List<Control> getControls() {
        List<Control> out = new ArrayList<>();
        if (view instanceof FormView) {
            Map<String, String> fields = ((FormView) view).getMeta().entries.get(key);
            if (fields != null) {
                for (String field : fields.keySet()) {
                    Control c = view.getControl(field);
                    if (c != null) {
                        out.add(c);
                    }
                }
            }
        }
        return out;
    }

    /** The rows shown and the grid's figures. */
    public EntryData getEntryData() {
        DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(key);
        DynamicObject[] array = rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rowcount", array.length);
        if (Boolean.TRUE.equals(state("splitPage"))) {
            Integer rowsOfPage = pageRows();
            int pageRows = rowsOfPage == null ? array.length : rowsOfPage;
            data.put("pageindex", state("pageIndex"));
            data.put("pagerows", pageRows);
            data.put("pagecount", pageRows <= 0 ? 0 : (array.length + pageRows - 1) / pageRows);
        }
        return new EntryData(array, data);
    }

    public EntryState getEntryState() {
        return new EntryState(this);
    }

    String getFocusField() {
        return focusField;
    }

    /** The selected rows (from 0). */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects these rows and puts the focus on a row, as the plug-in asks; no listener is told. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        focus(focusRow);
        showSelection();
    }

    /** Sets a property of a column (header, isFixed, vi for visible, bc/fc/tbc colours…). */
    public void setColumnProperty(String fieldKey, String property, Object value) {
        show(fieldKey + "." + property, value);
    }

    /** Colours these cells; a later style for the same cell replaces the earlier one. */
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            cellStyles.put(s.getFieldKey() + "#" + s.getRow(), s);
        }
        show("cellStyles", new ArrayList<>(cellStyles.values()));
    }

    public void setSplitPage(boolean splitPage) {
        show("splitPage", splitPage);
    }

    /** The page shown (from 1). */
    public void setPageIndex(int pageIndex) {
        show("pageIndex", pageIndex);
    }

    public void setPageRow(int pageRow) {
        show("pageRow", pageRow);
    }

    public void setPageRows(int pageRows) {
        show("pageRows", pageRows);
    }

    /** The user clicks a row: it gets the focus and becomes the selection, then the listeners hear of it. */
    public void clickRow(int row) {
        focus(row);
        select(rowClickSelection(row));
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** The selection after a click on a row: that row alone. */
    protected int[] rowClickSelection(int row) {
        return new int[]{row};
    }

    /** The user ticks these rows: they become the selection. */
    public void checkRows(int... rows) {
        if (rows.length > 0) {
            focus(rows[rows.length - 1]);
        }
        select(rows);
    }

    /** The user clicks a cell: the row is clicked too and the cell gets the focus. */
    public void clickCell(String fieldKey, int row) {
        focusField = fieldKey;
        if (getModel() instanceof kd.bos.mvc.FormDataModel) {
            ((kd.bos.mvc.FormDataModel) getModel()).setEntryCurrentFieldKey(key, fieldKey);
        }
        show("focusField", fieldKey);
        clickRow(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The user double-clicks a cell. */
    public void doubleClickCell(String fieldKey, int row) {
        focusField = fieldKey;
        focus(row);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            l.cellDoubleClick(new CellClickEvent(this, fieldKey, row));
        }
    }

    /** The user adds a row at the end of the entry (the grid's 增行 button). */
    public void addRow() {
        getModel().createNewEntryRow(key);
        show("rowCount", getModel().getEntryRowCount(key));
    }

    /** The user turns to a page (from 1). */
    public void clickPage(int pageIndex) {
        setPageIndex(pageIndex);
        Integer rows = pageRows();
        PagerClickEvent e = new PagerClickEvent(this, pageIndex, rows == null ? 0 : rows);
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(e);
        }
    }

    /** The grid binds its rows (after the form's data is bound, or when the plug-in updates the view). */
    public void bindData() {
        for (EntryGridBindDataListener l : new ArrayList<>(bindDataListeners)) {
            l.entryGridBindData(new EntryGridBindDataEvent(this));
        }
    }

    /** The rows of a page the plug-in set (setPageRows, else setPageRow), or null. */
    private Integer pageRows() {
        return (Integer) (state("pageRows") != null ? state("pageRows") : state("pageRow"));
    }

    private void focus(int row) {
        if (getModel() != null && row >= 0) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
    }

    private void select(int[] rows) {
        boolean changed = !Arrays.equals(selectRows, rows);
        selectRows = rows.clone();
        showSelection();
        if (changed) {
            for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
                l.selectRows(new SelectRowsEvent(this, rows.clone()));
            }
        }
    }

    private void showSelection() {
        List<Integer> rows = new ArrayList<>();
        for (int r : selectRows) {
            rows.add(r);
        }
        show("selectRows", rows);
    }
}
