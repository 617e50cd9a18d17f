package kd.bos.mc.upgrade.gray;

import kd.bos.mc.upgrade.gray.operation.OperationType;

/**
 * What starting a gray operation returns: its kind, the id of the task that tracks it and a
 * message for the user.
 */
public class GrayOperationResult {

    private final OperationType operationType;
    private String taskId;
    private String message;

    public GrayOperationResult(OperationType operationType) {
        this.operationType = operationType;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
