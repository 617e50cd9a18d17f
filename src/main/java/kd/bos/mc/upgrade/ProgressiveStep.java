package kd.bos.mc.upgrade;

import kd.bos.mc.core.upgrade.Step;

/**
 * A step whose run is reported as a child step of the executing segment: preProcess marks it
 * running, postProcess stores its result and cost. Subclasses do the work in doExecute.
 */
public abstract class ProgressiveStep implements Step {

    private final StepProgressProcessAware progressAware = new StepProgressProcessAware();

    private boolean success;

    private long costTime;

    /**
     * @return the child step this step reports under
     */
    public abstract StepProgressRecord stepProgressRecord();

    /**
     * @return whether the step succeeded
     */
    public abstract boolean doExecute() throws Exception;

    /**
     * Runs preProcess, then doExecute (timed), and postProcess in any case. A checked exception
     * from doExecute leaves the step failed and is handed on as an UpdateException.
     */
    @Override
    public boolean execute() {
        preProcess();
        long start = System.currentTimeMillis();
        success = false;
        try {
            success = doExecute();
            return success;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UpdateException(e.getMessage(), e);
        } finally {
            costTime = System.currentTimeMillis() - start;
            postProcess();
        }
    }

    public void preProcess() {
        progressAware.preProcess(stepProgressRecord());
    }

    public void postProcess() {
        postProcessProgress();
    }

    public void postProcessProgress() {
        progressAware.postProcess(success(), stepProgressRecord(), costTime());
    }

    public boolean success() {
        return success;
    }

    public long costTime() {
        return costTime;
    }
}
