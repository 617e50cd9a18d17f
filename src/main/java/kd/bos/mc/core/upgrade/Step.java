package kd.bos.mc.core.upgrade;

/**
 * One child step of a segment.
 */
public interface Step {

    String id();

    String name();

    /**
     * @return true when the step succeeded
     */
    boolean execute() throws Exception;
}
