package kd.bos.mc.core.selfupgrade;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.marker.Markers;

import org.slf4j.Logger;

/**
 * Node-side handling for the management center's upgrade of itself, which stops and restarts
 * this node.
 */
public class SelfUpgradeController {

    private static final Logger logger = LoggerBuilder.getLogger(SelfUpgradeController.class);
    private static volatile boolean initialized;

    private SelfUpgradeController() {
    }

    /**
     * When this node stops, its marker session is closed, so the upgrade and restart markers it
     * holds are freed at once instead of when the session times out. Registered once.
     */
    public static synchronized void upgradeShutdownInit() {
        if (initialized) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Markers::close, "mc-marker-shutdown"));
        initialized = true;
        logger.info("upgrade shutdown handler registered.");
    }
}
