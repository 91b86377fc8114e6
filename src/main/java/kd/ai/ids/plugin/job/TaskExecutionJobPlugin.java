/*
 * Runs a scheduled job whose taskType parameter selects routine maintenance, scheduled data
 * upload, or scheduled data query. execute first reads typed values from the parameter map and
 * resolves the tenant for the org and the current request. It stops unless that tenant matches the
 * tenantId parameter. Maintenance then runs in order: sync the server task list locally, post
 * tenant base info, recreate common tasks when the tenant extra flag asks for it, and hand a
 * tenant model sync to a thread pool when the force-sync setting calls for it. Services are
 * fetched once in the constructor and used by every execute call.
 */
package kd.ai.ids.plugin.job;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.ai.ids.core.constants.AppConstants;
import kd.ai.ids.core.entity.model.TenantExtra;
import kd.ai.ids.core.enumtype.ExecuteTypeEnum;
import kd.ai.ids.core.enumtype.ForceSyncEnum;
import kd.ai.ids.core.enumtype.RetryTypeEnum;
import kd.ai.ids.core.enumtype.TaskTypeEnum;
import kd.ai.ids.core.enumtype.YesNoEnum;
import kd.ai.ids.core.response.parameter.IdsParameter;
import kd.ai.ids.core.response.server.TenantDTO;
import kd.ai.ids.core.response.server.TenantModelInfoDTO;
import kd.ai.ids.core.service.IDataappService;
import kd.ai.ids.core.service.IIdsParameterService;
import kd.ai.ids.core.service.IIdsServerService;
import kd.ai.ids.core.service.ITaskExecuteService;
import kd.ai.ids.core.service.ITenantModelService;
import kd.ai.ids.core.service.ITenantService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.TaskUtils;
import kd.ai.ids.plugin.tool.CommonTools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.threads.ThreadPools;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 定制开发定时任务插件服务端
 * @see AbstractTask
 */

public class TaskExecutionJobPlugin extends AbstractTask {

    private static final Log log = LogFactory.getLog(TaskExecutionJobPlugin.class);

    /**
     * Looked up from the Services registry in the constructor; each instance keeps these
     * references for all its execute calls.
     */
    private final ITaskExecuteService taskExecuteService;
    private final ITenantService tenantService;
    private final IDataappService dataappService;

    public TaskExecutionJobPlugin() {
        taskExecuteService = Services.get(ITaskExecuteService.class);
        tenantService = Services.get(ITenantService.class);
        dataappService = Services.get(IDataappService.class);
    }

    /**
     * Only a missing key or null value gets the default; any present value, even an empty string,
     * is returned unchanged, so the caller's toString and parse calls see it as-is.
     */
    private Object getOrDefault(Map<String, Object> paramsMap, String key, Object defaultVal) {
        Object o = paramsMap.get(key);

        return null == o ? defaultVal : o;
    }

    /**
     * 按任务类型执行通用维护、定时上传或定时查询任务
     * @param rc 当前请求上下文环境
     * @param paramsMap 任务参数
     *
     * @throws KDException 任务运行出错
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> paramsMap) throws KDException {
        log.info("#####JobExecutionPlugin execute params: {} \n rc.getTenantId: {}, rc.getAccountId:{}", JSONObject.toJSONString(paramsMap), rc.getTenantId(), rc.getAccountId());
        // Values are turned to text and then parsed, so both numeric and string entries work; e.g.
        // orgId absent gives default 0, then "0", then 0L. Non-numeric text makes parseLong throw
        // NumberFormatException and the job fails.
        long orgId = Long.parseLong(getOrDefault(paramsMap, "orgId", 0).toString()); // 组织ID
        int taskType = Integer.parseInt(getOrDefault(paramsMap, "taskType", TaskTypeEnum.COMMON.getKey()).toString()); // 任务类型
        String modelVersionId = getOrDefault(paramsMap, "modelVersionId", "").toString(); // 模型版本ID
        String subServiceId = getOrDefault(paramsMap, "subServiceId", "").toString(); // 订阅服务ID
        String appId = getOrDefault(paramsMap, "appId", "").toString(); // 应用ID
        String taskName = getOrDefault(paramsMap, "taskName", "").toString(); // 任务名称
        String taskParamTenantId = getOrDefault(paramsMap, "tenantId", "").toString(); // 租户ID
        // Maintenance and query work is attributed to this fixed administrator id rather than to a
        // user taken from the request context.
        long runByUserId = AppConstants.ADMINISTRATOR_FID;

        // 测试环境
        Boolean isUnitTest = Boolean.parseBoolean(getOrDefault(paramsMap, "isUnitTest", false).toString()); // 是否测试
        // Unlike the lines above, this checks for null itself; a missing retryType falls back to
        // the normal retry key.
        int retryType = paramsMap.get("retryType") != null ? Integer.parseInt(paramsMap.get("retryType").toString()) : RetryTypeEnum.NORMAL.getKey(); // 重试方式

        // 根据组织及当前环境获取执行任务的租户
        TenantDTO executeTenantDTO = tenantService.getTenantDTO(orgId, rc.getTenantId(), rc.getAccountId());
        if (executeTenantDTO == null) {
            log.info("#####executeTenantDTO is null with customerId:{}, dbId:{}", rc.getTenantId(), rc.getAccountId());
            return;
        }

        // Compares case-insensitively, so "Abc" and "abc" count as the same tenant; a unit-test
        // run skips the check and proceeds with whatever tenant was resolved.
        if (!isUnitTest && !StringUtils.equalsIgnoreCase(executeTenantDTO.getTenantId(), taskParamTenantId)) {
            log.info("#####executeTenantDTO is null OR executeTenantId:{} different from setting taskParamTenantId:{} with paramsMap:{}", executeTenantDTO.getTenantId(), taskParamTenantId, JSONObject.toJSONString(paramsMap));
            return;
        }

        // A taskType matching none of the three keys falls through every branch and the job ends
        // without doing anything.
        if (taskType == TaskTypeEnum.COMMON.getKey()) {
            log.info("execute commonTask");
            // 同步服务端任务列表数据至本地表
            taskExecuteService.syncNeedUpdateTaskList2K3Cloud(executeTenantDTO, runByUserId, orgId);

            // 根据客户同步实际描述信息
            syncTenantInfo(orgId, executeTenantDTO);

            // 支持根据需要重新创建通用任务
            rebuildCommonTask(orgId, runByUserId, executeTenantDTO);

            // 支持更新租户领域模型版本
            forceSyncTenantModel(orgId, executeTenantDTO, ResManager.loadKDString("定时维护任务自动同步租户领域模型", "TaskExecutionJobPlugin_0", "ai-ids-plugin"));
        } else if (taskType == TaskTypeEnum.UPLOAD.getKey()) {
            log.info("execute uploadTask");
            taskExecuteService.uploadData(orgId, modelVersionId, executeTenantDTO, appId, taskName, ExecuteTypeEnum.CRONTAB.getKey());
        } else if (taskType == TaskTypeEnum.QUERY.getKey()){
            log.info("execute queryTask");
            if (dataappService.appIsOnline(orgId, executeTenantDTO.getTenantId(), appId)) { // 应用在线才考虑执行查询
                taskExecuteService.queryData(orgId, subServiceId, appId, executeTenantDTO, taskName, ExecuteTypeEnum.CRONTAB.getKey(), retryType, runByUserId);
            } else {
                log.info("The application is not online and queryTask {} interrupted.", subServiceId);
            }
        }
    }

    /*==========================【以下为数据初始化+定时维护】==========================*/

    private void rebuildCommonTask(long orgId, long runByUserId, TenantDTO executeTenantDTO) {
        // Rebuild happens only when extra settings exist for the tenant and the commonTaskRebuild
        // flag equals the YES key; a null record or any other value leaves common tasks untouched.
        TenantExtra tenantExtra = tenantService.getTenantExtra(executeTenantDTO.getTenantId());
        if (tenantExtra != null && tenantExtra.getCommonTaskRebuild() == YesNoEnum.YES.getKey()) {
            TaskUtils.createCommonTask(executeTenantDTO, runByUserId, orgId);
        }
    }

    /**
     * 根据客户同步实际描述信息
     *
     * @param orgId
     * @param tenantDTO
     */
    private void syncTenantInfo(Long orgId, TenantDTO tenantDTO) {
        // The authority app id from the org's IDS parameters is sent as authorityClientId together
        // with the tenant id.
        IdsParameter idsParameter = Services.get(IIdsParameterService.class).getIdsParameter(orgId);
        String authorityClientId = idsParameter.getAuthorityAppId();
        JSONObject paramsJo = new JSONObject();
        paramsJo.put("tenantId", tenantDTO.getTenantId());
        paramsJo.put("tenantArea", null);//客户地区传null
        paramsJo.put("authorityClientId", authorityClientId);

        // 同步租户的部署版本信息
        String productVersion = CommonTools.getProductVersion(); // 仅在租户版本号与当前产品版本号不一致时更新
        // For example, a null tenant version against a non-null product version counts as
        // different, so both the version and the current timestamp are sent; versions differing
        // only in letter case are not resent.
        if (!StringUtils.equalsIgnoreCase(tenantDTO.getProductVersion(), productVersion)) {
            paramsJo.put("productVersion", productVersion);
            paramsJo.put("productVersionUtime", KDDateFormatUtils.getDateTimeFormat().format(new Date()));
        }

        Services.get(IIdsServerService.class).getBaseResultByPost(orgId, "/ids/ids/tenant/mod/baseInfo", paramsJo);
    }

    /**
     * 支持：强制更新领域模型功能
     *
     * @param orgId
     * @param tenantDTO
     * @param description 本次操作触发描述信息
     */
    private void forceSyncTenantModel(long orgId, TenantDTO tenantDTO, String description) {
        log.info("start forceSyncTenantModel...{}", tenantDTO.getTenantId());
        TenantModelInfoDTO tenantModelInfoDTO = Services.get(ITenantModelService.class).getTenantModelInfo(orgId, tenantDTO.getTenantId());
        // A missing model info record or a null forceSync value takes the else branch and only
        // logs.
        if ((tenantModelInfoDTO != null && tenantModelInfoDTO.getForceSync() != null)) {
            int forceSync = tenantModelInfoDTO.getForceSync();
            // Sync is chosen when the flag is FORCE_UPDATE, or when it is UPGRADE_FORCE_UPDATE and
            // the tenant's recorded product version differs from the current one; any other value
            // does nothing.
            if (forceSync == ForceSyncEnum.FORCE_UPDATE.getKey() || (forceSync == ForceSyncEnum.UPGRADE_FORCE_UPDATE.getKey() && !StringUtils.equalsIgnoreCase(tenantDTO.getProductVersion(), CommonTools.getProductVersion()))) {
                // 提交任务到线程池，异步同步租户领域模型
                ThreadPools.executeOnceIncludeRequestContext(description, () -> {
                    Services.get(ITenantModelService.class).syncTenantModel(orgId, description, tenantDTO.getTenantId(), CommonTools.getProductVersion());
                });
            }
        } else {
            log.info("#####{} forceSync is 0", tenantDTO.getTenantId());
        }

        log.info("end forceSyncTenantModel...{}", tenantDTO.getTenantId());
    }

    /*==========================【以上为数据初始化+定时维护】==========================*/
}
