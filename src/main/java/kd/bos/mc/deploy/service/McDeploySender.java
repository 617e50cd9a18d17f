/*
 * Writes one value to a ZooKeeper node of an environment's configuration center, opening a new
 * Curator client for each write and closing it afterwards. setCommonPropData builds the path under
 * the common prefix and passes it to setData. setData reads the connect string, waits for a
 * connection, then creates or overwrites the node.
 */
package kd.bos.mc.deploy.service;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;

/**
 * 向集群的配置中心（ZooKeeper）写入配置。连接串取自环境记录的 configcenter，
 * 公共配置位于 /{环境编码}/common/ 下。
 */
public class McDeploySender {

    private static final Logger LOGGER = LoggerBuilder.getLogger(McDeploySender.class);
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int SESSION_TIMEOUT_MS = 30000;

    private final long envId;

    public McDeploySender(long envId) {
        this.envId = envId;
    }

    public long getEnvId() {
        return envId;
    }

    /**
     * 集群公共配置路径，以 "/" 结尾
     */
    public String getCommonPropPath() {
        // For an environment number "dev", key "a.b" ends up at "/dev/common/a.b".
        return "/" + EnvironmentService.getEnvNumber(envId) + "/common/";
    }

    public void setCommonPropData(String key, String value) throws Exception {
        setData(getCommonPropPath() + key, value);
    }

    /**
     * 写入节点数据，节点不存在时连同父节点一起创建
     */
    public void setData(String path, String value) throws Exception {
        String connectString = EnvironmentService.getConfigCenterUrl(envId);
        if (StringUtils.isBlank(connectString)) {
            throw new KDException(new ErrorCode("MC-DEPLOY-001",
                    String.format("configuration center of environment %s is not configured.", envId)));
        }
        // A null value is stored as an empty node body rather than failing in getBytes.
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        // try-with-resources closes the client after every write, so each call pays a full
        // connect. The retry policy first sleeps 1000 ms and retries at most 3 times.
        try (CuratorFramework client = CuratorFrameworkFactory.newClient(connectString, SESSION_TIMEOUT_MS,
                CONNECT_TIMEOUT_MS, new ExponentialBackoffRetry(1000, 3))) {
            client.start();
            // Stops after CONNECT_TIMEOUT_MS (15 s) with error MC-DEPLOY-002; the client is still
            // closed by the enclosing try.
            if (!client.blockUntilConnected(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new KDException(new ErrorCode("MC-DEPLOY-002",
                        String.format("can not connect to configuration center %s.", connectString)));
            }
            // The check and the create are two separate calls. If another writer creates the node
            // between them, create throws and the exception leaves this method.
            if (client.checkExists().forPath(path) == null) {
                client.create().creatingParentsIfNeeded().forPath(path, data);
            } else {
                client.setData().forPath(path, data);
            }
            LOGGER.info("set configuration {} of environment {}", path, envId);
        }
    }
}
