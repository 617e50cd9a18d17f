package kd.bos.mc.upgrade.gray.operation;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;

/**
 * Runs one gray-operation task per data center on an executor; the caller takes getTaskSize()
 * results from the completion service.
 *
 * @param <T> the result of one task
 */
public abstract class AbstractGrayInvoker<T> {

    protected final long envId;
    protected final String appGroup;
    protected final List<String> dcIds;

    private int taskSize;

    protected AbstractGrayInvoker(long envId, String appGroup, List<String> dcIds) {
        this.envId = envId;
        this.appGroup = appGroup;
        this.dcIds = dcIds;
    }

    protected abstract List<? extends Callable<T>> genTasks();

    protected abstract ExecutorService getExecutor();

    /**
     * Generates the tasks and submits all of them.
     */
    protected CompletionService<T> executeTask() {
        List<? extends Callable<T>> tasks = genTasks();
        CompletionService<T> completionService = new ExecutorCompletionService<>(getExecutor());
        for (Callable<T> task : tasks) {
            completionService.submit(task);
        }
        this.taskSize = tasks.size();
        return completionService;
    }

    /**
     * @return the number of tasks the last executeTask submitted
     */
    protected int getTaskSize() {
        return taskSize;
    }
}
