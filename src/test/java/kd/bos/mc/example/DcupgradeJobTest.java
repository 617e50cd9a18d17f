/*
 * Exercises DcupgradeJob against the booted host: full runs chosen by a scenario argument, then
 * direct upgrades of a patch folder copied from the warehouse and edited in place. Results are
 * read back from the upgrade status of the latest run and from the data center version and update
 * log tables. The first test depends on its steps running in order, because each later upgrade
 * reuses the folder and the version rows left by the earlier ones.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import org.junit.jupiter.api.Test;

class DcupgradeJobTest {

    @Test
    void dmsQueuedOnTheServerEndSuccessWithVersionsAndAMissingPackageFailsEachDataCenter() throws Exception {
        Host.boot(DcupgradeJob.class);

        DcupgradeJob.run(new String[]{"ok"});
        assertEquals(UpgradeStatusEnum.SUCCESS, DcupgradeJob.latest().getStat());
        // Two version rows at 2.0.1, one for each data center the run upgraded.
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_versions", "datacenterid",
                new QFilter[]{new QFilter("version", "=", "2.0.1")}).size());

        DcupgradeJob.run(new String[]{"fail"});
        SegmentDetails segment = DcupgradeJob.latest().getSegmentDetails(ProcessCode.DATACNETER_UPDATE);
        assertEquals(SegmentStatusEnum.FAILURE, segment.getStatus());
        assertEquals(SegmentStatusEnum.FAILURE, segment.getDcInfo().get("202").getStatus());
        // A missing package gives one FAILURE log row for each of the two data centers, not a
        // single row for the run.
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_update_log", "id",
                new QFilter[]{new QFilter("state", "=", "FAILURE")}).size());

        // A product whose DM name ends another product's DM name fails alone.
        File dir = new File(Host.warehouse, "acme/dm-pair");
        FileUtils.copyDirectory(new File(Host.warehouse, DcupgradeJob.place("dm-tables")), dir);
        File xml = new File(dir, "kdpkgs.xml");
        // The new product and its dm kdpkg go in front of this marker, so the descriptor gains the
        // crm product, whose app resource "2" points at a package named erp-dm.zip, a name that
        // ends acme-erp-dm.zip.
        String kdpkg = "<kdpkg id=\"1\"";
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, StandardCharsets.UTF_8)
                .replace(kdpkg, "<product name=\"acme_crm\" nameCN=\"ACME CRM\" version=\"1.0.1\" force=\"false\""
                        + " releaseTime=\"20240504\" displayName=\"V1.0.1\"><app name=\"crm\" version=\"1.0.1\""
                        + " appIds=\"acme-app\" resource=\"2\" force=\"false\"/></product>"
                        + "<kdpkg id=\"2\" type=\"dm\" name=\"erp-dm.zip\" sourcePath=\"dm\"/>" + kdpkg),
                StandardCharsets.UTF_8);

        // Removes the earlier version rows of the first product, so the count below comes from
        // this upgrade alone.
        DeleteServiceHelper.delete("mc_datacenter_versions", new QFilter[]{new QFilter("productnumber", "=", "acme_erp")});
        DcupgradeJob.upgrade("acme/dm-pair", "mc.upgrade.datacenter");
        // erp-dm.zip is only copied into the folder further down, so here the crm package is
        // missing. The first product still reaches 2.0.1 on both data centers, while the crm
        // product gets no version row.
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_versions", "datacenterid", new QFilter[]{
                new QFilter("productnumber", "=", "acme_erp"), new QFilter("version", "=", "2.0.1")}).size());
        assertEquals(0, QueryServiceHelper.query("mc_datacenter_versions", "datacenterid", new QFilter[]{
                new QFilter("productnumber", "=", "acme_crm")}).size());

        // A refused DM request does not end the wait for the other DM of its segment.
        FileUtils.copyFile(new File(dir, "dm/acme-erp-dm.zip"), new File(dir, "dm/erp-dm.zip"));
        // Now that erp-dm.zip exists, the cluster refuses the first product's DM instead.
        Host.cluster.refuseDm("acme-erp-dm.zip");
        try {
            DcupgradeJob.upgrade("acme/dm-pair", "mc.upgrade.datacenter");
        } finally {
            // Cleared in finally, so the refusal cannot leak into later upgrades even when this
            // one throws.
            Host.cluster.refuseDm(null);
        }
        // Counts only this upgrade's SUCCESS rows, selected by its update id, so rows from earlier
        // runs cannot satisfy the check.
        assertEquals(2, QueryServiceHelper.query("mc_datacenter_update_log", "id", new QFilter[]{
                new QFilter("excutenumber", "=", DcupgradeJob.latest().getUpdateId()),
                new QFilter("state", "=", "SUCCESS")}).size());
    }

    @Test
    void splitUpgradeOfUnzippedDmsRunsTheMetadataAndPresetDataSegmentsOnTheSameDms() throws Exception {
        Host.boot(DcupgradeJob.class);

        // The "split" scenario must end SUCCESS both as a whole and in the preset data segment
        // that follows the metadata one.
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
        // Exactly one log row of this run mentions "rerun dm", so the failing DM was rerun once
        // before its data center succeeded.
        assertEquals(1, QueryServiceHelper.query("mc_datacenter_update_log", "id", new QFilter[]{
                new QFilter("excutenumber", "=", status.getUpdateId()), new QFilter("log", "like", "%rerun dm%")}).size());
    }
}
