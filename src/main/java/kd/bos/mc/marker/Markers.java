package kd.bos.mc.marker;

import java.util.concurrent.TimeUnit;

import kd.bos.mc.MCProperties;
import kd.bos.mc.common.utils.SystemParam;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * The markers of the management center, kept in ZooKeeper under /mc/{clusterName}/markers. The
 * connect string comes from the setting mc.zookeeper.address (system property or mc.properties).
 */
public class Markers {

    public static final String ZK_ADDRESS_KEY = "mc.zookeeper.address";
    private static final int CONNECT_TIMEOUT_SECONDS = 30;

    private static CuratorFramework client;

    private Markers() {
    }

    /**
     * Keyed by update id: held while that upgrade runs.
     */
    public static Marker upgradeMarker() {
        return new Marker(root() + "/upgrade");
    }

    /**
     * Held while the system parameters are being validated.
     */
    public static Marker validateMarker() {
        return new Marker(root() + "/validate");
    }

    /**
     * Held by a restart stage of the environment until the restart is confirmed.
     */
    public static Marker restartMarker(String envNumber) {
        return new Marker(root() + "/restart/" + envNumber);
    }

    private static String root() {
        return "/mc/" + SystemParam.getClusterName() + "/markers";
    }

    static synchronized CuratorFramework client() throws InterruptedException {
        if (client == null) {
            String address = MCProperties.get(ZK_ADDRESS_KEY);
            if (StringUtils.isBlank(address)) {
                throw new IllegalStateException("setting " + ZK_ADDRESS_KEY + " is missing.");
            }
            CuratorFramework newClient = CuratorFrameworkFactory.newClient(address, new ExponentialBackoffRetry(1000, 3));
            newClient.start();
            if (!newClient.blockUntilConnected(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                newClient.close();
                throw new IllegalStateException("cannot connect to zookeeper " + address);
            }
            client = newClient;
        }
        return client;
    }

    /**
     * Closes the session; the markers it holds are freed. A later call opens a new session.
     */
    public static synchronized void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
