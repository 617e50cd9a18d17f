/*
 * Runnable that polls upgrade-log APIs for a batch of data centers until each one reaches a final
 * status or 120 rounds have passed. Each round calls the before- or after-upgrade log API for
 * every remaining item. Items are removed from the caller's pollingInfo list as they finish, and
 * the names of centers that end with status 0 are added to failedList. The latch is counted down
 * once when the runner stops.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class DCRebuildLogRunner implements Runnable {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DCRebuildLogRunner.class);

    /**
     * Static and rewritten for every item that is polled, so the sleep after a round follows the
     * type of the last item handled: 3 s for "before", 30 s otherwise.
     */
    private static long DEFAULT_WAIT_TIME = 30 * 1000;

    private static final int MAX_RETRY_COUNT = 120;

    private List<JSONObject> pollingInfo;

    private CountDownLatch latch;

    private List<String> failedList;

    private DCRebuildLogRunner() {

    }

    public DCRebuildLogRunner(List<JSONObject> pollingInfo, CountDownLatch latch, List<String> failedList) {

        this.pollingInfo = pollingInfo;
        this.latch = latch;
        this.failedList = failedList;
    }

    @Override
    public void run() {

        int count = 0;
        try {
            // At 30 s per round, 120 rounds allow about an hour before the runner gives up on
            // items that are still unfinished.
            while (!pollingInfo.isEmpty() && count < MAX_RETRY_COUNT) {
                callApi(pollingInfo);
                Thread.sleep(DEFAULT_WAIT_TIME);
                ++count;
            }
        } catch (Exception ex) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        } finally {
            // Runs even after an exception or interruption, so a thread waiting on the latch is
            // always released.
            this.latch.countDown();
        }

    }

    private void callApi(List<JSONObject> pollingInfo) {
        Iterator<JSONObject> iterator = pollingInfo.iterator();
        while (iterator.hasNext()) {
            JSONObject info = iterator.next();
            String tenantAlias = info.getString("tenantAlias");
            String mserviceUrl = info.getString("mserviceUrl");
            String accessToken = info.getString("accessToken");
            String taskId = info.getString("taskid");
            String type = info.getString("type");
            String resp;
            String dcName = info.getString("dcName");
            try{
                if ("before".equals(type)) {
                    DEFAULT_WAIT_TIME = 3000;
                    resp = UpgradeApiUtils.getBeforeDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
                } else {
                    DEFAULT_WAIT_TIME = 30 * 1000;
                    resp = UpgradeApiUtils.getAfterDcUpgradeLog(tenantAlias, mserviceUrl, accessToken, taskId, 0L);
                }
            }
            catch (Exception e){
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                // A failed call keeps the item in the list, so it is polled again in the next
                // round.
                continue;
            }
            LOGGER.info(String.format(ResManager.loadKDString("升级前后轮询返回数据：%s", "DCRebuildLogRunner_0", "bos-mc-upgrade", new Object[0]), resp));
            JSONObject respObj = JSON.parseObject(resp);
            if (respObj.getBoolean("success")) {
                String data = respObj.getString("data");
                int status = parseDataStatus(data);
                // Status 2 keeps the item for another round; any other status removes it, and only
                // status 0 also records the center as failed.
                if (status != 2) {
                    LOGGER.info(String.format(ResManager.loadKDString("升级前后轮询返回值：%s", "DCRebuildLogRunner_1", "bos-mc-upgrade", new Object[0]), data));
                    iterator.remove();
                    if (status == 0) {
                        failedList.add(dcName);
                    }
                }
            } else {
                LOGGER.error(String.format("parse resp error, remove this item -> %s", resp));
                // An unsuccessful response drops the item without adding it to failedList.
                iterator.remove();
            }
        }
    }

    private int parseDataStatus(String data) {
        JSONObject dataObj = JSON.parseObject(data);
        return dataObj.getInteger("status");
    }
}
