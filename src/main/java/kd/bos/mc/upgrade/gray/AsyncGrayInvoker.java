/*
 * Base for gray operations that start a remote task in each data center and then poll for the
 * outcome. The constructor builds one polling parameter set per data-center id and stores their
 * count as the task size. Only then does it call the subclass hook initialize, so subclasses can
 * rely on pollingParams being filled. Subclasses return their result type R from doPoll. getTaskId
 * pulls the task id out of a start response, and GrayStatus turns polled integer codes into
 * states.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.mc.utils.MserviceApiUtil;

import org.slf4j.Logger;

public abstract class AsyncGrayInvoker<R> {

    private static final Logger logger = LoggerBuilder.getLogger(AsyncGrayInvoker.class);
    protected long envId;
    protected String appGroup;
    protected List<String> dcIds;

    /**
     * Fixed at construction to the number of polling parameter sets, which is one per entry in
     * dcIds, so an empty dcIds list gives 0.
     */
    private int taskSize;
    protected List<GrayResultPollingParam> pollingParams;


    public AsyncGrayInvoker(long envId, String appGroup, List<String> dcIds) {
        this.envId = envId;
        this.appGroup = appGroup;
        this.dcIds = dcIds;
        this.pollingParams = transToPollingParams();
        this.taskSize = pollingParams.size();
        initialize();
    }

    /**
     * 构造polling的必要参数
     */
    private List<GrayResultPollingParam> transToPollingParams(){
        List<GrayResultPollingParam> res = new LinkedList<>();
        // The service URL is looked up once per environment and shared by the parameters of every
        // data center.
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        for (String accountId : dcIds) {
            // Each data-center id must be numeric; a value such as "abc" makes Long.parseLong
            // throw, and the constructor fails before initialize runs.
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            res.add(new GrayResultPollingParam(mserviceUrl, tenantAlias, accountId, accessToken, appGroup));
        }
        return res;
    }

    /**
     * 初始化子类所需的参数
     */
    protected abstract void initialize();

    /**
     * 子类实现此方法，执行具体的灰度操作并轮询结果
     */
    protected abstract R doPoll();


    /**
     * Expects a JSON body with a boolean success and, when it is true, a data.taskid field. Any
     * failure is logged and rethrown as a KDException with error code 609. This covers
     * success=false, a missing field and text that cannot be parsed.
     */
    public String getTaskId(String response) {
        try {
            JSONObject object = JSONObject.parseObject(response);
            boolean success = object.getBoolean("success");
            if (success) {
                JSONObject data = object.getJSONObject("data");
                return data.getString("taskid");
            } else {
                logger.error("response not success, response:{}", response);
                throw new RuntimeException("response not success");
            }
        } catch (Exception e) {
            logger.error("parse async gray operation response error , response is: {}", response, e);
            throw new KDException(new ErrorCode(String.valueOf(609),
                    "parse async gray operation response error," + e.getMessage()), new Object[0]);

        }
    }

    public int getTaskSize() {
        return taskSize;
    }

    public enum GrayStatus {
        FAILED(0),
        SUCCESS(1),
        EXECUTING(2),
        ERROR(-1);

        private int code;

        GrayStatus(int code) {
            this.code = code;
        }

        /**
         * Linear lookup by code. Any unknown value, such as 7, maps to ERROR, and so does -1.
         */
        public static GrayStatus getGrayStatus(int code) {
            for (GrayStatus value : GrayStatus.values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return ERROR;
        }

    }

}
