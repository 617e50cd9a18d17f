/*
 * Runs RestartJob with the prompt argument and checks that the latest upgrade and its TIPS_RESTART
 * segment both end SUCCESS.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import org.junit.jupiter.api.Test;

class RestartJobTest {

    @Test
    void aPromptRestartEndsOnceTheMarkerIsReleased() throws Exception {
        Host.boot(RestartJob.class);

        // The status is read right after run returns, so the test relies on run waiting for the
        // upgrade to end.
        RestartJob.run(new String[]{"prompt"});
        UpgradeStatus status = DcupgradeJob.latest();
        assertEquals(UpgradeStatusEnum.SUCCESS, status.getStat());
        assertEquals(SegmentStatusEnum.SUCCESS, status.getSegmentDetails(ProcessCode.TIPS_RESTART).getStatus());
    }
}
