/* Stand-in for the platform: reads the forms' and the app's metadata (src/main/resources/metadata/<id>.json) and builds entity types from it. */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {

    private static final Map<String, Form> FORMS = new HashMap<>();
    private static final Map<String, JSONObject> APPS = new HashMap<>();

    private Meta() {
    }

    /** A form's metadata. */
    public static class Form {
        public String id;
        public String name;
        /** form, bill or basedata */
        public String type = "form";
        /** For a list form: the entity it lists. */
        public String entity;
        public List<String> plugins = new ArrayList<>();
        public List<String> listPlugins = new ArrayList<>();
        public Map<String, List<String>> opPlugins = new HashMap<>();
        /** Operation key to operation type (save, submit, audit, delete, donothing…). */
        public Map<String, String> operations = new HashMap<>();
        /**
         * Field key to "type[:detail][|caption]"; "creator" (a user) and "createdate" are a bill's
         * creator and creation time fields: a new object starts with the current user and now.
         */
        public LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        public LinkedHashMap<String, LinkedHashMap<String, String>> entries = new LinkedHashMap<>();
        /** Control key to the simple name of its class. */
        public LinkedHashMap<String, String> controls = new LinkedHashMap<>();
        /** Forms placed on this one (cards): container key to the form id opened in it. */
        public LinkedHashMap<String, String> embeds = new LinkedHashMap<>();
        /** Toolbar key to its items; a tab's key to its pages. */
        public Map<String, List<String>> items = new HashMap<>();
        /** For a list: its columns' field keys ("materialid.name" reads through the reference); empty: each head field. */
        public List<String> listColumns = new ArrayList<>();
        /** For a list: the field names of its filter container's fast (search) filter columns. */
        public List<String> fastFilters = new ArrayList<>();
        /** Entries inside an entry's rows: parent entry key to {sub-entry key: {fields}}. */
        public LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> subEntries = new LinkedHashMap<>();
        /** The primary key's type: "long", or "text" for records keyed by their number (e.g. entity objects). */
        public String pkType = "long";
        private transient MainEntityType entityType;

        public boolean stored() {
            return "bill".equals(type) || "basedata".equals(type);
        }

        /** The entity type built from the fields and entries. */
        public synchronized MainEntityType entityType() {
            if (entityType == null) {
                MainEntityType t = "bill".equals(type) ? new BillEntityType(id) : new MainEntityType(id);
                t.setDisplayName(new LocaleString(name));
                t.setAlias(stored() ? "t_" + id : null);
                t.addProperty(pk("text".equals(pkType) ? String.class : Long.class));
                addFields(t, fields, stored());
                for (Map.Entry<String, LinkedHashMap<String, String>> e : entries.entrySet()) {
                    EntityType row = rowType(e.getKey(), e.getValue());
                    Map<String, LinkedHashMap<String, String>> subs = subEntries.get(e.getKey());
                    if (subs != null) {
                        for (Map.Entry<String, LinkedHashMap<String, String>> sub : subs.entrySet()) {
                            row.addProperty(new DynamicCollectionProperty(sub.getKey(), rowType(sub.getKey(), sub.getValue())));
                        }
                    }
                    t.addProperty(new DynamicCollectionProperty(e.getKey(), row));
                }
                entityType = t;
            }
            return entityType;
        }

        private EntityType rowType(String key, Map<String, String> rowFields) {
            EntityType row = new EntityType(key);
            row.setDisplayName(new LocaleString(key));
            row.setAlias(stored() ? "t_" + id + "_" + key : null);
            row.addProperty(pk(Long.class));
            row.addProperty(new FieldProp("seq", Integer.class, 0));
            addFields(row, rowFields, stored());
            return row;
        }

        /** The entry (or sub-entry) holding a field, or null for a head field. */
        public String entryOf(String fieldKey) {
            for (Map.Entry<String, LinkedHashMap<String, String>> e : allEntries().entrySet()) {
                if (e.getValue().containsKey(fieldKey)) {
                    return e.getKey();
                }
            }
            return null;
        }

        /** The entries and the sub-entries, each with its fields. */
        public Map<String, LinkedHashMap<String, String>> allEntries() {
            Map<String, LinkedHashMap<String, String>> all = new LinkedHashMap<>(entries);
            for (LinkedHashMap<String, LinkedHashMap<String, String>> subs : subEntries.values()) {
                all.putAll(subs);
            }
            return all;
        }

        /** The type word of a head field ("text", "basedata", …), or null. */
        public String fieldType(String key) {
            String spec = fields.get(key);
            return spec == null ? null : spec.split("[:|]")[0];
        }
    }

    /** The primary key property "id" (column fid) of this type. */
    private static DynamicSimpleProperty pk(Class<?> type) {
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", type, null);
        id.setPrimaryKey(true);
        id.setAlias("fid");
        return id;
    }

    private static void addFields(EntityType t, Map<String, String> fields, boolean stored) {
        for (Map.Entry<String, String> f : fields.entrySet()) {
            DynamicProperty p = property(f.getKey(), f.getValue());
            p.setAlias(stored ? f.getKey() : null);
            t.addProperty(p);
        }
    }

    /** A property from a field spec such as "decimal", "basedata:bd_material|物料" or "combo:A=甲,B=乙". */
    static DynamicProperty property(String key, String spec) {
        String caption = key;
        int bar = spec.indexOf('|');
        if (bar >= 0) {
            caption = spec.substring(bar + 1);
            spec = spec.substring(0, bar);
        }
        String type = spec;
        String detail = null;
        int colon = spec.indexOf(':');
        if (colon >= 0) {
            type = spec.substring(0, colon);
            detail = spec.substring(colon + 1);
        }
        DynamicProperty p;
        switch (type) {
            case "decimal":
                p = new FieldProp(key, BigDecimal.class, BigDecimal.ZERO);
                break;
            case "integer":
                p = new FieldProp(key, Integer.class, 0);
                break;
            case "long":
                p = new FieldProp(key, Long.class, 0L);
                break;
            case "date":
            case "datetime":
                p = new FieldProp(key, Date.class, null);
                break;
            case "boolean":
                p = new FieldProp(key, Boolean.class, Boolean.FALSE);
                break;
            case "combo":
                ComboProp combo = new ComboProp(key);
                if (detail != null) {
                    for (String item : detail.split(",")) {
                        String[] kv = item.split("=", 2);
                        combo.getItems().put(kv[0], kv.length > 1 ? kv[1] : kv[0]);
                    }
                }
                p = combo;
                break;
            case "createdate":
                p = new FieldProp(key, Date.class, null) {
                    @Override
                    public Object getDefaultValue() {
                        return new Date();
                    }
                };
                break;
            case "creator":
                BasedataProp creator = new BasedataProp() {
                    @Override
                    public Object getDefaultValue() {
                        RequestContext rc = RequestContext.get();
                        return rc == null ? null : Store.ref("bos_user", rc.getCurrUserId());
                    }
                };
                creator.setName(key);
                creator.setBaseEntityId("bos_user");
                p = creator;
                break;
            case "basedata":
            case "mulbasedata":
                BasedataProp ref = "basedata".equals(type) ? new BasedataProp() : new MulBasedataProp();
                ref.setName(key);
                ref.setBaseEntityId(detail);
                p = ref;
                break;
            default:
                p = new FieldProp(key, String.class, null);
        }
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    /** A form's metadata, or null when there is none. */
    public static synchronized Form form(String id) {
        if (id == null) {
            return null;
        }
        if (!FORMS.containsKey(id)) {
            String json = read("metadata/" + id + ".json");
            FORMS.put(id, json == null ? null : JSON.parseObject(json, Form.class));
        }
        return FORMS.get(id);
    }

    /** An app's metadata {id, appId, homeFormId, menus: [{id, parentId, name, formId}]}, or null. */
    public static synchronized JSONObject app(String number) {
        if (!APPS.containsKey(number)) {
            String json = read("metadata/app_" + number + ".json");
            APPS.put(number, json == null ? null : JSON.parseObject(json));
        }
        return APPS.get(number);
    }

    private static String read(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : text(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** All of a stream, read as UTF-8 text. */
    static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
