/*
 * Runs a job's task class on a pool thread while the calling page shows a loading prompt, then
 * reports the finished task to the caller's plugin. dispatch builds the task by reflection and
 * gives its task info a fresh id and the job id. The pool thread runs the task, ends the prompt,
 * and calls closedCallBack with the serialized task info.
 */
package kd.ai.ids.plugin.job;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

/**
 * 实时作业的进度界面：在后台执行作业的任务类，执行期间在调用页面显示进度提示；任务结束后，
 * 以 {"taskinfo": TaskInfo 的 JSON} 回调调用方插件的 closedCallBack。
 */
public class IdsJobForm {

    private static final Log log = LogFactory.getLog(IdsJobForm.class);

    /** closedCallBack 返回数据中任务信息的键 */
    public static final String KEY_TASKINFO = "taskinfo";

    private IdsJobForm() {
    }

    /**
     * 派发实时作业
     *
     * @param jobInfo 作业：任务类名、参数、名称
     * @param view 调用页面，执行期间显示进度提示
     * @param closeCallBack 任务结束后回调的插件及标识
     */
    public static void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // An unknown class, or one without an accessible no-argument constructor, fails here
        // before the loading prompt is shown.
        AbstractTask task = newTask(jobInfo.getTaskClassname());
        TaskInfo taskInfo = task.getTaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        view.showLoading(new LocaleString(jobInfo.getName()));
        // The work runs with the request context carried over, so RequestContext.get() inside the
        // lambda sees the caller's context.
        ThreadPools.executeOnceIncludeRequestContext(jobInfo.getName(), () -> {
            try {
                task.execute(RequestContext.get(), jobInfo.getParams());
            } catch (RuntimeException e) {
                // 任务失败也结束进度界面，由回调方根据任务数据判断结果
                log.error(e);
            } finally {
                // This runs after both success and a caught failure, so the task is marked ended
                // and the prompt removed before the callback is built.
                taskInfo.setTaskEnd(true);
                view.hideLoading();
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put(KEY_TASKINFO, SerializationUtils.toJsonString(taskInfo));
            Object plugin = closeCallBack.getPlugin();
            // A callback plugin that is not an IFormPlugin gets no notification; the call is made
            // on the pool thread.
            if (plugin instanceof IFormPlugin) {
                ((IFormPlugin) plugin).closedCallBack(new ClosedCallBackEvent(view, closeCallBack.getActionId(), returnData));
            }
        });
    }

    private static AbstractTask newTask(String className) {
        try {
            return (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create task " + className, e);
        }
    }
}
