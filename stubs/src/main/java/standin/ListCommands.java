/* Stand-in for the platform: host commands (see Host) that open lists and bills and act on bill lists. */
package standin;

import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * list ENTITY [k=v…] | bill ENTITY [PK] [k=v…] | link FIELD ROW [LIST] | rows LIST INDEX… |
 * opcol LIST ROW OPKEY | pager LIST PAGE [ROWS] | sort LIST FIELD [desc] | filter FIELD [VALUE…] (on a list form, its
 * filter; on another form, a column filter of its bill list).
 * LIST is the key of a bill list control on the current page; "-" (or leaving it off) means the
 * page's own list ("billlistap") or its first bill list. ROW and INDEX count rows of the page shown.
 */
final class ListCommands {

    private ListCommands() {
    }

    /** Runs a command; false when it is not one of these. */
    static boolean run(List<String> w, Map<String, Object> params) {
        switch (w.get(0)) {
            case "list":
                openList(w.get(1), params);
                return true;
            case "bill":
                openBill(w.get(1), w.size() > 2 && !w.get(2).contains("=") ? w.get(2) : null, params);
                return true;
            case "link":
                list(w.size() > 3 ? w.get(3) : null).hyperLinkClick(w.get(1), Integer.parseInt(w.get(2)));
                return true;
            case "rows":
                if (!isList(w.get(1))) {
                    return false; // an entry grid's rows (ControlCommands)
                }
                list(w.get(1)).select(Host.ints(w, 2));
                return true;
            case "opcol":
                list(w.get(1)).clickOperation(Integer.parseInt(w.get(2)), w.get(3));
                return true;
            case "pager":
                if (!isList(w.get(1))) {
                    return false; // an entry grid's pages (ControlCommands)
                }
                list(w.get(1)).pager(Integer.parseInt(w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : 20);
                return true;
            case "sort":
                list(w.get(1)).sort(w.get(2), w.size() > 3 && "desc".equalsIgnoreCase(w.get(3)));
                return true;
            case "filter":
                FormView v = Host.current();
                if (!(v instanceof ListView)) {
                    list(null).filterColumn(w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                    return true;
                }
                ((ListView) v).filter(w.get(1), w.subList(2, w.size()).toArray(new String[0]));
                return true;
            default:
                return false;
        }
    }

    /** Opens the list of an entity as the platform does (the host waits for the background work after each command). */
    private static void openList(String entity, Map<String, Object> params) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(entity);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCustomParams(params);
        Forms.show(lsp);
    }

    /** Opens a bill: the stored record with this pk to edit, or a new one. */
    private static void openBill(String entity, String pk, Map<String, Object> params) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(entity);
        if (pk != null) {
            bsp.setPkId(pk.matches("-?\\d+") ? (Object) Long.valueOf(pk) : pk);
        }
        bsp.setStatus(pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParams(params);
        Forms.show(bsp);
    }

    /** True for "-" (the page's own list) or the key of a bill list of the current page. */
    private static boolean isList(String key) {
        return "-".equals(key) || Host.current().getControl(key) instanceof BillList;
    }

    /** A bill list of the current page: by key, else the page's own or first one. */
    private static BillList list(String key) {
        FormView v = Host.current();
        if (key != null && !"-".equals(key)) {
            Control c = v.getControl(key);
            if (!(c instanceof BillList)) {
                throw new IllegalArgumentException("no bill list " + key + " on " + v.getEntityId());
            }
            return (BillList) c;
        }
        if (v instanceof ListView) {
            return ((ListView) v).getBillList();
        }
        for (Control c : v.getControls().values()) {
            if (c instanceof BillList) {
                return (BillList) c;
            }
        }
        throw new IllegalArgumentException("no bill list on " + v.getEntityId());
    }
}
