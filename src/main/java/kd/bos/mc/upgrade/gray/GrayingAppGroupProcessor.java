/*
 * Publishes which app groups and accounts are in gray upgrade as two common properties through
 * McDeploySender. doDeploy loads the merged active and user-gray records from GrayVersionService
 * into grayingData, then builds an app-group-to-app-ids string and an account-to-app-groups string
 * from them. When an all-app gray record was active at construction, both strings come from the
 * first loaded record and the app list is replaced by "*". Errors are logged and not rethrown, and
 * the report is always an empty string.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.AbstractMcDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class GrayingAppGroupProcessor extends AbstractMcDeployer {

    private static final Logger logger = LoggerBuilder.getLogger(GrayingAppGroupProcessor.class);

    public static final String KEY_GRAYING_APP_GROUP = "grayingAppGroup";

    public static final String KEY_GRAYING_GROUP_WITH_ACCOUNT = "grayingGroupWithAccount";

    /**
     * Stands for every app of the group in the all-app gray case.
     */
    public static final String SIGN_ALL_APP = "*";

    private long envId;

    private McDeploySender sender;

    private GrayVersionService grayVersionService;

    /**
     * 正在灰升级中的应用数据
     */
    private DynamicObject[] grayingData;

    /**
     * Fixed when the processor is built; doDeploy reloads grayingData but does not re-read this
     * flag.
     */
    private boolean isAllAppGray;

    public GrayingAppGroupProcessor(McDeploySender sender) {
        this.sender = sender;
        this.envId = sender.getEnvId();
        this.grayVersionService = new GrayVersionService(envId);
        this.isAllAppGray = GrayVersionService.existsAllAppGrayAppGroup(envId);
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.emptySet();
    }

    @Override
    public void doDeploy() {
        try {
            // Must run before the two compose calls, which read grayingData; called before any
            // doDeploy, they return empty strings.
            this.grayingData = this.grayVersionService.loadRealGrayingData();
            this.sender.setCommonPropData(KEY_GRAYING_APP_GROUP, composeGrayingAppGroup());
            this.sender.setCommonPropData(KEY_GRAYING_GROUP_WITH_ACCOUNT, composeGrayingGroupWithAccount());
        } catch (Exception e) {
            // A failure after the first property is set leaves that property published and the
            // second one unset.
            logger.error("deployGrayingAppGroup error", e);
        }
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    /**
     * 拼装为应用分组名称=应用ID字符串
     * 例: appgroup1=appId1#appId2,appgroup2=appId3
     */
    public String composeGrayingAppGroup() {
        if (grayingData == null || grayingData.length == 0) {
            return StringUtils.getEmpty();
        }
        return this.isAllAppGray
                ? composeAllAppGrayingAppGroup()
                : composeNormalGrayingAppGroup();
    }

    /**
     * 拼装正在灰升级中的账号分组信息
     * 例: accountId1=appgroup1,accountId2=appgroup1#appgroup2，实例存在于accountid1的appgroup1和accountid2的appgroup1和appgroup2
     */
    public String composeGrayingGroupWithAccount() {
        if (grayingData == null || grayingData.length == 0) {
            return StringUtils.getEmpty();
        }
        return this.isAllAppGray
                ? composeAllAppGrayGrayingGroupWithAccount()
                : composeNormalGrayingGroupWithAccount();
    }

    private String composeAllAppGrayGrayingGroupWithAccount() {
        String appGroup = grayingData[0].getString("appgroup");
        String accountIds = grayingData[0].getString("dcids");
        // Example: first record with appgroup g1 and dcids "1,2" gives "1=g1,2=g1".
        return Arrays.stream(accountIds.split(","))
                .map(accountId -> accountId + "=" + appGroup)
                .collect(Collectors.joining(","));
    }

    private String composeNormalGrayingGroupWithAccount() {
        Map<String, Set<String>> groupMap = new HashMap<>();
        for (DynamicObject grayingDatum : grayingData) {
            String accountIds = grayingDatum.getString("dcids");
            String appGroup = grayingDatum.getString("appgroup");

            for (String accountId : accountIds.split(",")) {
                // TreeSet keeps each account's groups sorted, while HashMap leaves the order of
                // accounts unspecified. Example: records (g1, "1,2") and (g2, "2") give 1=g1 and
                // 2=g1#g2.
                groupMap.putIfAbsent(accountId, new TreeSet<>());
                Set<String> groupSet = groupMap.get(accountId);
                groupSet.add(appGroup);
            }
        }
        return groupMap.entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + String.join("#", e.getValue()))
                .collect(Collectors.joining(","));
    }

    private String composeAllAppGrayingAppGroup() {
        String appGroup = grayingData[0].getString("appgroup");
        // Example: appgroup g1 gives "g1=*".
        return String.format("%s=%s", appGroup, SIGN_ALL_APP);
    }

    private String composeNormalGrayingAppGroup() {
        Map<String, Set<String>> groupMap = new HashMap<>();
        for (DynamicObject grayingDatum : grayingData) {
            String appGroup = grayingDatum.getString("appgroup");
            String appIds = grayingDatum.getString("appids");
            groupMap.putIfAbsent(appGroup, new TreeSet<>());
            Set<String> appIdSet = groupMap.get(appGroup);
            // App ids of records sharing a group are merged into one sorted set. Example: (g1,
            // "b,a") and (g1, "c") give "g1=a#b#c".
            appIdSet.addAll(Arrays.asList(appIds.split(",")));
        }
        return groupMap.entrySet()
                .stream()
                .map(e -> e.getKey() + "=" + String.join("#", e.getValue()))
                .collect(Collectors.joining(","));
    }
}
