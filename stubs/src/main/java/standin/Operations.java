/* Stand-in for the platform: the work of the standard operations on the store, for a bill or a list's selected rows. */
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

final class Operations {

    private Operations() {
    }

    static void run(FormView view, String type, String key, OperationResult result) {
        if ("close".equals(type)) {
            view.close();
            return;
        }
        if (view instanceof ListView) {
            if ("refresh".equals(type)) {
                ((ListView) view).refresh();
            }
            return;
        }
        if (view.getMeta().stored() && "save".equals(type)) {
            DynamicObject data = view.getModel().getDataEntity();
            result.getSuccessPkIds().add(Store.save(data));
            view.getModel().setDataChanged(false);
            Screen.log(view.getPageId(), "saved " + data.getPkValue());
        }
    }
}
