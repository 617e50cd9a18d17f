/*
 * After a successful upgrade, writes one initial version record for each tenant and product pair,
 * as a single batch through UpgradeVersionService.saveFirstVersion. The tenant list is read from
 * TenantService when the listener is constructed, not when the upgrade ends.
 */
package kd.bos.mc.upgrade.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 版本初始化记录更新监听器
 */
public class InitialVersionRecordUpdateListener implements UpgradeLifeCycleListener {

    private final Map<String, ProductInfo> productInfoMap;
    private final List<Long> tenantIds;

    public InitialVersionRecordUpdateListener(long envId, Map<String, ProductInfo> productInfoMap) {
        this.productInfoMap = productInfoMap;
        this.tenantIds = TenantService.getTenantIds(envId);
    }

    @Override
    public void end(UpgradeResultData upgradeResultData) {
        if (upgradeResultData.isSuccess()) {
            updateInitialTenantVersion();
        }
    }

    private void updateInitialTenantVersion() {
        // Nothing is written when there are no tenants or no products.
        if (CollectionUtils.isEmpty(tenantIds) || productInfoMap == null || productInfoMap.isEmpty()) {
            return;
        }
        // One row per tenant-product pair. For example, 2 tenants and 3 products give 6 rows and 6
        // generated ids, and i consumes these ids in order across both loops.
        int size = (tenantIds.size() * productInfoMap.size());
        final List<Object[]> params = new ArrayList<>(size);
        final long[] pkIds = DB.genLongIds("t_mc_upgradefirstrecord", size);
        int i = 0;
        for (final Long TenantId : tenantIds) {
            long tenantId = TenantId;
            for (Map.Entry<String, ProductInfo> entry : productInfoMap.entrySet()) {
                final ProductInfo value = entry.getValue();
                List<Object> param = new ArrayList<>(9);
                param.add(pkIds[i]);
                param.add(tenantId);
                String number = value.getNumber();
                param.add(number);
                param.add(value.getName());
                param.add(value.getVersion());
                param.add(TimeServiceHelper.now());
                param.add(value.getDisplayName());
                // The tenant id and product number are repeated as the last two values. The order
                // of these nine values is the parameter order passed to saveFirstVersion, so keep
                // the two in step.
                param.add(tenantId);
                param.add(number);
                params.add(param.toArray());
                i++;
            }
        }
        UpgradeVersionService.saveFirstVersion(params);
    }
}
