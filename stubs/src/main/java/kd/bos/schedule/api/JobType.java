// Stands in for the platform enum kd.bos.schedule.api.JobType: when a scheduled job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
