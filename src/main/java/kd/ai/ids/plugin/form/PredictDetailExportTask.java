/*
 * Scheduled task that polls the analysis result service for the progress of a forecast detail
 * export and reports it through the task's progress feedback. It reads the sub-service id, request
 * id, org id and expected row count from the task parameters. It then queries every 3 seconds
 * until the service stops reporting an executing status, ten minutes pass, or the task is stopped.
 * Finally it sends custom data carrying the success code.
 */
package kd.ai.ids.plugin.form;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.ids.core.enumtype.ExecuteStatusEnum;
import kd.ai.ids.core.query.data.PredictDetailExportProgressQuery;
import kd.ai.ids.core.response.BaseResult;
import kd.ai.ids.core.service.IAnaResultService;
import kd.ai.ids.core.service.Services;
import kd.ai.ids.core.utils.ThreadUtils;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

/**
 * PredictModelDetail 的导出文件进度查询
 */
public class PredictDetailExportTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(PredictDetailExportTask.class);

    public IAnaResultService anaResultService() {
        return Services.get(IAnaResultService.class);
    }

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {

        feedbackProgress(0, "已经进入任务执行环节，开始执行任务", null);

        PredictDetailExportProgressQuery predictDetailExportProgressQuery = new PredictDetailExportProgressQuery();

        // All four parameters must be present: a missing key fails on toString, and a non-numeric
        // orgId or total fails on parsing.
        predictDetailExportProgressQuery.setSubServiceId(params.get("subServiceId").toString());
        predictDetailExportProgressQuery.setRequestId(params.get("requestId").toString());

        long orgId = Long.parseLong(params.get("orgId").toString());
        int total = Integer.parseInt( params.get("total").toString());

        boolean needRetry;
        Date startTime = KDDateUtils.now();
        do {
            // 获取进度数据
            JSONObject progressJo = anaResultService().getLastDetailListExportProgress(orgId, predictDetailExportProgressQuery);
            // 此时状态应该是在执行，已经处理的数据量少于总数据量
            int progressTotal = progressJo.getIntValue("total");
            // A positive total from the service replaces the one passed in, so the percentage
            // follows the service's own count.
            total = progressTotal > 0 ? progressTotal : total;
            int dealed = progressJo.getIntValue("dealed");
            int executeStatus = progressJo.getIntValue("executeStatus");
            // Polling continues while the service still reports executing, also once every row
            // is dealt with and the file is being prepared; a finished or failed status ends it.
            needRetry = executeStatus == ExecuteStatusEnum.EXECUTING.getKey();

            Date endTime = KDDateUtils.now();
            log.info("PredictDetailExportTask startTime:{}, endTime:{}", KDDateFormatUtils.getDateTimeFormat().format(startTime), KDDateFormatUtils.getDateTimeFormat().format(endTime));

            // 最多只能查询十分钟；
            if (endTime.after(KDDateUtils.addMinutes(startTime, 10))) {
                log.info("PredictDetailExportTask timeout startTime:{}", KDDateFormatUtils.getDateTimeFormat().format(startTime));
                break;
            }

            // 反馈进度
            int progress = total > 0 ? 100 * dealed / total : 0;
            String desc = String.format("开始处理数据：%s/%s", dealed, total);

            if (total > 0 && dealed >= total) {
                desc = "数据已处理完成，正在准备文件...";
            }

            feedbackProgress(progress, desc, null);

            // 任务被停止时结束轮询
            if (isStop()) {
                needRetry = false;
                stop();
            }

            if (needRetry) {
                log.info("sleep 3s");
                // 继续进行查询、休眠3秒
                ThreadUtils.sleep(3*1000);
            }

        } while (needRetry);

        // Sent however the loop ends, including by timeout or stop.
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", kd.ai.ids.core.response.BaseResult.SUCCESS);
        feedbackCustomdata(result);
    }
}
