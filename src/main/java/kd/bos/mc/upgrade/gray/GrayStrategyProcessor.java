/*
 * Maintains per-environment gray user strategies and publishes them as one JSON value through the
 * deploy sender. Each add and remove method runs in a new transaction that writes gray user rows
 * through GrayUserService. Several of them also call a remote service per account to delete gray
 * app entries. Failures are logged and the transaction is marked for rollback, but nothing is
 * rethrown. doDeploy reloads all rows into the shared nested map, serializes it, and stores it
 * under the sender's common property path plus upgrade.graystrategy.
 */
package kd.bos.mc.upgrade.gray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.AbstractMcDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 灰度升级用户策略下发处理类
 */
public class GrayStrategyProcessor extends AbstractMcDeployer {

    private final static Logger logger = LoggerBuilder.getLogger(GrayStrategyProcessor.class);

    public static final String ALL_APP_PROD_NAME = "COSMIC";

    public final static String ALL_USER_SIGN = "*";

    public final static String ALL_APP_SIGN = "*";

    public static final String KEY_GRAY_STRATEGY = "upgrade.graystrategy";

    /**
     * Nested map of key to account id to user ids, where the key comes from getGroupAppIdsKey. It
     * is cleared and rebuilt on every load, so it reflects only the latest getGrayStrategy call.
     */
    private Map<String, Map<String, List<String>>> grayStrategy = new HashMap<>();

    private long envId;

    private GrayUserService grayUserService;

    private McDeploySender sender;

    public GrayStrategyProcessor(long envId) {
        this(new McDeploySender(envId));
    }

    /**
     * envId is taken from the sender, so the user service, the cluster config lookups and the
     * published data all refer to the same environment.
     */
    public GrayStrategyProcessor(McDeploySender sender) {
        this.sender = sender;
        this.envId = sender.getEnvId();
        grayUserService = new GrayUserService(envId);
    }

    private void loadStrategyFromDB() {
        DynamicObjectCollection collection = grayUserService.queryAll();
        grayStrategy.clear();
        // When the cluster option mc.gray.strategy.exclude.admin equals true (ignoring case), rows
        // whose user id is 1 are left out; any other value, or a missing one, keeps them.
        boolean excludeAdmin = "true".equalsIgnoreCase(EnvironmentService.getClusterAdvanceCfg(envId, "mc.gray.strategy.exclude.admin"));
        for (DynamicObject object : collection) {
            String appGroup = object.getString("appgroup");
            String appIds = object.getString("appids");
            String user = object.getString("userid");
            if (excludeAdmin && "1".equals(user)) {
                continue;
            }
            // Account ids become strings of the long value, and users are appended in query order
            // without de-duplication. For example, rows (g1, b,a, account 10, u5) and (g1, a,b,
            // account 10, u6) both land under a:g1,b:g1 -> 10 -> [u5, u6].
            String accountId = String.valueOf(object.getLong("accountid"));
            String groupAppIdsKey = getGroupAppIdsKey(appGroup, appIds);
            grayStrategy.putIfAbsent(groupAppIdsKey, new HashMap<>());
            Map<String, List<String>> appsStrategy = grayStrategy.get(groupAppIdsKey);
            appsStrategy.putIfAbsent(accountId, new ArrayList<>());
            List<String> users = appsStrategy.get(accountId);
            users.add(user);
        }
    }

    public void removeStrategy(GrayOperationParam param) {
        removeStrategy(param.getDcIds(), param.getAppIds(), param.getAppGroup());
    }

    public void removeStrategy(List<String> dcIds, String appIds, String appGroup) {
        // The database delete and the remote cleanup share a requires-new transaction. An
        // exception is logged and marks the transaction for rollback, but the method still returns
        // normally, so callers cannot tell success from failure.
        try (TXHandle handle = TX.requiresNew()) {
            try {
                grayUserService.delete(dcIds, appIds, appGroup);
                removeCosmicGrayStrategy(dcIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("removeStrategy error", e);
                handle.markRollback();
            }
        }
    }

    public void removeAllAppStrategy(List<String> dcIds, String appGroup) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                grayUserService.delete(dcIds, appGroup);
                // The remote delete receives the all-app sign * in place of an app id list.
                removeCosmicGrayStrategy(dcIds, ALL_APP_SIGN, appGroup);
            } catch (Exception e) {
                logger.error("removeAllAppStrategy error", e);
                handle.markRollback();
            }
        }
    }

    public void removeAllUserStrategy(List<String> dcIds, String appIds, String appGroup) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // All-user sign rows for the app ids are deleted first, then the account-scoped
                // rows, and only after that are the remote entries removed.
                grayUserService.deleteAllUserSignByAppIds(appIds);
                grayUserService.delete(dcIds, appIds, appGroup);
                removeCosmicGrayStrategy(dcIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("removeAllAppStrategy error", e);
                handle.markRollback();
            }
        }
    }

    public void addStrategy(String accountId, String prodNum, String appIds, String appGroup, List<String> users) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                // Existing rows for this account, app ids and group are deleted before the insert,
                // so a repeated call replaces the user list instead of extending it. A non-numeric
                // accountId throws NumberFormatException, which is caught and marks the delete for
                // rollback.
                grayUserService.delete(accountId, appIds, appGroup);
                grayUserService.insert(Long.parseLong(accountId), prodNum, appIds, appGroup, users);
            } catch (Exception e) {
                logger.error("addStrategy error", e);
                handle.markRollback();
            }
        }
    }

    public void addAllUserStrategy(List<String> accountIds, String prodNum, String appIds, String appGroup) {
        try (TXHandle handle = TX.requiresNew()) {
            try {
                grayUserService.delete(accountIds, appIds, appGroup);
                // Each account gets a row list holding only the all-user sign. The same account
                // ids are then passed to the remote delete as data-center ids.
                grayUserService.insertBatch(accountIds, prodNum, appIds, appGroup, createAllUserList());
                removeCosmicGrayStrategy(accountIds, appIds, appGroup);
            } catch (Exception e) {
                logger.error("addAllUserStrategy error", e);
                handle.markRollback();
            }
        }
    }

    private List<String> createAllUserList() {
        List<String> allUser = new ArrayList<>(2);
        allUser.add(ALL_USER_SIGN);
        return allUser;
    }

    public String getGrayStrategy() {
        loadStrategyFromDB();
        return JSON.toJSONString(grayStrategy);
    }

    /**
     * 将应用id和对应的appGroup以:组合成key
     */
    public String getGroupAppIdsKey(String appGroup, String appIds) {
        // Sorting the split ids makes the key independent of input order, e.g. appGroup g1 with
        // appIds b,a gives a:g1,b:g1.
        return Arrays.stream(appIds.split(",")).sorted().map(s -> s + ":" + appGroup).collect(Collectors.joining(","));
    }

    @Override
    public Set<String> initCustomKeys() {
        // Returns no custom keys; doDeploy writes its one key directly through the sender.
        return Collections.emptySet();
    }

    @Override
    public void doDeploy() {
        try {
            // The local grayStrategy string shadows the field and holds the JSON produced by a
            // fresh database load; errors are only logged.
            String key = sender.getCommonPropPath() + KEY_GRAY_STRATEGY;
            String grayStrategy = getGrayStrategy();
            sender.setData(key, grayStrategy);
        } catch (Exception e) {
            logger.error("deployGrayStrategy error", e);
        }
    }

    @Override
    public String doReport() {
        // 不需要实现
        return StringUtils.getEmpty();
    }

    private void removeCosmicGrayStrategy(List<String> dcIds, String appIds, String appGroup) {
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        // The try is inside the loop, so a failing account does not skip the accounts after it.
        for (String accountId :  dcIds) {
            try {
                // Each account id is parsed as a long to look up its tenant, and a token is
                // fetched for that tenant and account. The remote gray app delete's reply is then
                // checked by resolveResponse.
                String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
                String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
                resolveResponse(GrayApiUtils.deleteGrayApp(mserviceUrl, accessToken, tenantAlias, appIds, appGroup));
            } catch (Exception e) {
                logger.error("modifyCosmicGrayStrategy error ", e);
            }
        }
    }

    private void resolveResponse(String resp) {
        try {
            // A response counts as failed when success is false. An unparseable body or a missing
            // success field throws inside the try and is logged the same way, so nothing
            // propagates to the caller.
            JSONObject obj = JSONObject.parseObject(resp);
            Boolean success = obj.getBoolean("success");
            if (!success) {
                logger.error("deleteGrayApp response error : {}", resp);
            }
        } catch (Exception e) {
            logger.error("deleteGrayApp response error : {}", resp);
        }
    }
}
