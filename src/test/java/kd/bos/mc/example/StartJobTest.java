/*
 * Boots StartJob and checks two start-up effects. The upgrade StartJob left crashed now has its
 * stored statuslog marked failed, which the test parses into UpgradeStatus. A stop request for an
 * update id with no upgrade is removed, which the test sees by polling the shutdown helper.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.framework.UpgradeShutdownFactory;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

class StartJobTest {

    @Test
    void startMarksACrashedUpgradeFailedAndDropsUnknownStopRequests() throws Exception {
        Host.boot(StartJob.class);

        String log = QueryServiceHelper.queryOne("mc_upgrade_status", "statuslog,result",
                new QFilter[]{new QFilter("id", "=", StartJob.CRASHED_UPDATE_ID)}).getString("statuslog");
        // The first segment keeps SUCCESS and the second is turned to FAILURE along with the whole
        // upgrade.
        UpgradeStatus status = JSON.parseObject(log, UpgradeStatus.class);
        assertEquals(UpgradeStatusEnum.FAILURE, status.getStat());
        assertEquals(SegmentStatusEnum.SUCCESS, status.getSegmentDetails().get(0).getStatus());
        assertEquals(SegmentStatusEnum.FAILURE, status.getSegmentDetails().get(1).getStatus());

        // The request exists right after shutdown and is polled every 100 ms, at most 50 times or
        // about five seconds, until it disappears.
        UpgradeShutdownFactory.getHelper().shutdown(StartJob.UNKNOWN_UPDATE_ID);
        assertTrue(UpgradeShutdownFactory.getHelper().exits(StartJob.UNKNOWN_UPDATE_ID));
        for (int i = 0; i < 50 && UpgradeShutdownFactory.getHelper().exits(StartJob.UNKNOWN_UPDATE_ID); i++) {
            Thread.sleep(100);
        }
        assertFalse(UpgradeShutdownFactory.getHelper().exits(StartJob.UNKNOWN_UPDATE_ID));
    }
}
