/* Stand-in for the platform: the app-home plug-in. It renders the app's menus into the navigation bar and opens a clicked menu's form in the main tab, with the menu's parameters. */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BizAppHomePlugin extends AbstractFormPlugin implements TreeMenuClickListener {

    private static final String NAVIGATION = "navigationbar";

    private String appNumber() {
        return getView().getFormShowParameter().getAppId() != null ? getView().getFormShowParameter().getAppId() : "ids";
    }

    @Override
    public void registerListener(EventObject e) {
        TreeMenu menu = getView().getControl(NAVIGATION);
        if (menu != null) {
            menu.addTreeMenuClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        renderNavigation(getMenuArray(), getQingMenuArray());
    }

    /** The app's menus as a tree: [{id, text, formId, children}]. */
    public JSONArray getMenuArray() {
        return children(AppMetadataCache.getAppMenusInfoByAppId(appNumber()), null);
    }

    /** The menus under a parent (null: the top ones), each with its own children. */
    private static JSONArray children(List<AppMenuInfo> menus, String parentId) {
        JSONArray out = new JSONArray();
        for (AppMenuInfo m : menus) {
            if (parentId == null ? m.getParentId() == null : parentId.equals(m.getParentId())) {
                JSONObject jo = new JSONObject(true);
                jo.put("id", m.getId());
                jo.put("text", m.getName());
                jo.put("formId", m.getFormId());
                jo.put("children", children(menus, m.getId()));
                out.add(jo);
            }
        }
        return out;
    }

    /** The app's analysis menus; the stand-in has none. */
    public JSONArray getQingMenuArray() {
        return new JSONArray();
    }

    public void renderNavigation(JSONArray menus, JSONArray qingMenus) {
        TreeMenu menu = getView().getControl(NAVIGATION);
        java.util.List<TreeMenuNode> nodes = nodes(menus);
        if (qingMenus != null) {
            nodes.addAll(nodes(qingMenus));
        }
        menu.addNodes(nodes);
    }

    private static java.util.List<TreeMenuNode> nodes(JSONArray menus) {
        java.util.List<TreeMenuNode> nodes = new java.util.ArrayList<>();
        for (int i = 0; i < menus.size(); i++) {
            JSONObject jo = menus.getJSONObject(i);
            TreeMenuNode node = new TreeMenuNode(jo.getString("id"), jo.getString("text"));
            node.getChildren().addAll(nodes(jo.getJSONArray("children") == null ? new JSONArray() : jo.getJSONArray("children")));
            nodes.add(node);
        }
        return nodes;
    }

    /** Opens the menu's form in the main tab with the menu's parameters, or shows its tab when it is already open. */
    @Override
    public void treeMenuClick(TreeNodeEvent e) {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNumber(), String.valueOf(e.getNodeId()));
        if (menu == null || menu.getFormId() == null || menu.getFormId().equals(getView().getEntityId())) {
            return;
        }
        IFormView main = getView().getMainView();
        String pageId = menu.getId() + (main == null ? getView().getPageId() : main.getPageId());
        IFormView open = getView().getViewNoPlugin(pageId);
        if (open != null) {
            open.activate();
            return;
        }
        FormShowParameter fsp = "ListShowParameter".equals(menu.getParamType()) ? new ListShowParameter() : new FormShowParameter();
        fsp.setFormId(menu.getFormId());
        fsp.setCaption(menu.getName());
        fsp.setCustomParams(menu.getParams());
        fsp.setPageId(pageId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(fsp);
    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent e) {
    }
}
