/*
 * Metadata and schema segment: the same parallel per-data-center run, tagged METE_SCHEMA_UPDATE.
 * That code makes AbstractDataCenterService keep the unzipped DM temp directories when it
 * finishes; preProcess only runs initLog.
 */
package kd.bos.mc.upgrade.datacenter;

import kd.bos.mc.upgrade.DCUpgradeParam;
import kd.bos.mc.upgrade.ProcessCode;

/**
 * 元数据与数据库表结构更新服务
 */
public class MetaAndSchemaUpdateService extends AbstractDataCenterService {
    public MetaAndSchemaUpdateService(DCUpgradeParam dcUpgradeParam) {
        super(dcUpgradeParam);
    }

    @Override
    public String name() {
        return "MetaAndSchemaUpdateService";
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.METE_SCHEMA_UPDATE;
    }

    /**
     * 初始化日志
     */
    @Override
    public void preProcess() {
        initLog();
    }
}
