/*
 * Saves a new mc_upgrade_status object through UpdateService and reads it back through
 * getStatusLog and getEnvId.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.jupiter.api.Test;

class UpdateServiceTest {

    @Test
    void readsTheStatusRecordTheOrmSaved() {
        DynamicObject status = BusinessDataServiceHelper.newDynamicObject("mc_upgrade_status");
        status.set("id", 4711L);
        status.set("envid", 42L);
        status.set("statuslog", "{\"stat\":\"RUNNING\",\"process\":10}");
        // The record carries id 4711 and envid 42, while its statuslog JSON holds only stat and
        // process.
        UpdateService.saveUpgradeStatus(status);

        JSONObject log = UpdateService.getStatusLog(4711L);
        assertEquals("RUNNING", log.getString("stat"));
        // envId is absent from the stored JSON yet comes back as 42, so getStatusLog adds the
        // row's envid to the log.
        assertEquals(42L, log.getLongValue("envId"));
        assertEquals(42L, UpdateService.getEnvId(4711L));
        // An id without a saved row gives null.
        assertNull(UpdateService.getStatusLog(4712L));
    }
}
