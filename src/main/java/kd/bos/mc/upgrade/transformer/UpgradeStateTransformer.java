/*
 * Maps an upgrade status name to one of the three state strings used by the historical upgrade
 * interface, either directly or by rewriting the stat field of a JSON record in place.
 */
package kd.bos.mc.upgrade.transformer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.upgrade.enums.UpgradeStatusEnum;

/**
 * 升级实例状态转换器
 */
public class UpgradeStateTransformer {

    /**
     * 根据枚举名获取历史升级接口的状态
     * @param stat 状态名称
     */
    public static String getHistoricalState(String stat) {
        UpgradeStatusEnum state = UpgradeStatusEnum.getByName(stat);
        // SUCCESS maps to success and RUNNING maps to updating; every other status falls through
        // to failed.
        switch (state) {
            case SUCCESS:
                return "success";
            case RUNNING:
                return "updating";
            default:
                return "failed";
        }
    }

    public static JSONObject getHistoricalUpgradeJson(JSONObject json) {
        String stat = json.getString("stat");
        if(StringUtils.isNotEmpty(stat)) {
            json.put("stat", getHistoricalState(stat));
        }
        return json;
    }
}
