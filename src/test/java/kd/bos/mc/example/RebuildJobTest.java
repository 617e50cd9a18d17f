/*
 * Runs RebuildJob in its fail mode and checks the latest upgrade status: the data-center update
 * segment succeeds, yet the after-update segment and the whole upgrade fail.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import org.junit.jupiter.api.Test;

class RebuildJobTest {

    @Test
    void aRebuildTheServerReportsFailedFailsTheSegment() throws Exception {
        Host.boot(RebuildJob.class);

        // The fail argument selects the run in which the rebuild is reported as failed.
        RebuildJob.run(new String[]{"fail"});
        UpgradeStatus status = DcupgradeJob.latest();
        assertEquals(UpgradeStatusEnum.FAILURE, status.getStat());
        assertEquals(SegmentStatusEnum.SUCCESS, status.getSegmentDetails(ProcessCode.DATACNETER_UPDATE).getStatus());
        assertEquals(SegmentStatusEnum.FAILURE, status.getSegmentDetails(ProcessCode.AFTER_DC_UPDATE).getStatus());
    }
}
