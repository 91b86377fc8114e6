/*
 * Prepares the data that a custom control needs to show Superset in an iframe. When new data is
 * created, it reads an optional resource path and fetches session details for the current org and
 * tenant. It takes the top domain from that response, or derives it from the client URL, and
 * builds either the Superset login URL or a redirect URL that goes on to the path. The values are
 * wrapped in a success BaseResult and a CustomBaseResult tagged with the page id and the
 * create-new-data event name. They are then pushed to the control along with a timestamp, the page
 * id and a unique code. The tenant used for the session lookup comes from getTenantDTO, which
 * keeps a JSON copy in the page cache.
 */
package kd.ai.ids.plugin.form.dashboard;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.ai.ids.core.enumtype.CustomControlEventNameEnum;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.response.CustomBaseResult;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.StrUtils;
import kd.ai.ids.plugin.form.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;

/**
 * 看板通过iframe内嵌Superset时的载入页面的插件<br />
 * 取得Superset的Session信息，载入iframe中指定的内容
 */
public class EmbedSupersetFormPlugin extends BaseFormPlugin {

    /**
     * Key of the custom control that receives the session payload, and the page-cache key read by
     * getSupersetSessionInfo.
     */
    private final static String KEY_EMBED_SUPERSET = "embedsuperset";
    private final static String KEY_SUPERSET_SESSION_INFO = "supersetSessionInfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    private String getSupersetSessionInfo() {
        return this.getCache().get(KEY_SUPERSET_SESSION_INFO);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The path may be absent, in which case the plain login page is used as the URL.
        String path = (String) formShowParameter.getCustomParam("path");

        RequestContext rc = RequestContext.get();
        String clientUrl = rc.getClientUrl();

        // A session is requested each time new data is created; the tenant id may come from the
        // cached tenant.
        JSONObject sessionJo = supersetService().getSession(
                rc.getOrgId()
                , this.getTenantDTO().getTenantId()
        );

        String supersetDomain = sessionJo.getString("supersetDomain");
        String topDomain = sessionJo.getString("topDomain");
        // This fallback applies only when the session response has no top domain; the result is
        // logged with the client URL.
        if(StringUtils.isEmpty(topDomain)) {
            topDomain = StrUtils.parseTopDomain(clientUrl);
            log.info("clientUrl: {}, topDomain: {}", clientUrl, topDomain);

        }
        String session = sessionJo.getString("session");

        String url = String.format("%s%s", supersetDomain, "/login/");
        if(StringUtils.isNotEmpty(path)) {
            // The path is appended directly to the domain, so it must start with "/"; StrUtils
            // then builds the login redirect with this as its next target.
            String next = String.format("%s%s", supersetDomain, path);
            url = StrUtils.getSupersetRedirectUrl(next);
        }

        JSONObject sessionInfoJo = new JSONObject();
        sessionInfoJo.put("supersetDomain", supersetDomain); // supersetDomain: superset的入口地址，包含协议、域名和端口号，例如："http://localhost:8088"
        sessionInfoJo.put("url",    url); // url：superset的完整地址，有path时为登录后通过next跳转的地址，例如："http://localhost:8088/login/?next=http%3A%2F%2Flocalhost%3A8088%2Fsuperset%2Fwelcome%2F"
        sessionInfoJo.put("path",   path); // path：superset系统中资源的完整路径，例如：path="/superset/welcome/" 或 "/superset/dashboard/6/?standalone=0"  路径要带着反解析特殊字符
        sessionInfoJo.put("session",session); // session: superset系统登录后的cookie中的session字符串
        sessionInfoJo.put("topDomain",topDomain);

        // The code is an empty prefix, the page id and the path joined by underscores. For page id
        // "P1" and path "/superset/welcome/" it gives "_P1_/superset/welcome/"; with no path,
        // String.format writes "_P1_null".
        String uniqueCode = String.format("%s_%s_%s", "", this.getView().getPageId(), path);

        CustomControl customControl = this.getControl(KEY_EMBED_SUPERSET);

        Date now = new Date();

        HashMap<String, Object> customData = new HashMap<>();
        BaseResult tmpBaseResult = new BaseResult(BaseResult.SUCCESS, "success", "成功", sessionInfoJo);
        // The event name and page id travel with the result so the client side can tell which page
        // and event produced it.
        CustomBaseResult customBaseResult = new CustomBaseResult(
                tmpBaseResult, this.getView().getPageId(), CustomControlEventNameEnum.CREATE_NEW_DATA.getKey());
        customData.put("data", customBaseResult.toJSONObject());
        // The millisecond timestamp makes each payload differ from the one before, even when the
        // session and URL are unchanged.
        customData.put("timestamp", now.getTime());
        customData.put("pageId", this.getView().getPageId());
        customData.put("uniqueCode", uniqueCode);
        customControl.setData(customData);
    }

    /**
     * Returns the tenant for the current org, tenant and account, querying the tenant service only
     * when the page cache has no stored JSON.
     */
    public TenantDTO getTenantDTO() {
        String s = this.getCache().get("tenantDTO");
        if(StringUtils.isEmpty(s)) {
            RequestContext rc = RequestContext.get();
            TenantDTO tenantDTO = Services.get(ITenantService.class).getTenantDTO(
                    rc.getOrgId(),
                    rc.getTenantId(),
                    rc.getAccountId()
            );

            // Only a non-null result is cached, so a null lookup is repeated on the next call.
            if (tenantDTO != null) {
                this.getCache().put("tenantDTO", JSON.toJSONString(tenantDTO));
            }

            return tenantDTO;
        } else {
            // A cache hit rebuilds a new TenantDTO from the stored JSON rather than returning a
            // shared instance.
            return JSON.parseObject(s, TenantDTO.class);
        }
    }
}
