/*
 * Finishes a gray release through asynchronous API calls, one per data center. initialize starts
 * the release for every polling param and stores the returned task id on it, which later status
 * polls pass along. releaseGray runs a background runner that polls each data center every 10 s
 * and waits on a shared latch for at most 20 minutes. It then stops the runner, gives any data
 * center without a final answer a timeout response, and resolves the collected result. The runner
 * and caller share the result object, the latch and the runner's volatile cancelled flag.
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

class AsyncReleaseGray extends AsyncGrayInvoker<AsyncGrayInvokeResult> implements ReleaseGrayOperation {

    private static final Logger logger = LoggerBuilder.getLogger(AsyncGrayInvoker.class);
    /**
     * 10,000 ms between polling rounds, so the 1,200,000 ms wait covers at most about 120 rounds.
     */
    public static final int POLLING_INTERVAL = 10 * 1000;

    public AsyncReleaseGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected final void initialize() {
        // The first failing call throws KDException with code 609 and stops the loop; data centers
        // already invoked keep their started tasks, later ones are never invoked.
        for (GrayResultPollingParam param : pollingParams) {
            try {
                String response = GrayApiUtils.asyncReleaseGray(param);
                param.setTaskId(getTaskId(response));
            } catch (Exception e) {
                logger.error("invoke async releaseGray error.", e);
                throw new KDException(
                        new ErrorCode(String.valueOf(609),
                                "invoke async releaseGray error." + e.getMessage()));
            }
        }
    }

    @Override
    protected AsyncGrayInvokeResult doPoll() {
        AsyncGrayInvokeResult result = new AsyncGrayInvokeResult();
        // Waits at most 1,200,000 ms (20 minutes). After a timeout or interrupt, a data center with
        // no final response yet gets a timeout response, which fails it.
        CountDownLatch latch = new CountDownLatch(1);
        // The runner copies pollingParams, so removing finished params does not change the
        // caller's list used below.
        AsyncReleaseGrayRunner runner = new AsyncReleaseGrayRunner(pollingParams, result, latch);
        ThreadPools.executeOnceIncludeRequestContext("asyncReleaseGrayRunner", runner);
        try {
            latch.await(1200000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("async release gray polling error", e);
        }
        // Tells a still-running runner to leave its outer loop at the next check; the inner loop
        // finishes its current round first.
        runner.cancelled = true;
        // putIfAbsent keeps real responses and fills only data centers that never got one.
        pollingParams.forEach(p -> result.getResponses().putIfAbsent(p.getDcId(), "release gray polling timeout"));
        return result;
    }

    @Override
    public GrayInvokeResult releaseGray() {
        // Polling gathers the per-data-center responses; resolve is then applied to them before
        // they are returned.
        AsyncGrayInvokeResult asyncGrayInvokeResult = doPoll();
        asyncGrayInvokeResult.resolve();
        return asyncGrayInvokeResult;
    }

    private static class AsyncReleaseGrayRunner implements Runnable {

        private GrayInvokeResult result;
        private CountDownLatch latch;
        private List<GrayResultPollingParam> params;
        private int taskSize;
        /**
         * volatile so the caller thread's write is seen by the polling thread.
         */
        private volatile boolean cancelled;

        private AsyncReleaseGrayRunner(List<GrayResultPollingParam> params,
                                       GrayInvokeResult result, CountDownLatch latch) {
            // Private copy so it.remove only shrinks the runner's own work list.
            this.params = new LinkedList<>(params);
            this.result = result;
            this.latch = latch;
            this.taskSize = params.size();
        }

        @Override
        public void run() {
            int responseCounter = 0;
            // Ends once every param has a final response, or when cancelled or interrupted.
            // taskSize is fixed at construction.
            // With no params the loop never runs and the latch is released at once.
            while (responseCounter < taskSize && !cancelled) {
                Iterator<GrayResultPollingParam> it = this.params.iterator();
                while (it.hasNext()) {
                    GrayResultPollingParam param = it.next();

                    try {
                        String response = GrayApiUtils.getGrayStatus(param);
                        try {
                            JSONObject object = JSONObject.parseObject(response);
                            // A false success flag is a final answer; a missing flag would throw
                            // on unboxing and be caught below, also as a final answer.
                            if (!object.getBoolean("success")) {
                                logger.error("release gray not success, response is {}", response);
                                result.addResponse(param.getDcId(), response);
                                it.remove();
                                responseCounter++;
                                continue;
                            }
                            JSONObject data = object.getJSONObject("data");
                            Integer status = data.getInteger("status");
                            AsyncGrayInvoker.GrayStatus grayStatus = AsyncGrayInvoker.GrayStatus.getGrayStatus(status);
                            // An executing task keeps its param for the next round and adds no
                            // response.
                            if (grayStatus == AsyncGrayInvoker.GrayStatus.EXECUTING) {
                                continue;
                            }
                            // Any status other than EXECUTING counts as final and is recorded.
                            result.addResponse(param.getDcId(), response);
                            it.remove();
                            responseCounter++;
                        } catch (Exception e) {
                            logger.error("parse release gray response error! response:{}", response, e);
                            result.addResponse(param.getDcId(), response);
                            it.remove();
                            responseCounter++;
                        }
                    } catch (Exception e) {
                        logger.error("get release gray response error!", e);
                        result.addResponse(param.getDcId(), "get release gray response error, " + e.getMessage());
                        it.remove();
                        responseCounter++;
                    }
                }
                // The sleep also follows the round in which the last response arrives, so the
                // latch is released about 10 s after the final answer.
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch (Exception e) {
                    logger.error("polling release gray error", e);
                    // Restores the interrupt flag and leaves the loop, releasing the latch early;
                    // unanswered data centers then get the caller's timeout response.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            this.latch.countDown();
        }
    }
}
