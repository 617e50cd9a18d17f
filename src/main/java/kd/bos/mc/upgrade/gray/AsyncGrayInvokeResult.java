/*
 * Reads the per-data-center JSON responses of an asynchronous gray operation and folds them into
 * the inherited success flag, failed data-center list and error text. Each entry maps a
 * data-center id string to its response body. A response is good only when innerResolve accepts it
 * and data.status maps to SUCCESS. Any other outcome, including a parse error, adds that data
 * center to the failures and appends a message block, and the loop goes on with the remaining
 * entries.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;

import org.slf4j.Logger;

public class AsyncGrayInvokeResult extends GrayInvokeResult {

    private static final Logger logger = LoggerBuilder.getLogger(AsyncGrayInvokeResult.class);

    @Override
    public void resolve() {
        for (Map.Entry<String, String> entry : getResponses().entrySet()) {
            String dcId = entry.getKey();
            String response = entry.getValue();
            try {
                JSONObject object = JSONObject.parseObject(response);
                if (!innerResolve(object)) {
                    throw new RuntimeException(ResManager.loadKDString("调用获取灰度状态接口返回失败", "AsyncGrayInvokeResult_0", "bos-mc-upgrade", new Object[]{}));
                }
                JSONObject data = object.getJSONObject("data");
                // If the data object is missing, data.getInteger throws NullPointerException,
                // which the catch records as a failure for this data center.
                AsyncGrayInvoker.GrayStatus grayStatus = AsyncGrayInvoker.GrayStatus.getGrayStatus(data.getInteger("status"));
                Boolean warn = data.getBoolean("warn");
                // warn is unboxed here, so a missing warn field throws on unboxing and this data
                // center is also recorded as failed.
                if (warn) {
                    logger.warn("gray operation has warn, response is {}", response);
                }
                // A FAILED or ERROR status is handled by the same catch as a parse failure.
                if (AsyncGrayInvoker.GrayStatus.SUCCESS != grayStatus) {
                    throw new RuntimeException(ResManager.loadKDString("当前灰度状态异常", "AsyncGrayInvokeResult_1", "bos-mc-upgrade", new Object[]{}));
                }
            } catch (Exception e) {
                logger.error("parse async gray operation error, response is {}", response, e);
                // This method never sets success back to true, so one failing data center makes
                // the whole result fail.
                success = false;
                failDatacenters.add(dcId);
                // The map key must parse as a long to look up the display name; otherwise this
                // throws out of resolve from inside the catch.
                String dcName = DataCenterService.getDCName(Long.parseLong(entry.getKey()));
                errorBuilder.append(ResManager.loadKDString("数据中心: ", "AsyncGrayInvokeResult_2", "bos-mc-upgrade", new Object[]{}))
                        .append(dcName)
                        .append(ResManager.loadKDString(" 调用灰度结束接口失败。", "AsyncGrayInvokeResult_3", "bos-mc-upgrade", new Object[]{})).append("\n\r")
                        .append(ResManager.loadKDString("异常信息:", "AsyncGrayInvokeResult_4", "bos-mc-upgrade", new Object[]{})).append("\n\r")
                        .append(e.getMessage()).append("\n\r")
                        .append(ResManager.loadKDString("返回信息：", "AsyncGrayInvokeResult_5", "bos-mc-upgrade", new Object[]{})).append("\n\r")
                        .append(entry.getValue()).append("\n\r");
            }
        }
    }
}
