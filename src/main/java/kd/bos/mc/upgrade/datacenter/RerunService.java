/*
 * Picks DMs to run again after a failed upgrade. The constructor indexes copies of the given DMs
 * by numeric log id. getRerunDM then checks each data-center log row against the remote upgrade
 * status and returns the indexed DM for every row whose log shows one of a fixed set of error
 * messages, appending a rerun note to that log. shouldRerun gates the whole feature.
 */
package kd.bos.mc.upgrade.datacenter;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.mode.DM;
import kd.bos.mc.service.DatacenterUpdateLogService;
import kd.bos.mc.upgrade.UpgradeApiUtils;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.MserviceApiUtil;

import org.slf4j.Logger;

/**
 * 失败补录
 */
public class RerunService {
    private static final Logger logger = LoggerBuilder.getLogger(RerunService.class);
    private final Map<Long, DM> dmMap;

    /**
     * Keys are Long.parseLong(getLogId()), and on a duplicate id the later DM wins with a warning.
     * Any failure, such as a non-numeric log id, leaves the map empty, which makes shouldRerun
     * return false.
     */
    public RerunService(Collection<DM> dms) {
        Map<Long, DM> raw;
        try {
            raw = dms.stream().collect(Collectors.toMap(dm -> Long.parseLong(dm.getLogId()), DM::copy, replaceMerger()));
        } catch (Throwable throwable) {
            logger.error("initialize RerunService failure.", throwable);
            raw = new HashMap<>();
        }
        dmMap = raw;
    }

    public DM get(long logId) {
        return dmMap.get(logId);
    }

    public List<DM> getRerunDM(DynamicObjectCollection dataCenterLogCol) {
        List<DM> res = new ArrayList<>(16);
        for (DynamicObject row : dataCenterLogCol) {
            if (isErrorDM(row)) {
                // The row's "id" is the log id used as the key in dmMap.
                long logId = row.getLong("id");
                DM dm = dmMap.get(logId);
                res.add(dm);
                DatacenterUpdateLogService.appendLog(logId, String.format("%s - rerun dm : %s", DateUtils.getInFormatDateTime(), dm.getName()));
            }
        }
        return res;
    }

    /**
     * 判断是否需要进入补录逻辑
     * <p>
     * 仅在公有云全量升级、有错误dm时生效
     * </p>
     *
     * @param upgradeModel 补丁包模式
     * @return 是否需要补录
     */
    public boolean shouldRerun(UpgradeModel upgradeModel) {
        // isEmpty only checks that DMs were indexed, not that any of them failed; which ones
        // failed is decided later by getRerunDM.
        return !isEmpty() && TenantType.isPublic() && upgradeModel == UpgradeModel.ALL;
    }

    public boolean isEmpty() {
        return dmMap.isEmpty();
    }

    private boolean isErrorDM(DynamicObject row) {
        try {
            // The row's "version" and "userid" columns supply the task id and log id for the
            // status query against that data center, which is authorized with its invocation
            // token.
            long dcId = row.getLong("datacenterid");
            Invocation invocation = MserviceApiUtil.getInvocationToken(dcId);

            String taskId = row.getString("version");
            String logId = row.getString("userid");
            JSONObject log = UpgradeApiUtils.getUpgradeStatus("s", taskId, logId, invocation);
            String status = log.getString("status");
            String strLogs = log.getString("logs");
            // Status "-1" never reruns; otherwise the log text decides. Any error, including a
            // null log, yields false, so a data center that cannot be queried is not rerun.
            if ("-1".equals(status) || !rerunCondition(strLogs)) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            logger.error("judge rerun dm error.", e);
            return false;
        }
    }

    /**
     * 失败处理补录场景
     * <p>
     * 通过关键字判断
     * </p>
     *
     * @param log 补丁日志
     * @return 是否需要补录处理
     */
    private boolean rerunCondition(String log) {
        // Matches by substring: a localized SQL error message or one of three fixed English error
        // texts.
        return log.contains(ResManager.loadKDString("sql执行错误，错误信息", "UpgradeApiUtils_13", "bos-mc-upgrade", new Object[0]))
                || log.contains("deploy script error")
                || log.contains("error:An I/O error occurred while sending to the backend")
                || log.contains("ERROR: canceling statement due to user request");
    }

    /**
     * 返回一个合并函数
     * <p>
     * 将后面的值覆盖前面的值
     * </p>
     *
     * @param <T> 值类型
     * @return 合并函数
     */
    private static <T> BinaryOperator<T> replaceMerger() {
        return (u, v) -> {
            logger.warn("duplicate dm: {}", v.toString());
            return v;
        };
    }
}
