/*
 * Stops a gray upgrade through asynchronous API calls, one per data center. initialize starts the
 * stop for every polling param and stores the returned task id on it for later status polls.
 * stopGray runs a background runner that polls every 5 s and waits on a shared latch for at most
 * 20 minutes, then sets the runner's cancelled flag and resolves the result. Unlike the release
 * flow, data centers still executing when the wait ends get no entry in the result.
 */
package kd.bos.mc.upgrade.gray.operation;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.gray.AsyncGrayInvokeResult;
import kd.bos.mc.upgrade.gray.AsyncGrayInvoker;
import kd.bos.mc.upgrade.gray.GrayApiUtils;
import kd.bos.mc.upgrade.gray.GrayInvokeResult;
import kd.bos.mc.upgrade.pojo.GrayResultPollingParam;
import kd.bos.threads.ThreadPools;

import org.slf4j.Logger;

class AsyncStopGray extends AsyncGrayInvoker<AsyncGrayInvokeResult> implements StopGrayOperation {

    private static final Logger logger = LoggerBuilder.getLogger(AsyncStopGray.class);
    /**
     * 5,000 ms between rounds; public and not final, so any code can reassign it and change the
     * interval for later runners.
     */
    public static int POLLING_INTERVAL = 5 * 1000;

    public AsyncStopGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected final void initialize() {
        // The first failing call throws KDException with code 609; data centers after it are not
        // invoked.
        for (GrayResultPollingParam param : pollingParams) {
            try {
                String response = GrayApiUtils.asyncStopGray(param);
                param.setTaskId(getTaskId(response));
            } catch (Exception e) {
                logger.error("invoke async stopGray error.", e);
                throw new KDException(new ErrorCode(String.valueOf(609),
                        "invoke async stopGray error." + e.getMessage()));
            }
        }
    }

    @Override
    protected AsyncGrayInvokeResult doPoll() {
        AsyncGrayInvokeResult result = new AsyncGrayInvokeResult();

        CountDownLatch latch = new CountDownLatch(1);
        // The runner copies pollingParams and fills the same result object this method returns.
        AsyncStopGrayRunner runner = new AsyncStopGrayRunner(pollingParams, result, latch);
        ThreadPools.executeOnceIncludeRequestContext("asyncStopGrayRunner", runner);
        try {
            // Waits at most 1,200,000 ms (20 minutes); an interrupt is only logged and the method
            // still returns.
            latch.await(1200000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("async stop gray polling error", e);
        }
        // Stops the runner; no placeholder is added, so unanswered data centers are simply missing
        // from the result.
        runner.cancelled = true;

        return result;
    }

    @Override
    public GrayInvokeResult stopGray() throws Exception {
        AsyncGrayInvokeResult asyncGrayInvokeResult = doPoll();
        asyncGrayInvokeResult.resolve();
        return asyncGrayInvokeResult;
    }

    private static class AsyncStopGrayRunner implements Runnable {

        private List<GrayResultPollingParam> params;

        private AsyncGrayInvokeResult result;

        private CountDownLatch latch;
        private int taskSize;
        private volatile boolean cancelled;

        private AsyncStopGrayRunner(List<GrayResultPollingParam> pollingParams,
                                    AsyncGrayInvokeResult result, CountDownLatch latch) {
            this.params = new LinkedList<>(pollingParams);
            this.result = result;
            this.latch = latch;
            this.taskSize = params.size();
        }

        @Override
        public void run() {
            int responseCounter = 0;
            // Ends once every param has a final response or the caller stops waiting. With no
            // params the latch is released immediately.
            while (responseCounter < taskSize && !cancelled) {
                Iterator<GrayResultPollingParam> it = this.params.iterator();
                // Checking cancelled here too lets the runner stop partway through a round, not
                // only between rounds.
                while (!cancelled && it.hasNext()) {
                    GrayResultPollingParam param = it.next();
                    try {
                        String response = GrayApiUtils.getGrayStatus(param);
                        try {
                            JSONObject object = JSONObject.parseObject(response);
                            // A false success flag is final and recorded as is; a missing flag
                            // throws on unboxing and is handled by the catch below.
                            if (!object.getBoolean("success")) {
                                logger.error("stop gray not success, response is {}", response);
                                this.result.addResponse(param.getDcId(), response);
                                it.remove();
                                responseCounter++;
                                continue;
                            }
                            JSONObject data = object.getJSONObject("data");
                            Integer status = data.getInteger("status");
                            AsyncGrayInvoker.GrayStatus grayStatus = AsyncGrayInvoker.GrayStatus.getGrayStatus(status);
                            // Still executing: the param stays in the list for the next round.
                            if (grayStatus == AsyncGrayInvoker.GrayStatus.EXECUTING) {
                                continue;
                            }
                            this.result.addResponse(param.getDcId(), response);
                            it.remove();
                            responseCounter++;
                        } catch (Exception e) {
                            this.result.addResponse(param.getDcId(), response);
                            it.remove();
                            responseCounter++;
                            logger.error("parse stop gray response error! response:{}", response, e);
                        }
                    } catch (Exception e) {
                        logger.error("get stop gray response error!", e);
                        this.result.addResponse(param.getDcId(), "get stop gray response error, " + e.getMessage());
                        it.remove();
                        responseCounter++;
                    }
                }
                // An interrupted sleep is only logged; the loop goes on until every param is
                // answered or cancelled is set.
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch (Exception e) {
                    logger.error("polling release gray error", e);
                }
            }
            // Released on every normal exit, including the immediate exit when there are no
            // params.
            latch.countDown();
        }
    }

}
