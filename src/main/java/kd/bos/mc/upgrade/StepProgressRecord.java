package kd.bos.mc.upgrade;

/**
 * Which child step a progressive step reports its progress and state under.
 */
public class StepProgressRecord {

    private final ChildStep childStep;

    public StepProgressRecord(ChildStep childStep) {
        this.childStep = childStep;
    }

    public ChildStep childStep() {
        return childStep;
    }
}
