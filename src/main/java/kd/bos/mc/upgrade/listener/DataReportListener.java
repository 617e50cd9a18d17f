/*
 * Reports upgrade data when an upgrade ends, whatever its result. Reporting is skipped for the
 * environment whose id equals Constants.MC_SELF_ENV_ID, and when DataReportUtils.isReport rejects
 * the environment's tenants. The report covers the four fixed events in EVENTS for the data center
 * ids held in the current UpgradeStatus, and it runs asynchronously in a thread pool.
 */
package kd.bos.mc.upgrade.listener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.mc.Constants;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.UpgradeDataReporter;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.mc.utils.DataReportUtils;
import kd.bos.threads.ThreadPools;

/**
 * 升级数据反馈监听器
 */
public class DataReportListener implements UpgradeLifeCycleListener {

    private static final List<String> EVENTS;

    static {
        List<String> builder = new ArrayList<>();
        builder.add("tenant_set");
        builder.add("dc_set");
        builder.add("patch_init");
        builder.add("patch_upgrade");
        EVENTS = Collections.unmodifiableList(builder);
    }

    private final long envId;
    private final long updateId;
    private final PatchInfo patchInfo;
    private final boolean isMCEnv;

    public DataReportListener(long envId, long updateId, PatchInfo patchInfo) {
        this.envId = envId;
        this.updateId = updateId;
        this.patchInfo = patchInfo;
        // Decided once at construction, and checked in end() before any tenant lookup.
        this.isMCEnv = Constants.MC_SELF_ENV_ID.equals(envId);
    }

    @Override
    public void end(UpgradeResultData upgradeResultData) {
        if (!isMCEnv && DataReportUtils.isReport(TenantService.getTenantIds(envId))) {
            doReport();
        }
    }

    private void doReport() {
        UpgradeStatus upgradeStatus = MainUpgradeContext.get().upgradeStatus();
        Long[] dcs = upgradeStatus.getDcIds().toArray(new Long[0]);
        UpgradeDataReporter dataReportPoster = new UpgradeDataReporter(EVENTS, this.envId, dcs, null, this.patchInfo);
        if (dataReportPoster.isAvailable()) {
            // The task is named by update id and is submitted only when the reporter says it is
            // available.
            ThreadPools.executeOnceIncludeRequestContext("DataReport-" + updateId, dataReportPoster);
        }
    }
}
