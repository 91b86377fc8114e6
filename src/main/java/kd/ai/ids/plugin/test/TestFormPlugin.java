/*
 * Test form plugin: clicking the OK button disables the age field in every entry row, and creating
 * new data calls several ai/ids business services, loads data-center DB configs for the aidb route
 * and runs a sample query on im_saloutbill.
 */
package kd.ai.ids.plugin.test;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.ai.ids.core.enumtype.AppIdentifierEnum;
import kd.ai.ids.core.enumtype.TaskTypeEnum;
import kd.ai.ids.core.query.clientproxy.helper.AppInfoQuery;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TestFormPlugin extends BaseFormPlugin {
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_ENTRYENTITY = "entryentity";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        // Dispatches on the clicked control's key; any key other than btnok leaves the form
        // unchanged.
        switch (btnKey) {
            case KEY_BTN_OK:
                DynamicObjectCollection entity = getModel().getEntryEntity(KEY_ENTRYENTITY);
                // Row index i targets one entry row, so a grid with three rows gets age disabled
                // in rows 0, 1 and 2; an empty grid changes nothing.
                for (int i = 0; i < entity.size(); i++) {
                    getView().setEnable(Boolean.FALSE, i, new String[]{"age"});
                }

                break;

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String appIdentifier = AppIdentifierEnum.SSF.getKey();
        // Each call goes to SpecialService with "ai" and "ids" as the first two arguments and its
        // result is cast to String; all use the SSF identifier, and the task lookup also passes
        // the query task type.
        String tenantInfo = (String) DispatchServiceHelper.invokeBizService("ai", "ids", "SpecialService", "getTenantInfo", new Object[]{});
        String appInfo = (String) DispatchServiceHelper.invokeBizService("ai", "ids", "SpecialService", "getAppInfo", new Object[]{appIdentifier});
        String subInfo = (String) DispatchServiceHelper.invokeBizService("ai", "ids", "SpecialService", "getSubInfo", new Object[]{appIdentifier});
        String taskInfo = (String) DispatchServiceHelper.invokeBizService("ai", "ids", "SpecialService", "getTaskInfo", new Object[]{appIdentifier, TaskTypeEnum.QUERY.getKey()});

        String api = "/ids/clientproxy/helper/app/info";
        String appId = dataAppService().getAppIdByPlatformCode(AppIdentifierEnum.SSF.getKey());
        AppInfoQuery appInfoQuery = new AppInfoQuery();
        appInfoQuery.setAppId(appId);
        // The query object carries only the app id resolved from the SSF platform code; its JSON
        // and the api path are the two arguments to CustomService getInfo.
        String params = JSONObject.toJSONString(appInfoQuery);
        String customInfo = (String) DispatchServiceHelper.invokeBizService("ai", "ids", "CustomService", "getInfo", new Object[]{api, params});

        RequestContext ctx = RequestContext.get();
        DBRoute dbRoute = DBRoute.of("aidb");
        // Loads DB configs for the aidb route key of the current tenant and account; the message
        // box shows only how many were found.
        List<DBConfig> dbConfigs = DBConfig.loadFromDataCenter(ctx.getTenantId(), dbRoute.getRouteKey(), ctx.getAccountId(), true);
        getView().showMessage(String.valueOf(dbConfigs.size()));

        QFilter qFilter = new QFilter("createtime", ">", KDDateUtils.addMonths(KDDateUtils.now(), -3));
        qFilter = new QFilter("id", "!=", 0);
        // Fetches at most 10 rows with the listed header and entry fields, ordered by id
        // ascending.
        QueryServiceHelper.query("im_saloutbill",
                "id,org.name,createtime,billentry.producedate,billentry.baseqty,billentry.warehouse.name",
                qFilter.toArray(), "id asc", 10);


        log.info("");
    }
}
