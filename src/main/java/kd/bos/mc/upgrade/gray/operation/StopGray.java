/*
 * Sends the stop-gray call for one app group to each listed data center in parallel and collects a
 * response per data center id. genTasks only resolves the tenant for each id; each task fetches
 * its own access token inside call. Every Exception from the token fetch or the stop call is
 * caught and its stack trace text stored as the value. A failure therefore becomes an ordinary
 * response, and the collecting loop in stopGray still reads a future for each task.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.gray.GrayApiUtils;
import kd.bos.mc.upgrade.gray.GrayInvokeResult;
import kd.bos.mc.utils.ExecutorFactory;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

class StopGray extends AbstractGrayInvoker<Pair<String, String>> implements StopGrayOperation {

    private static final Logger logger = LoggerBuilder.getLogger(StopGray.class);

    public StopGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected List<? extends Callable<Pair<String, String>>> genTasks() {
        List<StopGrayTask> tasks = new LinkedList<>();
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        // Long.parseLong and the tenant lookup run on the calling thread, so a non-numeric id
        // fails here, before any task is built.
        for (String dcId : dcIds) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(dcId));
            tasks.add(new StopGrayTask(mserviceUrl, tenantAlias, dcId));
        }
        return tasks;
    }

    @Override
    protected ExecutorService getExecutor() {
        return ExecutorFactory.getStopGrayInvokeExecutor(envId, appGroup);
    }

    @Override
    public GrayInvokeResult stopGray() throws Exception {
        GrayInvokeResult grayInvokeResult = new GrayInvokeResult();
        CompletionService<Pair<String, String>> completionService = executeTask();
        // Reads exactly getTaskSize futures in completion order; since call catches every
        // Exception, get yields error text instead of rethrowing it.
        for (int i = 0; i < getTaskSize(); i++) {
            Future<Pair<String, String>> future = completionService.take();
            Pair<String, String> kv = future.get();
            grayInvokeResult.addResponse(kv.getKey(), kv.getValue());
        }
        grayInvokeResult.resolve();
        return grayInvokeResult;
    }

    /**
     * kv and accessToken are fields written by call, so a task instance holds a single result, and
     * calling it again overwrites the same pair.
     */
    class StopGrayTask implements Callable<Pair<String, String>> {

        private String mserviceUrl;
        private String tenantAlias;
        private String accountId;
        private Pair<String, String> kv = new Pair<>();
        private String accessToken;

        public StopGrayTask(String mserviceUrl, String tenantAlias, String accountId) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.accountId = accountId;
            kv.setKey(accountId);
        }

        @Override
        public Pair<String, String> call() {
            try {
                // If no token can be obtained, the error text is returned at once and the stop
                // call is skipped.
                accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            } catch (Exception e) {
                logger.error("StopGrayTask get accessToken error ", e);
                kv.setValue(ExceptionUtils.getExceptionStackTraceMessage(e));
                return kv;
            }
            // The stop call is attempted only once a token has been obtained. Its response or
            // error is then stored in kv.
            try {
                String response = GrayApiUtils.stopGray(mserviceUrl, accessToken, tenantAlias, appGroup);
                kv.setValue(response);
            } catch (Exception e) {
                logger.error("StopGrayTask invoke stopGray error ", e);
                // Stack trace text replaces the response, so resolve receives the failure as this
                // account's value.
                kv.setValue(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
            return kv;
        }
    }
}
