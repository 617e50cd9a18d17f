/*
 * Appends one row to the mc_grayversion_record entity per call, copying the product's number,
 * name, version, display name and app group alongside the environment, update, data-center text
 * and all-app flag passed in.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度版本记录（mc_grayversion_record）：每次灰度升级的产品版本一条。
 */
public class GrayVersionRecordService {

    private static final String ENTITY = "mc_grayversion_record";

    private GrayVersionRecordService() {
    }

    public static void save(long envId, long updateId, String displayDCNames, boolean allAppGray, String dcids,
                            ProductInfo productInfo) {
        // Each call builds a new row and never looks for an existing one, so calling twice for the
        // same product and update stores two rows.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("envid", envId);
        row.set("updateid", updateId);
        row.set("prodnum", productInfo.getNumber());
        row.set("prodname", productInfo.getName());
        row.set("prodver", productInfo.getVersion());
        row.set("displayname", productInfo.getDisplayName());
        row.set("appgroup", productInfo.getAppGroup());
        row.set("tenantnumbs", displayDCNames);
        row.set("dcids", dcids);
        row.set("allappgray", allAppGray);
        // createtime is taken from this server's clock at save time, not from productInfo.
        row.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
