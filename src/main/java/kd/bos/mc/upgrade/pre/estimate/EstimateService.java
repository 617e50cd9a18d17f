/*
 * Flattens an EstimateObject into one SqlEstimate row per parsed SQL object, walking data center,
 * then each DM, then each of its scripts, then each script's SQL objects. Each row carries the
 * table name, row count and size, a patch label built from the DM, the script and DM names, the
 * SQL text, a formatted estimated cost time and a running sequence number. A null input yields an
 * empty list.
 */
package kd.bos.mc.upgrade.pre.estimate;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.sql.tool.scanobject.SqlEstimate;
import kd.bos.mc.sql.tool.scanobject.SqlObject;
import kd.bos.mc.upgrade.pre.pojo.EstimateObject;
import kd.bos.orm.util.StringUtils;

public class EstimateService {
    public static List<SqlEstimate> estimate(EstimateObject estimateObject) {
        List<SqlEstimate> sqlEstimates = new ArrayList<>();
        if (Objects.isNull(estimateObject)) {
            return sqlEstimates;
        }
        DataCenter dataCenter = estimateObject.getDataCenter();
        // One counter spans all DMs and scripts, so sequences run 1, 2, 3 across the whole result
        // rather than restarting per script.
        AtomicInteger seq = new AtomicInteger();
        for (EstimateObject.EstimateDM estimateDM : estimateObject.getEstimateDMs()) {
            DM dm = estimateDM.getDm();
            for (EstimateObject.EstimateSqlScript estimateSqlScript : estimateDM.getEstimateSqlScripts()) {
                for (SqlObject sqlObject : estimateSqlScript.getSqlObjects()) {
                    BigTable bigTable = sqlObject.getBigTable();
                    SqlEstimate sqlEstimate = new SqlEstimate();
                    sqlEstimate.setDataCenter(dataCenter);
                    sqlEstimate.setTableName(bigTable.getTableName());
                    sqlEstimate.setRows(sqlObject.getRows());
                    sqlEstimate.setSize(bigTable.getSize());
                    // With no display name the label is built from product fields, e.g. name
                    // "Base", number "abc", version "2.0" gives "Base_ABC.V2.0"; otherwise "Base_"
                    // plus the display name.
                    if (StringUtils.isEmpty(dm.getDisplayName())) {
                        sqlEstimate.setPatchName(dm.getProductName() + "_" + dm.getProductNumber().toUpperCase() + ".V" + dm.getProductVersion());
                    } else {
                        sqlEstimate.setPatchName(dm.getProductName() + "_" + dm.getDisplayName());
                    }
                    sqlEstimate.setScriptName(estimateSqlScript.getSqlScript().getName());
                    sqlEstimate.setDmName(dm.getName());
                    sqlEstimate.setSql(sqlObject.getSql());
                    sqlEstimate.setCosttime(getCosttime(sqlObject.estimator()));
                    sqlEstimate.setSequence(String.valueOf(seq.incrementAndGet()));
                    sqlEstimates.add(sqlEstimate);
                }
            }
        }
        return sqlEstimates;
    }

    /**
     * 设置执行时长
     *
     */
    private static String getCosttime(BigInteger bigInteger) {
        // BigInteger.longValue keeps only the low-order 64 bits before the value is formatted.
        long t = bigInteger.longValue();
        return CommonUtils.formatTime(t);
    }
}
