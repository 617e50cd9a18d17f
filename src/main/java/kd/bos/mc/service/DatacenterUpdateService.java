/*
 * Turns the results of a datacenter patch upgrade into version records, and reports upgrade
 * progress per datacenter. setDatacenterVersion reads the scripts that did not succeed for one
 * datacenter and update. If there are none, every product is saved through saveDatacenterVersion.
 * Otherwise handleFailedDM matches the failed script file names to each product's package entries
 * and saves only the products with no match. upgradeDataCentersState builds a progress view from
 * the update logs, grouped by datacenter id.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.UpgradeVersionService;
import kd.bos.mc.upgrade.enums.DMStatusEnum;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * @description:数据中心补丁升级服务
 */
public class DatacenterUpdateService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(DatacenterUpdateService.class);

    /**
     * productMapDms maps product numbers to their package paths; productInfo maps product numbers
     * to the versions to record.
     */
    public static void setDatacenterVersion(long updateId, long dataCenterId, Map<String, Set<String>> productMapDms, Map<String, ProductInfo> productInfo) {
        //根据数据中心和升级编号，获得数据中心补丁升级的日志
        Set<String> errorDMList = getErrorDMList(updateId, dataCenterId);
        if (errorDMList.isEmpty()) {
            //若没有失败的补丁，设置版本信息
            DatacenterUpdateService.saveDatacenterVersion(dataCenterId, productInfo);
        } else {
            //存在失败的补丁
            DatacenterUpdateService.handleFailedDM(dataCenterId, errorDMList, productMapDms, productInfo);
        }
    }

    /**
     * A product counts as failed when any one of its packages failed. Products with no entry in
     * productMapDms can never be marked failed, so they are saved.
     */
    private static void handleFailedDM(long dataCenterId, Set<String> errorDMList, Map<String, Set<String>> productMapDms, Map<String, ProductInfo> productInfo) {
        //升级失败的产品编号
        Set<String> failedProductNumbers = new HashSet<>();
        for (Map.Entry<String, Set<String>> entry : productMapDms.entrySet()) {
            String productNumber = entry.getKey();
            for (String errorDMUrl : errorDMList) {
                // Splits on runs of slashes or backslashes and keeps the last piece. Example:
                // "pkgs\\dm/a.zip" gives "a.zip".
                String[] split = errorDMUrl.split("[\\\\/]+");
                String dmName = split[split.length - 1];
                // This is an exact file name match. A failed name equal to the file name of one of a
                // product's entries marks the whole product failed. Example: "c.zip" does not match
                // "abc.zip".
                if (entry.getValue().stream().anyMatch(v -> dmName.equals(FilenameUtils.getName(v)))) {
                    failedProductNumbers.add(productNumber);
                    // One match is enough, so the rest of this product's failed names are skipped.
                    break;
                }
            }
        }
        Map<String, ProductInfo> successProduct = new HashMap<>();
        for (Map.Entry<String, ProductInfo> entry : productInfo.entrySet()) {
            if (!failedProductNumbers.contains(entry.getKey())) {
                successProduct.put(entry.getKey(), entry.getValue());
            }
        }
        // If every product failed, nothing is saved.
        if (successProduct.size() > 0) {
            //设置成功的产品信息
            DatacenterUpdateService.saveDatacenterVersion(dataCenterId, successProduct);
        }
    }

    /**
     * 保存数据中心和补丁的版本记录，以及补丁升级记录
     *
     * @param dataCenterId       数据中心ID
     * @param successProductInfo 补丁升级成功的补丁信息
     */
    public static void saveDatacenterVersion(long dataCenterId, Map<String, ProductInfo> successProductInfo) {
        for (Map.Entry<String, ProductInfo> entry : successProductInfo.entrySet()) {
            ProductInfo product = entry.getValue();
            //添加补丁版本记录
            UpgradeVersionService.saveVersion(dataCenterId, product);
            if (UpgradeUtil.checkBackRecordType(product)) {
                String patchType = UpgradeUtil.getPatchType(product);
                //添加补丁记录
                UpgradeRecordService.addNewUpgradeRecords(dataCenterId, product.getNumber(), product.getVersion(), product.getDisplayName(), "dc", patchType);
            }
        }
    }

    /**
     * 根据batch和process统计数据中心升级状态
     *
     * @param updateId    id编号
     * @param processCode 过程代码
     * @return 数据中心-补丁-进度
     */
    public static Map<String, JSONArray> upgradeDataCentersState(Long updateId, String processCode) {
        // Each entry in the result is keyed by datacenter id as a string and holds one JSON object
        // per task of that datacenter.
        List<JSONObject> upgrades = UpdateService.getDCUpdateLogs(updateId, processCode);
        Map<String, JSONArray> res = new HashMap<>();
        for (JSONObject upgrade : upgrades) {
            Long dcId = upgrade.getLong("datacenterid");
            String dcIdStr = String.valueOf(dcId);
            if (Objects.isNull(res.get(dcIdStr))) {
                res.put(dcIdStr, new JSONArray());
            }
            JSONObject data = new JSONObject();
            data.put("dataCenterId", dcIdStr);
            data.put("upgradeId", upgrade.get("excutenumber"));
            data.put("progress", upgrade.getString("progress"));
            data.put("taskid", String.valueOf(upgrade.getLong("id")));
            //将升级状态的枚举转换成对应的cosmic状态值
            data.put("status", String.valueOf(DMStatusEnum.getByName(upgrade.getString("state")).getCosmicStatus()));
            data.put("scriptName", FilenameUtils.getName(upgrade.getString("scriptname")));

            Date startTime = upgrade.getDate("starttime");
            Date finishTime = upgrade.getDate("finishtime");
            data.put("startTime", startTime);
            data.put("finishTime", finishTime);

            // A task that has not started reports zero. A running task is measured up to now, and
            // a finished task up to its finish time.
            long elapsedTime = 0l;
            if (Objects.nonNull(startTime)) {
                long start = startTime.getTime();
                long end = Objects.isNull(finishTime) ? System.currentTimeMillis() : finishTime.getTime();
                elapsedTime = end - start;
            }
            // Whole seconds, rounded down. Example: 2500 ms gives 2.0.
            data.put("elapsedTime", Math.floor(elapsedTime / 1000d));// 秒

            res.get(dcIdStr).add(data);
        }
        return res;
    }

    /**
     * 获得该更新编号下，指定数据中心下，未成功的数据中心更新日志
     *
     * @param updateId     更新编号
     * @param dataCenterId 数据中心ID
     * @return 相关的日志的数据包地址
     */
    private static Set<String> getErrorDMList(long updateId, long dataCenterId) {
        // Returns an empty set when no matching records exist, so callers can test isEmpty safely.
        Set<String> res = new HashSet<>();
        DynamicObject[] load = BusinessDataServiceHelper.load("mc_datacenter_update_log", "scriptname",
                new QFilter[]{new QFilter("datacenterid", "=", dataCenterId).and(new QFilter("excutenumber", "=", updateId)
                        .and(UpdateService.getNotSuccessDMFilter()))});
        if (ArrayUtils.isNotEmpty(load)) {
            // Empty script names are dropped, and the set removes duplicates, so each failed path
            // appears once.
            res = Arrays.stream(load).map(d -> d.getString("scriptname")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        }
        return res;
    }

}
