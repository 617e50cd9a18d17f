/*
 * Publishes the portal's "updating" flag for an environment by writing the common property
 * sys.portal.isUpdating through McDeploySender. startUpdate and endUpdate store "true" or "false"
 * and then call doDeploy, which writes only when syncing is enabled and logs any write error
 * instead of rethrowing it. Whether to sync is decided once at construction from the cluster
 * setting mc.upgrade.syncstate.
 */
package kd.bos.mc.upgrade;

import java.util.Collections;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.AbstractMcDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 将升级状态同步到门户
 */

public class UpgradeStateSender extends AbstractMcDeployer {
    private final static Logger log = LoggerBuilder.getLogger(UpgradeStateSender.class);
    private static final String KEY_STATE = "sys.portal.isUpdating";
    private McDeploySender sender;
    private boolean isSync;
    /**
     * Holds the value set by the latest syncState call, which doDeploy then sends.
     */
    private String content;

    public UpgradeStateSender(long envId) {
        this.sender = new McDeploySender(envId);
        this.isSync = isSync(envId);
    }

    public UpgradeStateSender(McDeploySender sender) {
        this.sender = sender;
        this.isSync = isSync(sender.getEnvId());
    }

    public void startUpdate() {
        syncState("true");
    }

    public void endUpdate() {
        syncState("false");
    }

    private void syncState(String content) {
        this.content = content;
        doDeploy();
    }


    @Override
    public Set<String> initCustomKeys() {
        return Collections.singleton(KEY_STATE);
    }

    @Override
    public void doDeploy() {
        if (this.isSync) {
            try {
                sender.setCommonPropData(KEY_STATE, this.content);
            } catch (Exception e) {
                log.error("sync update state error.", e);
            }
        }
    }

    @Override
    public String doReport() {
        // Contributes no report text.
        return StringUtils.getEmpty();
    }

    private boolean isSync(long envId) {
        String syncState = EnvironmentService.getClusterAdvanceCfg(envId, "mc.upgrade.syncstate");
        // Any non-empty value other than "true" in any letter case turns syncing off; for example,
        // "yes" gives false. An unset or empty value keeps it on.
        if (StringUtils.isNotEmpty(syncState)) {
            return Boolean.parseBoolean(syncState);
        }
        return true;
    }
}
