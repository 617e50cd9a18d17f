/*
 * Boots the host around ConfigJob, runs it with no arguments, then checks the configuration
 * tables: how many upgrade config records and config entries exist, where keys were placed in the
 * tree, and which values were stored.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.jupiter.api.Test;

class ConfigJobTest {

    @Test
    void updatesCreateItemsUnderTheirPathOnceAndSkipKeysSetAtTheRoot() throws Exception {
        Host.boot(ConfigJob.class);
        ConfigJob.run(new String[0]);

        assertEquals(2, QueryServiceHelper.query("mc_upgrade_config_record", "id", null).size());
        assertEquals(7, QueryServiceHelper.query("common_conf_entity", "id", null).size());
        assertEquals("acme/upgrade/report", path("acme.report.interval"));
        assertEquals("acme/upgrade", path("acme.upgrade.token"));
        // The token value is expected with its {base64} prefix, so the stored form is the encoded
        // text, not the plain one.
        assertEquals("{base64}ZGVtby10b2tlbg==", row("number", "acme.upgrade.token").getString("value"));
        assertEquals("cn", row("number", "acme.region").getString("value"));
    }

    private static String path(String key) {
        String path = "";
        // Walks from the key's parent up to the "root_id" marker, putting each ancestor's number
        // in front. Parents report, upgrade and acme give "acme/upgrade/report", and the key's own
        // row is not part of the path.
        for (String p = row("number", key).getString("parent"); !"root_id".equals(p); ) {
            DynamicObject node = row("id", Long.parseLong(p));
            path = node.getString("number") + (path.isEmpty() ? "" : "/" + path);
            p = node.getString("parent");
        }
        return path;
    }

    private static DynamicObject row(String field, Object value) {
        return QueryServiceHelper.queryOne("common_conf_entity", "id,number,parent,value",
                new QFilter[]{new QFilter(field, "=", value)});
    }
}
