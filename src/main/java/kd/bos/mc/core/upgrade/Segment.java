package kd.bos.mc.core.upgrade;

import kd.bos.mc.upgrade.ProcessCode;

/**
 * One stage of an upgrade run.
 */
public interface Segment {

    String name();

    ProcessCode processCode();

    /**
     * @return true when the stage succeeded and the run may go on
     */
    boolean execute();

    UpgradeLogger upgradeLogger();
}
