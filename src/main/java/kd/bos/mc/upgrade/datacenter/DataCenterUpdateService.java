/*
 * Data-center update segment. It reuses AbstractDataCenterService's parallel per-center upgrade,
 * tagged DATACNETER_UPDATE, and runs initLog as its preProcess so the segment is marked RUNNING
 * before any thread starts.
 */
package kd.bos.mc.upgrade.datacenter;

import kd.bos.mc.upgrade.DCUpgradeParam;
import kd.bos.mc.upgrade.ProcessCode;

public class DataCenterUpdateService extends AbstractDataCenterService {
    public DataCenterUpdateService(DCUpgradeParam dcUpgradeParam) {
        super(dcUpgradeParam);
    }

    @Override
    public String name() {
        return "DataCenterUpdateService";
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.DATACNETER_UPDATE;
    }

    @Override
    public void preProcess() {
        initLog();
    }
}
