/*
 * Base for segments that upgrade every data center in the patch in parallel. datacenterUpdate
 * starts one UpgradeDataCenterThread per data center on the "upgrade-datacenters" pool, gated by a
 * DatasourceLimiter sized from the environment's max option. It then waits on a CountDownLatch
 * handed to each thread, and reads success from a shared set of failed data centers that the
 * threads also receive. After the wait it may delete the DM temp directories. execute wraps all
 * this with timing and exception handling in the same way as the configuration segment.
 */
package kd.bos.mc.upgrade.datacenter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.DCUpgradeParam;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeDataCenterThread;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.framework.UpgradeDataCenterThreadManager;
import kd.bos.mc.upgrade.limiter.DatasourceLimiter;
import kd.bos.mc.utils.NginxUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;

/**
 * @see DataCenterService
 */
public abstract class AbstractDataCenterService implements DataCenterService{
    private static final Logger logger = LoggerBuilder.getLogger(AbstractDataCenterService.class);

    protected final PatchInfo patchInfo;
    /**
     * 升级上下文
     */
    final MainUpgradeContext ctx;
    final UpgradeLogger upgradeLogger;
    /**
     * 当前环境
     */
    final Environment environment;

    /**
     * 数据中心升级参数
     */
    final DCUpgradeParam dcUpgradeParam;

    private long startTime;
    private long endTime;

    /**
     * processCode() is called here before subclass construction finishes. The subclasses return
     * constants, so the logger still gets each subclass's own code.
     */
    public AbstractDataCenterService(DCUpgradeParam dcUpgradeParam) {
        this.ctx = MainUpgradeContext.get();
        environment = ctx.environment();
        patchInfo = ctx.patchInfo();
        upgradeLogger = new UpgradeLoggerHelper(environment.getId(), ctx.updateId(), processCode());
        this.dcUpgradeParam = dcUpgradeParam;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    @Override
    public boolean execute() {
        boolean res;
        try {
            startTime = System.currentTimeMillis();
            this.preProcess();
            res = datacenterUpdate();
            this.postProcess();
        } catch (Exception e) {
            upgradeLogger().error(e.getMessage());
            logger.error("segment {} execute error. ", name(), e);
            res = false;
        } finally {
            endTime = System.currentTimeMillis();
        }
        return res;
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    /**
     * 更新数据中心
     */
    public boolean datacenterUpdate() {

        // Each entry holds a DataCenter under "datacenter" and its DMs, grouped into segments,
        // under "dms". An empty list gives a zero-count latch, so await returns at once and the
        // result is success.
        List<Map<String, Object>> allDcDMs = dcUpgradeParam.getPatchInfo().getDms();

        int taskSize = allDcDMs.size();
        // One count per data center; each thread receives this latch, and await below returns only
        // when the count reaches zero.
        CountDownLatch countDownLatch = new CountDownLatch(taskSize);
        // A concurrent set, because every worker thread receives this instance and the result is
        // read here after await.
        Set<String> datacenterFailedList = new CopyOnWriteArraySet<>();
        DatasourceLimiter limiter = new DatasourceLimiter(UpgradeOptionService.getMaxQ(dcUpgradeParam.getEnvId()));
        // Holds the ids of centers already dispatched; only this method's thread reads or writes
        // it.
        Set<Long> startedIds = new HashSet<>();
        // Polling loop. Each pass walks all data centers, skips those already started or refused
        // by limiter.acquire, starts the rest, then sleeps 2 s before the next pass. With 3
        // centers and a limiter that admits 2, for example, the first pass starts two and a later
        // pass starts the third once acquire succeeds.
        while (taskSize>startedIds.size()){
            for (Map<String, Object> dcDMs : allDcDMs) {
                DataCenter dataCenter = (DataCenter) dcDMs.get("datacenter");
                if(startedIds.contains(dataCenter.getCenterId())){
                    continue;
                }else if(!limiter.acquire(dataCenter)){
                    continue;
                }
                List<List<DM>> allSegDms = (List<List<DM>>) dcDMs.get("dms");
                UpgradeDataCenterThread runnable = new UpgradeDataCenterThread(dcUpgradeParam,dataCenter,allSegDms,countDownLatch,datacenterFailedList,limiter, processCode());
                UpgradeDataCenterThreadManager.register(runnable);
                // The runnable receives the limiter, latch, failure set and process code, and is
                // registered with UpgradeDataCenterThreadManager before it is submitted.
                ThreadPools.executeOnceIncludeRequestContext("upgrade-datacenters",runnable);
                startedIds.add(dataCenter.getCenterId());
            }
            try {
                long interval=2000;
                // An interrupt during the pause is logged, and the loop keeps polling.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                logger.error("thread is interrupted.",e);
            }
        }

        try {
            // Temp-dir cleanup runs only after all threads have counted down, only when DMs were
            // unzipped, only if no Nginx server is deployed, and not after the metadata segment
            // (the preset-data segment sends the same unzipped DMs).
            countDownLatch.await();
            //清理dm压缩包临时解压目录
            if (UpgradeUtil.isUnzip() && !NginxUtils.isDeployNginxServer(dcUpgradeParam.getEnvId())
                    && processCode() != ProcessCode.METE_SCHEMA_UPDATE) {
                removeDMTempDir(allDcDMs, dcUpgradeParam.isWindows());
            }
        } catch (InterruptedException e) {
            upgradeLogger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return false;
        }
        // Success depends only on the shared failure set being empty after all threads have
        // counted down.
        if (CollectionUtils.isEmpty(datacenterFailedList)) {
            upgradeLogger.info(ResManager.loadKDString("所有数据中心升级成功.", "AbstractDataCenterService_0", "bos-mc-upgrade", new Object[0]));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清理各个数据中心的dm解压目录
     *
     * @param allDcDMs 各个数据中心的所有dms，用于获取数据中心解压目录
     */
    private void removeDMTempDir(List<Map<String, Object>> allDcDMs, boolean isWindows) {
        try {
            Set<String> paths = PatchXmlUtil.parseDmAbsolutePath(allDcDMs);
            for (String path : paths) {
                String dir = path.substring(0, path.lastIndexOf('.'));
                String cmd = String.format("rm -fr %s", dir);
                upgradeLogger.info(String.format(ResManager.loadKDString("清除dm临时目录:%s", "AbstractDataCenterService_1", "bos-mc-upgrade", new Object[0]), dir));
                try {
                    if (isWindows) {
                        ProcessHelper processHelper = new ProcessHelper(new String[]{"rd", "/s/q", dir});
                        if (!processHelper.execute()) {
                            throw new Exception(processHelper.getMessage());
                        }
                    } else {
                        Machine warehouseMachine = ConfigUtils.getPatchWarehouseMachine();
                        // The cast holds because the constructor always builds an
                        // UpgradeLoggerHelper.
                        SCPUtils.execShell(warehouseMachine, cmd, (UpgradeLoggerHelper) upgradeLogger);
                    }
                } catch (Exception e) {
                    upgradeLogger.error(String.format(ResManager.loadKDString("清除dm临时目录失败(path=%s)", "AbstractDataCenterService_2", "bos-mc-upgrade", new Object[0]), dir));
                    logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
        } catch (Exception e) {
            upgradeLogger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
