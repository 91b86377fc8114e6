/* Stand-in for the platform: when a scheduled job runs. */
package kd.bos.schedule.api;

public enum JobType {
    /** Runs at once, when dispatched. */
    REALTIME
}
