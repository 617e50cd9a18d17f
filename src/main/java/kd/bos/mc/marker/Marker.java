package kd.bos.mc.marker;

import java.util.Collection;
import java.util.Collections;

import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;

/**
 * A flag shared by all management-center nodes: an ephemeral ZooKeeper node at a path. It is held
 * by the node session that created it and disappears when that session ends. A marker can also
 * hold keyed flags, one child node per key.
 */
public class Marker {

    private static final Logger logger = LoggerBuilder.getLogger(Marker.class);

    private final String path;

    Marker(String path) {
        this.path = path;
    }

    /**
     * @return true when this node now holds the marker, false when it is held already
     */
    public boolean acquire() {
        return create(path);
    }

    /**
     * Frees the marker if this node holds it.
     */
    public void release() {
        if (holdsLock()) {
            delete(path);
        }
    }

    /**
     * @return true while this node holds the marker
     */
    public boolean holdsLock() {
        try {
            CuratorFramework client = Markers.client();
            Stat stat = client.checkExists().forPath(path);
            return stat != null && stat.getEphemeralOwner() == client.getZookeeperClient().getZooKeeper().getSessionId();
        } catch (Exception e) {
            throw new IllegalStateException("check marker " + path + " failed.", e);
        }
    }

    /**
     * Frees the marker whoever holds it.
     */
    public void forceRelease() {
        try {
            Markers.client().delete().deletingChildrenIfNeeded().forPath(path);
        } catch (KeeperException.NoNodeException e) {
            logger.debug("marker {} already released.", path);
        } catch (Exception e) {
            throw new IllegalStateException("release marker " + path + " failed.", e);
        }
    }

    /**
     * Takes the flag of one key.
     *
     * @throws IllegalStateException when the key is held already
     */
    public void acquire(String key) {
        if (!create(child(key))) {
            throw new IllegalStateException("marker " + child(key) + " is held.");
        }
    }

    /**
     * Frees the flag of one key.
     */
    public void release(String key) {
        delete(child(key));
    }

    /**
     * @return the keys whose flags are held now
     */
    public Collection<String> getUniqueIds() {
        try {
            CuratorFramework client = Markers.client();
            if (client.checkExists().forPath(path) == null) {
                return Collections.emptyList();
            }
            return client.getChildren().forPath(path);
        } catch (Exception e) {
            throw new IllegalStateException("list marker " + path + " failed.", e);
        }
    }

    private String child(String key) {
        return path + "/" + key;
    }

    private static boolean create(String nodePath) {
        try {
            Markers.client().create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(nodePath);
            return true;
        } catch (KeeperException.NodeExistsException e) {
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("acquire marker " + nodePath + " failed.", e);
        }
    }

    private static void delete(String nodePath) {
        try {
            Markers.client().delete().forPath(nodePath);
        } catch (KeeperException.NoNodeException e) {
            logger.debug("marker {} already released.", nodePath);
        } catch (Exception e) {
            throw new IllegalStateException("release marker " + nodePath + " failed.", e);
        }
    }
}
