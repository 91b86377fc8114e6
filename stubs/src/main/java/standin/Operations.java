/* Stand-in for the platform: the work of the standard operations on the store, for a bill or a list's selected rows, with the entity's operation plug-ins. */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Bill status ("billstatus", where the entity has it): save keeps A (暂存) for a new bill, submit
 * A → B (已提交), unsubmit B → A, audit B → C (已审核), unaudit C → A; delete needs A. The auditor
 * and audit date are the entity's operation plug-ins' to write. A row in another status is
 * refused with a message. The operation plug-ins hear beginOperationTransaction with the rows
 * before the operation writes them; the operation then writes its fields on the stored record,
 * so what a plug-in saved itself is kept.
 */
public final class Operations {

    private static final Map<String, String> NAMES = new HashMap<>();
    private static final Map<String, String> FROM = new HashMap<>();
    private static final Map<String, String> TO = new HashMap<>();

    static {
        NAMES.put("save", "保存");
        NAMES.put("submit", "提交");
        NAMES.put("unsubmit", "撤销");
        NAMES.put("audit", "审核");
        NAMES.put("unaudit", "反审核");
        NAMES.put("delete", "删除");
        FROM.put("submit", "A");
        FROM.put("unsubmit", "B");
        FROM.put("audit", "B");
        FROM.put("unaudit", "C");
        FROM.put("delete", "A");
        TO.put("submit", "B");
        TO.put("unsubmit", "A");
        TO.put("audit", "C");
        TO.put("unaudit", "A");
    }

    private Operations() {
    }

    static void run(FormView view, String type, String key, OperationResult result) {
        switch (type) {
            case "close":
                view.close();
                return;
            case "refresh":
                refresh(view);
                return;
            case "new":
                if (view instanceof ListView) {
                    ((ListView) view).addNew();
                }
                return;
            case "save":
                if (!(view instanceof ListView) && view.getMeta().stored()) {
                    saveBill(view, key, result);
                }
                return;
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                if (view.getMeta().stored()) {
                    changeStatus(view, type, key, result);
                }
                return;
            default:
                // donothing: the plug-ins' afterDoOperation does the work
        }
    }

    private static void refresh(FormView view) {
        if (view instanceof ListView) {
            ((ListView) view).refresh();
            return;
        }
        Object pk = view.getModel().getDataEntity() == null ? null : view.getModel().getDataEntity().getPkValue();
        DynamicObject stored = pk == null || !view.getMeta().stored() ? null : Store.find(view.getEntityId(), pk);
        if (stored != null) {
            view.getDataModel().setDataEntity(Store.copy(stored));
            view.getModel().setDataChanged(false);
            Screen.log(view.getPageId(), "reloaded " + pk);
        } else if (!view.getMeta().stored()) {
            // A form that keeps no record reloads by creating its data again.
            Screen.log(view.getPageId(), "reloaded");
            Forms.createData(view);
        }
    }

    /** Saves the bill a view shows (a new one as 暂存); its show parameter then names the saved record. */
    private static Object saveBill(FormView view, String key, OperationResult result) {
        DynamicObject data = view.getModel().getDataEntity();
        if (data.getDynamicObjectType().getProperty("billstatus") != null
                && (data.get("billstatus") == null || "".equals(data.getString("billstatus")))) {
            data.set("billstatus", "A");
        }
        runPlugins(view.getEntityId(), key, new DynamicObject[]{data});
        Object pk = Store.save(data);
        result.getSuccessPkIds().add(pk);
        view.getModel().setDataChanged(false);
        if (view.getFormShowParameter() instanceof BillShowParameter
                && ((BillShowParameter) view.getFormShowParameter()).getPkId() == null) {
            ((BillShowParameter) view.getFormShowParameter()).setPkId(pk);
        }
        Screen.log(view.getPageId(), "saved " + pk);
        return pk;
    }

    private static void changeStatus(FormView view, String type, String key, OperationResult result) {
        String entity = view instanceof ListView ? ((ListView) view).getBillFormId() : view.getEntityId();
        List<Object> pks = new ArrayList<>();
        if (view instanceof ListView) {
            for (ListSelectedRow row : ((ListView) view).getSelectedRows()) {
                pks.add(row.getPrimaryKeyValue());
            }
            if (pks.isEmpty()) {
                view.showTipNotification("请选择要" + NAMES.get(type) + "的数据");
                result.setSuccess(false);
                return;
            }
        } else if ("submit".equals(type)) {
            pks.add(saveBill(view, "save", new OperationResult()));
        } else {
            Object pk = view.getModel().getDataEntity().getPkValue();
            if (pk == null || Store.find(entity, pk) == null) {
                view.showTipNotification("请先保存数据");
                result.setSuccess(false);
                return;
            }
            pks.add(pk);
        }
        List<Object> ok = new ArrayList<>();
        List<DynamicObject> rows = new ArrayList<>();
        List<String> refused = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject stored = Store.find(entity, pk);
            if (stored == null) {
                refused.add(pk + " 不存在");
            } else if (!allowed(stored, type)) {
                refused.add(label(stored) + " 的状态不允许" + NAMES.get(type));
            } else {
                ok.add(pk);
                rows.add(Store.copy(stored));
            }
        }
        if (!rows.isEmpty()) {
            runPlugins(entity, key, rows.toArray(new DynamicObject[0]));
        }
        for (Object pk : ok) {
            if ("delete".equals(type)) {
                Store.deleteByPks(entity, pk);
                Screen.log(view.getPageId(), "deleted " + pk);
            } else {
                DynamicObject stored = Store.find(entity, pk);
                if (stored == null) {
                    continue;
                }
                DynamicObject o = Store.copy(stored);
                setStatus(o, type);
                Store.save(o);
                Screen.log(view.getPageId(), NAMES.get(type) + " " + pk + (o.containsProperty("billstatus") ? ": billstatus " + o.getString("billstatus") : ""));
            }
            result.getSuccessPkIds().add(pk);
        }
        if (!refused.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(String.join("；", refused));
            view.showErrorNotification(NAMES.get(type) + "失败：" + result.getMessage());
        }
        if (view instanceof ListView) {
            ((ListView) view).refresh();
        } else if (!"delete".equals(type) && !ok.isEmpty()) {
            view.getDataModel().setDataEntity(Store.copy(Store.find(entity, ok.get(0))));
            view.getModel().setDataChanged(false);
        }
    }

    private static boolean allowed(DynamicObject o, String type) {
        if (o.getDynamicObjectType().getProperty("billstatus") == null) {
            return true;
        }
        String status = o.getString("billstatus");
        return FROM.get(type).equals(status == null || status.isEmpty() ? "A" : status);
    }

    private static String label(DynamicObject o) {
        for (String field : new String[]{"billno", "number", "name"}) {
            if (o.containsProperty(field) && o.getString(field) != null) {
                return o.getString(field);
            }
        }
        return String.valueOf(o.getPkValue());
    }

    private static void setStatus(DynamicObject o, String type) {
        if (o.getDynamicObjectType().getProperty("billstatus") == null) {
            return;
        }
        o.set("billstatus", TO.get(type));
    }

    /** Fires beginOperationTransaction on the operation plug-ins of an entity's operation (metadata "opPlugins"). */
    public static void runPlugins(String entity, String opKey, DynamicObject[] rows) {
        Meta.Form meta = Meta.form(entity);
        if (meta == null || meta.opPlugins.get(opKey) == null) {
            return;
        }
        for (String cls : meta.opPlugins.get(opKey)) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Forms.newPlugin(cls);
            // Only beginOperationTransaction is raised here, unlike the platform, whose operation
            // service also raises the other operation plug-in events around it, such as
            // onAddValidators, beforeExecuteOperationTransaction, endOperationTransaction and
            // afterExecuteOperationTransaction.
            plugin.beginOperationTransaction(new BeginOperationTransactionArgs(opKey, rows));
        }
    }
}
