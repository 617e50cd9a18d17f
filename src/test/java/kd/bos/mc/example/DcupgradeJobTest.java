package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

class DcupgradeJobTest {

    @Test
    void dmsQueuedOnTheServerEndSuccessWithVersionsAndAMissingPackageFailsEachDataCenter() throws Exception {
        Host.boot(DcupgradeJob.class);

        DcupgradeJob.run(new String[]{"ok"});
        assertEquals(UpgradeStatusEnum.SUCCESS, DcupgradeJob.latest().getStat());
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_versions", "datacenterid",
                new QFilter[]{new QFilter("version", "=", "2.0.1")}).size());

        DcupgradeJob.run(new String[]{"fail"});
        SegmentDetails segment = DcupgradeJob.latest().getSegmentDetails(ProcessCode.DATACNETER_UPDATE);
        assertEquals(SegmentStatusEnum.FAILURE, segment.getStatus());
        assertEquals(SegmentStatusEnum.FAILURE, segment.getDcInfo().get("202").getStatus());
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_update_log", "id",
                new QFilter[]{new QFilter("state", "=", "FAILURE")}).size());
    }

    @Test
    void splitUpgradeOfUnzippedDmsRunsTheMetadataAndPresetDataSegmentsOnTheSameDms() throws Exception {
        Host.boot(DcupgradeJob.class);

        DcupgradeJob.run(new String[]{"split"});
        UpgradeStatus status = DcupgradeJob.latest();
        assertEquals(UpgradeStatusEnum.SUCCESS, status.getStat());
        assertEquals(SegmentStatusEnum.SUCCESS, status.getSegmentDetails(ProcessCode.PRE_INS_DATA_UPDATE).getStatus());
    }

    @Test
    void aDmFailingWithAScriptErrorOnAPublicTenantIsRerunAndItsDataCenterEndsSuccess() throws Exception {
        Host.boot(DcupgradeJob.class);

        DcupgradeJob.run(new String[]{"rerun"});
        UpgradeStatus status = DcupgradeJob.latest();
        assertEquals(UpgradeStatusEnum.SUCCESS, status.getStat());
        assertEquals(1, QueryServiceHelper.query("mc_datacenter_update_log", "id", new QFilter[]{
                new QFilter("excutenumber", "=", status.getUpdateId()), new QFilter("log", "like", "%rerun dm%")}).size());
    }
}
