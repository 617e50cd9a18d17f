/*
 * Holds estimate data in three levels. A data center owns a list of EstimateDM entries. Each
 * EstimateDM pairs a DM with its EstimateSqlScript entries. Each EstimateSqlScript pairs one SQL
 * script with the SqlObject items found in it. The classes only carry data, and constructors and
 * setters store the given lists by reference rather than copying them.
 */
package kd.bos.mc.upgrade.pre.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.mc.configuration.pojo.SQLScript;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.sql.tool.scanobject.SqlObject;

import org.apache.commons.collections.CollectionUtils;

public class EstimateObject {

    private DataCenter dataCenter;

    private List<EstimateDM> estimateDMs;

    public EstimateObject(DataCenter dataCenter, List<EstimateDM> estimateDMs) {
        this.dataCenter = dataCenter;
        this.estimateDMs = estimateDMs;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public List<EstimateDM> getEstimateDMs() {
        return estimateDMs;
    }

    public void setEstimateDMs(List<EstimateDM> estimateDMs) {
        this.estimateDMs = estimateDMs;
    }

    public static class EstimateDM {

        private DM dm;

        private List<EstimateSqlScript> estimateSqlScripts;

        public DM getDm() {
            return dm;
        }

        public void setDm(DM dm) {
            this.dm = dm;
        }

        public List<EstimateSqlScript> getEstimateSqlScripts() {
            return estimateSqlScripts;
        }

        public EstimateDM(DM dm, List<EstimateSqlScript> estimateSqlScripts) {
            this.dm = dm;
            this.estimateSqlScripts = estimateSqlScripts;
        }

        public void setEstimateSqlScripts(List<EstimateSqlScript> estimateSqlScripts) {
            // The first call stores the given list itself, and later calls add into that stored
            // list. Repeated calls therefore pile up scripts and also change the list the caller
            // first passed in; for example, setting [a] and then [b, c] leaves [a, b, c]. An
            // EstimateDM built with a non-null list appends from the very first call.
            if (Objects.isNull(this.estimateSqlScripts)) {
                this.estimateSqlScripts = estimateSqlScripts;
            } else {
                this.estimateSqlScripts.addAll(estimateSqlScripts);
            }
        }

        public List<String> getSqlScriptNames() {
            // A null or empty list gives a new empty list rather than null, so callers can loop
            // without a check. The names follow the order of the stored scripts.
            if (CollectionUtils.isEmpty(this.estimateSqlScripts)) {
                return new ArrayList<>();
            }
            return this.estimateSqlScripts.stream().map(p -> p.getSqlScript().getName()).collect(Collectors.toList());
        }
    }

    public static class EstimateSqlScript {

        private SQLScript sqlScript;

        private List<SqlObject> sqlObjects;

        public EstimateSqlScript(SQLScript sqlScript, List<SqlObject> sqlObjects) {
            this.sqlScript = sqlScript;
            this.sqlObjects = sqlObjects;
        }

        public SQLScript getSqlScript() {
            return sqlScript;
        }

        public void setSqlScript(SQLScript sqlScript) {
            this.sqlScript = sqlScript;
        }

        public List<SqlObject> getSqlObjects() {
            return sqlObjects;
        }

        public void setSqlObjects(List<SqlObject> sqlObjects) {
            this.sqlObjects = sqlObjects;
        }
    }
}
