/*
 * Preset-data segment: it runs the shared parallel data-center upgrade under PRE_INS_DATA_UPDATE,
 * so the DM temp-dir cleanup may run after it. preProcess marks the segment RUNNING through
 * initLog.
 */
package kd.bos.mc.upgrade.datacenter;

import kd.bos.mc.upgrade.DCUpgradeParam;
import kd.bos.mc.upgrade.ProcessCode;

/**
 * 预制数据处理的升级服务
 */
public class PreInsDataUpdateService extends AbstractDataCenterService {


    public PreInsDataUpdateService(DCUpgradeParam dcUpgradeParam) {
        super(dcUpgradeParam);
    }

    @Override
    public String name() {
        return "PreInsDataUpdateService";
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.PRE_INS_DATA_UPDATE;
    }

    @Override
    public void preProcess() {
        initLog();
    }
}
