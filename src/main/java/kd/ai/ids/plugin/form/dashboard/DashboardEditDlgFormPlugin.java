/*
 * Lets the user rename a dashboard in a dialog and hands the saved dashboard back to the opening
 * page. After new data is created, it parses the dashboard JSON passed in the "dashboard" custom
 * parameter and fills the name field. Clicking OK parses that parameter again, applies the edited
 * name and saves it through the dashboard service for the current org. On success it caches a JSON
 * result and closes the view, and beforeClosed returns the cached value to the parent.
 */
package kd.ai.ids.plugin.form.dashboard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.ai.ids.core.entity.model.Dashboard;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * 看板编辑 对话框
 */
public class DashboardEditDlgFormPlugin extends BaseFormPlugin {

    /**
     * Control keys for the OK and cancel buttons and the dashboard name field on this form.
     */
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String KEY_FNAME = "fname";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Without these listeners, button clicks would never reach click().
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        RequestContext rc = RequestContext.get();

        Control ctl = (Control) evt.getSource();
        String evtKey = ctl.getKey();

        // Keys are compared ignoring case; any other key, including the cancel button, gets no
        // handling here.
        if (StringUtils.equalsIgnoreCase(KEY_BTNOK, evtKey)) {
            String dashboardName = (String) this.getModel().getValue(KEY_FNAME);

            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // The dashboard is parsed from the opener's parameter again, so only the name changes
            // and every other field stays as the opener sent it.
            String dashboardStr = (String) formShowParameter.getCustomParam("dashboard");
            Dashboard dashboard = JSONObject.parseObject(dashboardStr, Dashboard.class);
            dashboard.setFname(dashboardName);

            // 保存
            BaseResult baseResult = dashboardService().saveDashboard(rc.getOrgId(), dashboard);

            // A save counts as successful only if the error code is SUCCESS and data is non-null;
            // otherwise the Chinese description is shown and the dialog stays open.
            if(Objects.equals(baseResult.getErrcode(), BaseResult.SUCCESS)
                    && baseResult.getData()!=null) {

                // The local object is replaced by the service's returned dashboard, so the parent
                // receives the saved values rather than the edited copy.
                dashboard = JSONObject.parseObject(baseResult.getDataAsJSONString(), Dashboard.class);

                JSONObject pushResult = new JSONObject();
                pushResult.put("status", Boolean.TRUE);
                pushResult.put("dashboard", dashboard);

                String saveResult = JSON.toJSONString(pushResult);

                // Caching the result lets beforeClosed, which the close below triggers, pass it to
                // the parent.
                this.getCache().put("opResult", saveResult);

                this.getView().close();
            } else {
                this.getView().showTipNotification(baseResult.getDescriptionCn());
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dashboardStr = (String) formShowParameter.getCustomParam("dashboard");
        Dashboard dashboard = JSONObject.parseObject(dashboardStr, Dashboard.class);

        this.getModel().setValue(KEY_FNAME, dashboard.getFname());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Without a successful save in this page, the parent gets whatever the cache holds under
        // "opResult", which this class never sets otherwise.
        this.getView().returnDataToParent(this.getCache().get("opResult"));
    }
}
