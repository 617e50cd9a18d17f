package kd.bos.mc.example;

import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;

/**
 * A data-center upgrade of the sample patch dm-tables followed by the metadata rebuild, started and polled
 * per data center. "fail": the cluster stand-in reports the rebuild of tenant_beta failed.
 */
public final class RebuildJob {

    private RebuildJob() {
    }

    public static void run(String[] args) throws Exception {
        if (args.length > 0 && "fail".equals(args[0])) {
            Host.cluster.failTasks("afterDeploy tenant_beta");
        }
        UpgradeStatus status = DcupgradeJob.upgrade(DcupgradeJob.place("dm-tables"), "mc.upgrade.datacenter",
                "mc.upgrade.metadata");
        for (Object line : UpgradeLoggerHelper.getFormatLog(status.getUpdateId(),
                ProcessCode.AFTER_DC_UPDATE.getProcessCode())) {
            System.out.println("rebuild log: " + line);
        }
    }
}
