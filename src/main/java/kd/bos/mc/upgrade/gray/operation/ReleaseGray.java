/*
 * Sends the release-gray call for one app group to each listed data center in parallel and
 * collects each response keyed by data center id. genTasks resolves the service URL once, then for
 * each id looks up the tenant and fetches an access token up front, building one task per id. The
 * inherited executeTask runs these tasks on the executor from getExecutor, and releaseGray takes
 * one finished future per task. A failing task logs and rethrows, so its error surfaces from
 * future.get and ends collection before resolve.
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

import org.slf4j.Logger;

class ReleaseGray extends AbstractGrayInvoker<Pair<String, String>> implements ReleaseGrayOperation {

    private static final Logger log = LoggerBuilder.getLogger(ReleaseGray.class);

    public ReleaseGray(long envId, String appGroup, List<String> dcIds) {
        super(envId, appGroup, dcIds);
    }

    @Override
    protected List<? extends Callable<Pair<String, String>>> genTasks() {
        // Tokens are fetched here on the calling thread, so a token failure, or a non-numeric id
        // making Long.parseLong throw, aborts before any task exists.
        List<ReleaseGrayTask> res = new LinkedList<>();
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        for (String accountId : dcIds) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            res.add(new ReleaseGrayTask(mserviceUrl, tenantAlias, accountId, accessToken));
        }
        return res;
    }

    @Override
    protected ExecutorService getExecutor() {
        return ExecutorFactory.getReleaseGrayInvokeExecutor(envId, appGroup);
    }

    @Override
    public GrayInvokeResult releaseGray() throws Exception {
        GrayInvokeResult result = new GrayInvokeResult();
        CompletionService<Pair<String, String>> completionService = executeTask();
        // take blocks until the next task finishes, so responses arrive in completion order rather
        // than dcIds order; get wraps a task's exception in ExecutionException and ends the loop.
        for (int i = 0; i < getTaskSize(); i++) {
            Future<Pair<String, String>> take = completionService.take();
            Pair<String, String> kv = take.get();
            result.addResponse(kv.getKey(), kv.getValue());
        }
        // resolve runs only after every task's response has been added.
        result.resolve();
        return result;
    }


    /**
     * A non-static inner class, so call and toString read appGroup from the enclosing instance.
     */
    private class ReleaseGrayTask implements Callable<Pair<String, String>> {

        private String mserviceUrl;
        private String tenantAlias;
        private String accountId;
        private String accessToken;

        private ReleaseGrayTask(String mserviceUrl, String tenantAlias, String accountId, String accessToken) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.accountId = accountId;
            this.accessToken = accessToken;
        }

        @Override
        public Pair<String, String> call() throws Exception {
            Pair<String, String> kv = new Pair<>();
            kv.setKey(this.accountId);
            try {
                // On success the value is the string returned by GrayApiUtils.releaseGray for this
                // account.
                kv.setValue(GrayApiUtils.releaseGray(mserviceUrl, accessToken, tenantAlias, appGroup));
                return kv;
            } catch (Exception e) {
                log.error("releaseGrayTask call error, {}", this.toString(), e);
                throw e;
            }

        }

        @Override
        public String toString() {
            // the access token is masked because this text ends up in error logs
            return "ReleaseGrayTask{" +
                    "mserviceUrl='" + mserviceUrl + '\'' +
                    ", tenantAlias='" + tenantAlias + '\'' +
                    ", accountId='" + accountId + '\'' +
                    ", accessToken='" + "******" + '\'' +
                    ", appGroup='" + appGroup + '\'' +
                    '}';
        }
    }
}
