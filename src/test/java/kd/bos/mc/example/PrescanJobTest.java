/*
 * Drives the prescan form through PrescanJob against real databases. It covers a scan with no data
 * center chosen, a full scan followed by an estimate, and a scan stopped from its notice. The host
 * boots once for the class, so all three tests share it, while each opens its own form view. Scan
 * and estimate results are read back as records whose entry rows carry data center, database type,
 * database and table.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.TaskInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs the databases of example/db-servers.sh. */
class PrescanJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(PrescanJob.class);
    }

    @Test
    void scanWithoutDataCentersIsRefused() {
        FormView view = PrescanJob.open();
        view.fireItemClick("toolbarap", "scan");
        // The first message shown is the tip asking to choose a data center first, and no taskid
        // lands in the page cache, so no task was started.
        assertEquals("请先选择数据中心。", view.shown.get(0).text);
        assertNull(view.getPageCache().get("taskid"));
    }

    @Test
    void scanFindsOnlyBigTablesAndEstimateOnlyTheirStatements() throws Exception {
        FormView view = PrescanJob.open();
        // The scan task is awaited before its record is read, so the record already holds the
        // finished result.
        PrescanJob.await(PrescanJob.scan(view));
        DynamicObject scan = PrescanJob.printScan();
        assertEquals("C", scan.getString("status"));
        // Rows are compared as a set of "dcid dbtype db.table" strings, so their order does not
        // matter; only t_acme_order appears, once per data center.
        assertEquals(Set.of("201 mysql dc_alpha.t_acme_order", "202 postgresql dc_beta.t_acme_order"),
                scan.getDynamicObjectCollection("entryentity").stream().map(row -> row.getLong("dcid") + " "
                        + row.getString("dbtype") + " " + row.getString("db") + "." + row.getString("tablename"))
                        .collect(Collectors.toSet()));
        DynamicObject estimate = PrescanJob.estimate(view);
        assertEquals("C", estimate.getString("status"));
        // Only the first word of sql_tag is compared, giving ALTER and UPDATE on t_acme_order for
        // each of 201 and 202.
        assertEquals(Set.of("201 t_acme_order ALTER", "201 t_acme_order UPDATE", "202 t_acme_order ALTER",
                "202 t_acme_order UPDATE"), estimate.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getLong("dcid") + " " + row.getString("tablename") + " "
                        + row.getString("sql_tag").split(" ")[0]).collect(Collectors.toSet()));
    }

    @Test
    void scanStoppedFromItsNoticeKeepsNoRecord() throws Exception {
        FormView view = PrescanJob.open();
        // The record count is taken before the stop, so an equal count afterwards shows the
        // stopped scan saved nothing.
        int records = PrescanJob.scanRecords();
        String taskId = PrescanJob.stop(view);
        assertEquals(TaskInfo.STOPPED, JobDispatcher.queryTask(taskId).getStatus());
        assertEquals(records, PrescanJob.scanRecords());
    }
}
