/*
 * Runs upgrade variants of UpgradeJob and checks their status, files and tables. It also checks
 * that a split upgrade with nothing to run throws while its listeners still end. status runs a
 * variant and maps its result to UpgradeStatus. The second test builds an UpgradeParam by hand
 * from the environment, data center 201 and one patch id.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.mc.upgrade.FlowControl;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeParam;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.framework.UpgradeManager;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import org.junit.jupiter.api.Test;

class UpgradeJobTest {

    @Test
    void upgradesReplaceJarsRunScriptsOnceAndFailOnAMissingJar() throws Exception {
        Host.boot(UpgradeJob.class);

        UpgradeStatus linux = status("linux");
        assertEquals(UpgradeStatusEnum.SUCCESS, linux.getStat());
        // UpgradeJob.oldJar() now has 308 bytes, and a 7-byte acme-hr.jar is kept under
        // upgrade-bak plus the update id.
        assertEquals(308, UpgradeJob.oldJar().length());
        assertEquals(7, new File(Host.work, "upgrade-bak/" + linux.getUpdateId() + "/acme-hr.jar").length());
        assertTrue(new File(Host.staticrs, "acme_hr/version.txt").exists());

        // The config variant's second segment succeeds and t_acme_ops_param holds one row, so its
        // script ran once.
        UpgradeStatus config = status("config");
        assertEquals(SegmentStatusEnum.SUCCESS, config.getSegmentDetails().get(1).getStatus());
        assertEquals(1, UpgradeJob.rows("t_acme_ops_param"));

        UpgradeStatus missing = status("missing-jar");
        assertEquals(UpgradeStatusEnum.FAILURE, missing.getStat());
        // A missing jar fails the first segment, APPSTORE_UPDATE, and with it the whole upgrade.
        assertEquals(ProcessCode.APPSTORE_UPDATE, missing.getSegmentDetails().get(0).getProcessCode());
        assertEquals(SegmentStatusEnum.FAILURE, missing.getSegmentDetails().get(0).getStatus());
    }

    @Test
    void anUpgradeWithoutSegmentsEndsItsListeners() throws Exception {
        Host.boot(UpgradeJob.class);
        // The linux variant prepares the environment first; the advanced config then turns rebuild
        // off for this environment.
        UpgradeJob.variant("linux");
        DB.execute(DBRoute.base, "update t_mc_environment set fadvancecfg = ? where fid = ?",
                new Object[]{"{\"mc.upgrade.disablerebuild\":\"true\"}", Host.envId});
        // Only the metadata step is on, which together with rebuild off leaves the upgrade without
        // segments.
        Map<String, Object> steps = new HashMap<>();
        steps.put("mc.upgrade.metadata", true);
        steps.put("mc.upgrade.appstore", false);
        steps.put("mc.upgrade.staticresource", false);
        steps.put("mc.upgrade.datacenter", false);
        // The patch id joins product, app and version with #__, here acme_hr, hr and 1.0.1.
        UpgradeParam param = UpgradeParam.genSepUpgradeParam(Host.envId, "201", UpgradeUtil.createSepPatchInfo(
                Collections.singletonList("acme_hr#__hr#__1.0.1"), UpgradeUtil.getEnv4Upgrade(Host.envId),
                UpgradeUtil.getDataCenters(Host.envId, "201"), "v", false), steps);

        // sepUpgrade throws KDException; the 500 ms pause gives the listeners time to end before
        // UpgradeManager is asked whether the update id is still registered.
        assertThrows(KDException.class, () -> FlowControl.getFlowControl().sepUpgrade(param));
        Thread.sleep(500);
        assertFalse(UpgradeManager.exists(param.getUpdateId()));
    }

    /**
     * Runs the named variant and maps its status JSON to UpgradeStatus.
     */
    private static UpgradeStatus status(String variant) throws Exception {
        return UpgradeJob.variant(variant).toJavaObject(UpgradeStatus.class);
    }
}
