/*
 * Per-thread holder for the logger helper, invocation, status executor and rerun service used
 * during a data-center upgrade. get() creates an empty context the first time it is called on a
 * thread, and values set on one thread are not visible on another. The static block registers a
 * listener that clears the context when a managed thread ends, so a pooled thread does not carry
 * over the previous task's objects.
 */
package kd.bos.mc.upgrade;

import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.log.DatacenterUpgradeLoggerHelper;
import kd.bos.mc.upgrade.datacenter.RerunService;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

public class DataCenterUpdateContext {

    private static final ThreadLocal<DataCenterUpdateContext> th = ThreadLocal.withInitial(DataCenterUpdateContext::new);

    static {
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {
            @Override
            public void start() {
                //nothing to do
            }

            @Override
            public void end() {
                th.remove();
            }
        });
    }

    private DatacenterUpgradeLoggerHelper centerLoggerHelper;

    private Invocation invocation;

    private UpgradeStatusExecutor statusExecutor;

    private RerunService rerunService;

    private DataCenterUpdateContext(){}

    public static DataCenterUpdateContext get(){
        return th.get();
    }

    public DatacenterUpgradeLoggerHelper getCenterLoggerHelper() {
        return centerLoggerHelper;
    }

    public void setCenterLoggerHelper(DatacenterUpgradeLoggerHelper centerLoggerHelper) {
        this.centerLoggerHelper = centerLoggerHelper;
    }

    public Invocation getInvocation() {
        return invocation;
    }

    public void setInvocation(Invocation invocation) {
        this.invocation = invocation;
    }

    public UpgradeStatusExecutor getStatusExecutor() {
        return statusExecutor;
    }

    public void setStatusExecutor(UpgradeStatusExecutor statusExecutor) {
        this.statusExecutor = statusExecutor;
    }

    public RerunService getRerunService() {
        return rerunService;
    }

    public void setRerunService(RerunService rerunService) {
        this.rerunService = rerunService;
    }
}
