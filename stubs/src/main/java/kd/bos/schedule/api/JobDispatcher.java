// Stands in for the platform's job scheduler: dispatching a job creates its task class by name and runs execute on
// a thread of its own; the task's TaskInfo keeps its progress and custom data for the click handler.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobDispatcher {
    private static final Logger LOG = LoggerFactory.getLogger(JobDispatcher.class);
    private static final Map<String, Dispatched> TASKS = new ConcurrentHashMap<>();

    private JobDispatcher() {
    }

    /**
     * Runs the job's task and returns the task id at once.
     */
    public static String dispatch(JobInfo jobInfo) {
        return dispatch(jobInfo, null, null);
    }

    /**
     * Runs a job started from a form; the view is the one that started it.
     */
    public static String dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        return dispatch(jobFormInfo.getJobInfo(), jobFormInfo, parentView);
    }

    private static String dispatch(JobInfo jobInfo, JobFormInfo jobFormInfo, IFormView parentView) {
        AbstractTask task = newInstance(jobInfo.getTaskClassname(), AbstractTask.class);
        TaskInfo taskInfo = new TaskInfo(UUID.randomUUID().toString(), jobInfo.getId());
        task.setTaskInfo(taskInfo);
        Dispatched dispatched = new Dispatched(taskInfo, jobFormInfo,
                parentView == null ? null : parentView.getPageId());
        TASKS.put(taskInfo.getId(), dispatched);
        RequestContext requestContext = RequestContext.get();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
        ThreadPools.executeOnceIncludeRequestContext("task-" + jobInfo.getNumber(),
                () -> run(task, taskInfo, requestContext, params));
        return taskInfo.getId();
    }

    private static void run(AbstractTask task, TaskInfo taskInfo, RequestContext requestContext,
            Map<String, Object> params) {
        taskInfo.setStatus(TaskInfo.RUNNING);
        try {
            task.execute(requestContext, params);
            taskInfo.setStatus(taskInfo.isStopRequested() ? TaskInfo.STOPPED : TaskInfo.COMPLETED);
        } catch (Throwable e) {
            LOG.error("task {} failed", taskInfo.getId(), e);
            taskInfo.setFailure(String.valueOf(e));
            taskInfo.setStatus(TaskInfo.FAILED);
        }
    }

    /**
     * The task's state, or null when it is unknown or cleared.
     */
    public static TaskInfo queryTask(String taskId) {
        Dispatched dispatched = TASKS.get(taskId);
        return dispatched == null ? null : dispatched.taskInfo;
    }

    /**
     * Asks the task to stop; it sees this through isStop.
     */
    public static void stop(String taskId) {
        TaskInfo taskInfo = queryTask(taskId);
        if (taskInfo != null) {
            taskInfo.requestStop();
        }
    }

    /**
     * Waits until the task ends or the time is up; true when it ended.
     */
    public static boolean awaitEnd(String taskId, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        TaskInfo taskInfo = queryTask(taskId);
        while (taskInfo != null && !taskInfo.isTaskEnd() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return taskInfo != null && taskInfo.isTaskEnd();
    }

    /**
     * A user clicks the notice of a job started from a form, in the given view: the job's click class handles it.
     * The task's record is dropped when the handler asks for it.
     */
    public static ClickEventArgs click(String taskId, IFormView mainView) {
        Dispatched dispatched = TASKS.get(taskId);
        if (dispatched == null || dispatched.jobFormInfo == null) {
            throw new IllegalArgumentException("no task started from a form with id " + taskId);
        }
        AbstractTaskClick handler = newInstance(dispatched.jobFormInfo.getClickClassName(), AbstractTaskClick.class);
        handler.setTaskId(taskId);
        handler.setJobFormInfo(dispatched.jobFormInfo);
        handler.setMainView(mainView);
        handler.setParentPageId(dispatched.parentPageId);
        handler.setProgressPageId(dispatched.progressPageId);
        ClickEventArgs args = new ClickEventArgs(mainView);
        handler.click(args);
        dispatched.progressPageId = handler.getProgressPageId();
        if (args.isClearTask()) {
            TASKS.remove(taskId);
        }
        return args;
    }

    private static <T> T newInstance(String className, Class<T> type) {
        try {
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static final class Dispatched {
        private final TaskInfo taskInfo;
        private final JobFormInfo jobFormInfo;
        private final String parentPageId;
        private volatile String progressPageId;

        private Dispatched(TaskInfo taskInfo, JobFormInfo jobFormInfo, String parentPageId) {
            this.taskInfo = taskInfo;
            this.jobFormInfo = jobFormInfo;
            this.parentPageId = parentPageId;
        }
    }
}
