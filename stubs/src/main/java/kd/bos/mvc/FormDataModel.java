/* Stand-in for the platform: a form's data model over a DynamicObject of the form's entity type; changes fire propertyChanged. */
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.FormViewPluginProxy;

public class FormDataModel implements IBillModel {

    private MainEntityType type;
    private DynamicObject data;
    private final FormViewPluginProxy plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> currentFields = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormDataModel(MainEntityType type, FormViewPluginProxy plugins) {
        this.type = type;
        this.plugins = plugins;
    }

    public void setEntityType(MainEntityType type) {
        this.type = type;
    }

    /**
     * This stub only builds a blank object of the entity type, whereas the platform's
     * createNewData also fills in field default values and raises the plug-ins' new-data events.
     */
    public void createNewData() {
        data = new DynamicObject(type);
    }

    /** Shows this object (a new or loaded record). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry argument is ignored in this stub, which always returns the same object,
     * whereas the platform's getDataEntity(true) makes sure the entry rows are loaded before
     * returning it.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entries from the head down to the one that holds a property (a field or an entry): empty for the head's, null when none has it. */
    private static List<String> path(DynamicObjectType t, String key) {
        if (t.getProperty(key) != null) {
            return new ArrayList<>();
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<String> sub = path(((DynamicCollectionProperty) p).getItemType(), key);
                if (sub != null) {
                    sub.add(0, p.getName());
                    return sub;
                }
            }
        }
        return null;
    }

    /** A property, found along its path (from path(type, key)). */
    private IDataEntityProperty property(List<String> path, String key) {
        DynamicObjectType t = type;
        for (String entry : path == null ? new ArrayList<String>() : path) {
            t = ((DynamicCollectionProperty) t.getProperty(entry)).getItemType();
        }
        return t.getProperty(key);
    }

    /** The object holding a property on its path (from path(type, key)): the head, or a row of its entry (for a sub-entry, under the entry's current row). */
    private DynamicObject holder(List<String> path, int row) {
        DynamicObject h = data;
        for (int level = 0; path != null && level < path.size(); level++) {
            DynamicObjectCollection rows = h.getDynamicObjectCollection(path.get(level));
            int i = level == path.size() - 1 && row >= 0 ? row : getEntryCurrentRowIndex(path.get(level));
            if (i < 0 || i >= rows.size()) {
                return null;
            }
            h = rows.get(i);
        }
        return h;
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        DynamicObject h = holder(path(type, key), row);
        return h == null ? null : h.get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        List<String> path = path(type, key);
        DynamicObject h = holder(path, row);
        if (h == null) {
            return;
        }
        IDataEntityProperty p = property(path, key);
        Object newValue = standin.Store.convert(p, value);
        Object old = h.get(key);
        h.set(key, newValue);
        if (initDepth == 0 && !Objects.equals(old, newValue)) {
            dataChanged = true;
            int index = row >= 0 ? row : (path == null || path.isEmpty() ? 0 : getEntryCurrentRowIndex(path.get(path.size() - 1)));
            PropertyChangedArgs args = new PropertyChangedArgs(p == null ? new kd.bos.entity.property.FieldProp(key, Object.class, null) : p,
                    new ChangeData[]{new ChangeData(index, h, old, newValue)});
            plugins.fire(plugin -> plugin.propertyChanged(args));
        }
    }

    /** An entry's rows; a sub-entry's are those under its parent entry's current row. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObject h = holder(path(type, entryKey), -1);
        return h == null ? new DynamicObjectCollection() : h.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /**
     * No row events reach the plug-ins in this stub, whereas the platform raises beforeAddRow and
     * afterAddRow around each new row.
     */
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rows.addNew();
        row.set("seq", rows.size());
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /**
     * No row events reach the plug-ins in this stub, whereas the platform raises beforeDeleteRow
     * and afterDeleteRow around a deletion.
     */
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row != null ? row : (getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** The field of the focused cell of an entry (the grid sets it when a cell is clicked); else the entry's first field. */
    public String getEntryCurrentFieldKey(String entryKey) {
        if (currentFields.containsKey(entryKey)) {
            return currentFields.get(entryKey);
        }
        EntityType row = (EntityType) ((DynamicCollectionProperty) type.getProperty(entryKey)).getItemType();
        return row.getFields().keySet().stream().filter(k -> !"seq".equals(k)).findFirst().orElse(null);
    }

    public void setEntryCurrentFieldKey(String entryKey, String fieldKey) {
        currentFields.put(entryKey, fieldKey);
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }
}
