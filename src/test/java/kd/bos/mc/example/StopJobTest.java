/*
 * Runs StopJob, then checks the stopped upgrade's status row and its data-migration log rows, and
 * opens the upgrade's progress form to try stopping it again.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

class StopJobTest {

    @Test
    void stopTerminatesARunningUpgradeAndIsRefusedOnceItEnded() throws Exception {
        Host.boot(StopJob.class);
        StopJob.run(new String[0]);

        // queryOne without a filter reads a status row left by StopJob, and its id selects the log
        // rows to check.
        DynamicObject row = QueryServiceHelper.queryOne("mc_upgrade_status", "id,result", null);
        assertEquals("-4", row.getString("result").trim());
        for (DynamicObject dm : QueryServiceHelper.query("mc_datacenter_update_log", "state",
                new QFilter[]{new QFilter("excutenumber", "=", row.getLong("id"))})) {
            assertEquals("TERMINATED", dm.getString("state"));
        }
        // The progress form opens as a child page of an mc_cluster view, and the first child page
        // is the detail whose stop button is clicked.
        FormView host = FormView.open("mc_cluster");
        UpgradeUtil.showUpgradeProgress(host, row.getLong("id"));
        FormView detail = FormView.get(host.getChildPageIds().get(0));
        detail.fireItemClick("toolbarap", "stop");
        // Stopping an upgrade that already ended only shows a tip, which is the last item shown.
        assertEquals("tip", detail.shown.get(detail.shown.size() - 1).kind);
    }
}
