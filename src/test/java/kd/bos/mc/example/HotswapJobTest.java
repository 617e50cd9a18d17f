/*
 * Runs HotswapJob and checks that the JAR_HOT_SWAP segment of the latest upgrade status succeeded,
 * along with its deploy steps for data centers 201 and 202.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import org.junit.jupiter.api.Test;

class HotswapJobTest {

    @Test
    void jarsAreHotSwappedInEachDataCenter() throws Exception {
        Host.boot(HotswapJob.class);

        HotswapJob.run(new String[0]);
        // Steps of the segment are keyed by deploy_ plus the data-center id.
        SegmentDetails segment = DcupgradeJob.latest().getSegmentDetails(ProcessCode.JAR_HOT_SWAP);
        assertEquals(SegmentStatusEnum.SUCCESS, segment.getStatus());
        assertEquals(SegmentStatusEnum.SUCCESS, segment.getSteps().get("deploy_201").getState());
        assertEquals(SegmentStatusEnum.SUCCESS, segment.getSteps().get("deploy_202").getState());
    }
}
