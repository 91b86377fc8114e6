/* Stand-in for the platform: a job to run: its task class and parameters. */
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a job's identity, type, task class name and parameters; params starts as an empty map that
 * setParams replaces.
 */
public class JobInfo {

    private String id;
    private String appId;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
