package kd.bos.mc.core.starter;

import java.util.ServiceLoader;

/**
 * Work a management-center node does once at start. The starters are listed, in order, in
 * META-INF/services/kd.bos.mc.core.starter.MCStarter.
 */
public interface MCStarter {

    void start();

    /**
     * Runs every listed starter once, in the listed order.
     */
    static void startAll() {
        for (MCStarter starter : ServiceLoader.load(MCStarter.class)) {
            starter.start();
        }
    }
}
