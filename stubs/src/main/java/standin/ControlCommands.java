/* Stand-in for the platform: host commands (see Host) owned by this part of the stand-in: user actions on trees, grids, card entries, custom controls, search boxes, wizards, list boxes, charts, count-downs and base data fields. */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.Chart;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;

/**
 * Commands: tree KEY NODEID | expand KEY NODEID | check KEY NODEID [true|false] | row GRID INDEX |
 * rows GRID INDEX… (tick rows) | addrow GRID | cell GRID FIELD ROW | dblcell GRID FIELD ROW | pager GRID PAGE |
 * custom KEY EVENT [ARGS…] (the rest of the line; the host drops double quotes, so write JSON with single quotes) |
 * search KEY TEXT | step KEY N | listbox KEY ITEM | chart KEY SERIES NAME [VALUE] | countdown KEY |
 * lookup KEY TEXT | number KEY TEXT [ROW] | pick KEY ID
 */
final class ControlCommands {

    private ControlCommands() {
    }

    /** Runs a command; false when it is not one of these. */
    static boolean run(List<String> w, Map<String, Object> params) {
        switch (w.get(0)) {
            case "tree":
                control(w.get(1), TreeView.class).clickNode(w.get(2));
                return true;
            case "expand":
                control(w.get(1), TreeView.class).expandNode(w.get(2));
                return true;
            case "check":
                control(w.get(1), TreeView.class).checkNode(w.get(2), w.size() < 4 || Boolean.parseBoolean(w.get(3)));
                return true;
            case "row":
                control(w.get(1), EntryGrid.class).clickRow(Integer.parseInt(w.get(2)));
                return true;
            case "rows":
                control(w.get(1), EntryGrid.class).checkRows(Host.ints(w, 2));
                return true;
            case "addrow":
                control(w.get(1), EntryGrid.class).addRow();
                return true;
            case "cell":
                control(w.get(1), EntryGrid.class).clickCell(w.get(2), Integer.parseInt(w.get(3)));
                return true;
            case "dblcell":
                control(w.get(1), EntryGrid.class).doubleClickCell(w.get(2), Integer.parseInt(w.get(3)));
                return true;
            case "pager":
                Control pageable = control(w.get(1), Control.class);
                if (!(pageable instanceof EntryGrid)) {
                    return false;
                }
                ((EntryGrid) pageable).clickPage(Integer.parseInt(w.get(2)));
                return true;
            case "custom":
                control(w.get(1), CustomControl.class).sendEvent(w.get(2), w.size() > 3 ? String.join(" ", w.subList(3, w.size())) : null);
                return true;
            case "search":
                control(w.get(1), Search.class).enter(w.size() > 2 ? String.join(" ", w.subList(2, w.size())) : "");
                return true;
            case "step":
                control(w.get(1), Wizard.class).step(Integer.parseInt(w.get(2)));
                return true;
            case "listbox":
                control(w.get(1), Listbox.class).clickItem(w.get(2));
                return true;
            case "chart":
                control(w.get(1), Chart.class).clickPoint(w.get(2), w.get(3), w.size() > 4 ? w.get(4) : null);
                return true;
            case "countdown":
                control(w.get(1), CountDown.class).end();
                return true;
            case "lookup":
                control(w.get(1), BasedataEdit.class).getLookUpList(Arrays.asList((Object) w.get(1), w.size() > 2 ? w.get(2) : ""));
                return true;
            case "number":
                control(w.get(1), BasedataEdit.class).setItemByNumber(w.get(2), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                return true;
            case "pick":
                control(w.get(1), BasedataEdit.class).setItemByIdFromClient(Arrays.asList((Object) w.get(2)));
                return true;
            default:
                return false;
        }
    }

    /** The control of the current page with this key, of this kind. */
    private static <T extends Control> T control(String key, Class<T> type) {
        Control c = Host.current().getControl(key);
        if (!type.isInstance(c)) {
            throw new IllegalArgumentException("no " + type.getSimpleName() + " " + key + " on " + Host.current().getEntityId());
        }
        return type.cast(c);
    }
}
