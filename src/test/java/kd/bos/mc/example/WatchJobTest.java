/*
 * Starts a dm-tables upgrade through WatchJob and reads its progress forms twice: first while it
 * runs, then after it ends and the detail is refreshed.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import org.junit.jupiter.api.Test;

class WatchJobTest {

    @Test
    void progressFormShowsARunningThenAFinishedUpgradePerDataCenter() throws Exception {
        Host.boot(WatchJob.class);
        Host.cluster.setRunningPolls(2);
        JSONObject status = WatchJob.upgrade("dm-tables");
        long updateId = status.getLongValue("updateId");
        // Waits for RUNNING before opening the form, so the first checks see a live upgrade.
        WatchJob.waitFor(updateId, "RUNNING");
        FormView detail = WatchJob.showProgress(status);
        assertEquals("RUNNING", detail.getModel().getValue("stat"));
        // The step view is the detail's first child page: its time label starts with "elapsed",
        // and it lists two data centers, the first still executing.
        FormView step = FormView.get(detail.getChildPageIds().get(0));
        assertTrue(((Label) step.getControl("lbl_total_time")).getText().startsWith("已耗时"));
        JSONArray dcs = (JSONArray) step.getModel().getValue("datacenters");
        assertEquals(2, dcs.size());
        assertEquals("执行中", dcs.getJSONObject(0).getString("status"));

        WatchJob.waitEnd(updateId);
        // Refresh after the end reloads the status: SUCCESS, 100% progress, the second center
        // marked success, and more than two log entries.
        detail.fireItemClick("toolbarap", "refresh");
        assertEquals("SUCCESS", detail.getModel().getValue("stat"));
        assertEquals("100%", ((Label) step.getControl("lbl_progress")).getText());
        assertEquals("成功", ((JSONArray) step.getModel().getValue("datacenters")).getJSONObject(1).getString("status"));
        assertTrue(((JSONArray) step.getModel().getValue("log")).size() > 2);
    }
}
