/*
 * Collects the raw per-datacenter responses of a gray operation call and judges them. Callers add
 * responses keyed by datacenter id, call resolve, then read isSuccess, getFailDatacenters and
 * getErrorMessage. resolve parses each response as JSON and passes it to innerResolve, a protected
 * hook that subclasses can replace. Any failure marks that datacenter as failed, appends a
 * localized block to the shared error text and clears the overall success flag.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;

import org.slf4j.Logger;

/**
 * 灰度请求结果对象
 */
public class GrayInvokeResult {
    private static final Logger logger = LoggerBuilder.getLogger(GrayInvokeResult.class);

    /**
     * Separator written between the parts of each error block in the error text.
     */
    public static final String LINE_SEPARATOR = "\n\r";
    /**
     * Starts true and is only ever set false by resolve, so a result with no responses counts as
     * successful.
     */
    protected boolean success = true;
    /**
     * Keyed by datacenter id; a second response for the same id replaces the first.
     */
    protected Map<String, String> responses = new HashMap<>();
    protected List<String> failDatacenters = new LinkedList<>();
    protected StringBuilder errorBuilder = new StringBuilder();

    public void addResponse(String datacenterId, String response) {
        responses.put(datacenterId, response);
    }

    public Map<String, String> getResponses() {
        return responses;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getFailDatacenters() {
        return failDatacenters;
    }

    public void resolve() {
        for (Map.Entry<String, String> entry : responses.entrySet()) {
            try {
                JSONObject obj = JSONObject.parseObject(entry.getValue());
                if (!innerResolve(obj)) {
                    // A rejected response is turned into an exception, so parse errors and
                    // unsuccessful results share the single failure path below.
                    throw new RuntimeException("response not success");
                }
            } catch (Exception e) {
                logger.error("resolve error, response:{}, error message:{}", entry.getValue(),
                        e.getMessage());
                failDatacenters.add(entry.getKey());
                // The key is parsed as a long to look up the datacenter name, so keys have to be
                // numeric ids; a non-numeric key throws from inside this catch and stops resolve.
                String dcName = DataCenterService.getDCName(Long.parseLong(entry.getKey()));
                errorBuilder.append(ResManager.loadKDString("数据中心: ", "GrayInvokeResult_0",
                        "bos-mc-upgrade")).append(dcName).append(
                        ResManager.loadKDString(" 调用灰度结束接口失败。", "GrayInvokeResult_1",
                                "bos-mc-upgrade")).append(LINE_SEPARATOR)
                        .append(ResManager.loadKDString("异常信息:",
                                "GrayInvokeResult_2", "bos-mc-upgrade")).append(LINE_SEPARATOR).append(e.getMessage())
                        .append(LINE_SEPARATOR).append(ResManager.loadKDString("返回信息：",
                                "GrayInvokeResult_3", "bos-mc-upgrade"))
                        .append(LINE_SEPARATOR).append(entry.getValue()).append(LINE_SEPARATOR);
                success = false;
            }
        }
    }

    public String getErrorMessage() {
        return errorBuilder.toString();
    }

    /**
     * When success is false, a result of 5, as the string "5" or the integer 5, still counts as
     * success, while any other or missing result fails. A missing success or data field throws and
     * is caught as a failure.
     */
    protected boolean innerResolve(JSONObject response) {
        boolean success = true;
        try {
            // Only a response whose success is false is inspected further. For example,
            // {success:false, data:{result:"5"}} keeps success true, while result "4" fails.
            if (!response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                Object result = data.get("result");
                if (result instanceof String) {
                    if (!result.equals("5")) {
                        success = false;
                    }
                } else if (result instanceof Integer) {
                    if (!result.equals(5)) {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
        } catch (Exception e) {
            logger.error("inner resolve error.", e);
            success = false;
        }
        return success;
    }
}
