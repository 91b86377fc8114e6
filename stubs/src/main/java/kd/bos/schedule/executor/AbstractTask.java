/* Stand-in for the platform: the base of a job's task. Progress goes to the screen; the fed-back state is kept in the task's TaskInfo. */
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import standin.Screen;

public abstract class AbstractTask {

    private final TaskInfo taskInfo = new TaskInfo();
    private volatile boolean stopped;

    /** Runs the task in the given request context with the job's parameters. */
    public abstract void execute(RequestContext rc, Map<String, Object> params) throws KDException;

    /** Reports progress (0-100) and what the task is doing. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        Screen.log(null, "task " + getClass().getSimpleName() + " " + progress + "%: " + desc);
    }

    /** Hands custom data to whoever waits for the task's end (kept as JSON in the TaskInfo). */
    public void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }

    /** True once a stop was asked for. */
    public boolean isStop() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    /** Stand-in: the state the task fed back so far. */
    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
