/*
 * Runs HistoryJob, then checks the upgrade status rows and the data-migration log rows of the
 * newest run.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

class HistoryJobTest {

    @Test
    void failedUpgradeRestartedFromTheHistoryRunsItsFailedDmOnly() throws Exception {
        Host.boot(HistoryJob.class);
        HistoryJob.run(new String[0]);

        // Rows come newest first by createtime: three upgrades, the latest with result 1 and the
        // one before it with result 0, both trimmed before comparing.
        DynamicObjectCollection upgrades = QueryServiceHelper.query("mc_upgrade_status", "id,result", null,
                "createtime desc", 0);
        assertEquals(3, upgrades.size());
        assertEquals("1", upgrades.get(0).getString("result").trim());
        assertEquals("0", upgrades.get(1).getString("result").trim());
        // The log rows whose excutenumber is the newest upgrade's id are exactly two, each SUCCESS
        // and each for acme-erp-dm-2.zip, so no other script ran again.
        DynamicObjectCollection dms = QueryServiceHelper.query("mc_datacenter_update_log", "scriptname,state",
                new QFilter[]{new QFilter("excutenumber", "=", upgrades.get(0).getLong("id"))});
        assertEquals(2, dms.size());
        for (DynamicObject dm : dms) {
            assertEquals("SUCCESS", dm.getString("state"));
            assertEquals(true, dm.getString("scriptname").endsWith("acme-erp-dm-2.zip"));
        }
    }
}
