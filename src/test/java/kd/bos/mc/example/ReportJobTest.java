/*
 * Runs ReportJob and inspects the requests the report server captured, each parsed as a JSON array
 * of patch_init entries whose data-center ids are checked per request.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import org.junit.jupiter.api.Test;

class ReportJobTest {

    @Test
    void eachUpgradePostsTheFirstReportOfDataCentersNotYetReported() throws Exception {
        Host.boot(ReportJob.class);
        ReportJob.run(new String[0]);

        List<String> received = Host.reports.getReceived();
        // Two posts: the first reports 201 and 202, the second only 203.
        assertEquals(2, received.size());
        assertEquals("[201, 202]", dcs(received.get(0)).toString());
        assertEquals("[203]", dcs(received.get(1)).toString());
    }

    private static List<Object> dcs(String request) {
        // Skips to after the first space found from index 5; for a line like "POST /x [..]" the
        // space at index 4 is passed over and "[..]" remains.
        JSONArray entries = JSON.parseArray(request.substring(request.indexOf(' ', 5) + 1));
        List<Object> dcs = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            assertEquals("patch_init", entries.getJSONObject(i).getString("event_name"));
            dcs.add(entries.getJSONObject(i).get("dc_id"));
        }
        return dcs;
    }
}
