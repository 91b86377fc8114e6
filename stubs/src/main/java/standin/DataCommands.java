/* Stand-in for the platform: the host command "job" (see Host), which runs a scheduled task plug-in. */
package standin;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPools;

/** job CLASS [k=v…]: runs a job's task class with these parameters, as the scheduler would, and waits for its background work. */
final class DataCommands {

    private DataCommands() {
    }

    /** Runs a command; false when it is not one of these. */
    static boolean run(List<String> w, Map<String, Object> params) {
        if (!"job".equals(w.get(0))) {
            return false;
        }
        AbstractTask task = (AbstractTask) Forms.newPlugin(w.get(1));
        String name = task.getClass().getSimpleName();
        Screen.log(null, "job " + name + " started " + Screen.text(params));
        task.execute(RequestContext.get(), params);
        ThreadPools.awaitIdle();
        TaskInfo info = task.getTaskInfo();
        info.setTaskEnd(true);
        Screen.log(null, "job " + name + " ended" + (info.getData() == null ? "" : ", data " + info.getData()));
        return true;
    }
}
