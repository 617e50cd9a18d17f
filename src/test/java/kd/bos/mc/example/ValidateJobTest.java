/*
 * Runs ValidateJob tasks in four modes and reads their record and detail rows straight from the
 * base database, checking the task status and, for warnings and failures, the offending check's
 * state and code.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.validate.service.ValidateDispatcher;
import org.junit.jupiter.api.Test;

class ValidateJobTest {

    @Test
    void checksPassStopResetWarnAndFail() throws Exception {
        Host.boot(ValidateJob.class);
        long pass = ValidateJob.check("pass");
        assertEquals("A", state(pass, null));
        // The completed-check count comes back as the string "20".
        assertEquals("20", ValidateDispatcher.queryCompleteValidateJobs(pass).get("count"));

        long stopped = ValidateJob.check("stop");
        assertEquals("A", state(stopped, null));

        long warned = ValidateJob.check("warning");
        assertEquals("E", state(warned, null));
        // The warning task ends E, with check upgrade_app_records at E and code MC-007-app.
        assertEquals("E MC-007-app", state(warned, "upgrade_app_records"));

        long failed = ValidateJob.check("fail");
        assertEquals("B", state(failed, null));
        // The failed task ends B, with check machine_appstore at B and code MC-004-004.
        assertEquals("B MC-004-004", state(failed, "machine_appstore"));
        String table = ValidateDispatcher.queryCompleteValidateJobs(failed).get("result");
        // The result table renders the failed state with FAILED_FORMAT in the cell just before the
        // app store machine's name.
        assertTrue(table.contains(ValidateDispatcher.FAILED_FORMAT + "</td><td>机器：应用仓库机器"));
    }

    /** The task's status, or one check's state and error code. */
    private static String state(long taskId, String type) {
        // A null type reads the task's fstatus; otherwise state and description are joined by a
        // space, for example "B MC-004-004", and no matching row gives null.
        String sql = type == null ? "select fstatus from t_mc_validate_record where fid = ?"
                : "select concat(fstate, ' ', fdescription) from t_mc_validate_detail where fid = ? and ftypenumber = ?";
        return DB.query(DBRoute.base, sql, type == null ? new Object[]{taskId} : new Object[]{taskId, type},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
