package kd.bos.mc.upgrade.pre.sqlscan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.sql.tool.scanobject.BigTable;

import org.slf4j.Logger;

public class BigTableScanService {

    private static final Logger log = LoggerBuilder.getLogger(BigTableScanService.class);

    private List<DataCenter> dataCenters;

    public BigTableScanService() {
    }

    public BigTableScanService(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    public List<DataCenter> getDataCenters() {
        return dataCenters;
    }

    public void setDataCenters(List<DataCenter> dataCenters) {
        this.dataCenters = dataCenters;
    }

    /**
     * Scans every database of every data center and collects the tables over the row threshold. A
     * database with no connection record is skipped. A failing query, or a database type with no
     * manager, is only logged, so the remaining databases are still scanned. The result is never
     * null. dataCenters must be set first.
     */
    public List<BigTable> scanBigTable(){
        List<BigTable> bigTableList = new ArrayList<>(10);
        for(DataCenter dataCenter:dataCenters){
            List<DataBase> dataBaseList = dataCenter.getDataBaseList();
            for(DataBase db:dataBaseList){
                DynamicObject data = DbConnectionService.getDbConnection(db.getDbId());
                if(data == null){
                    continue;
                }
                String instanceName = data.getString("instancename");
                // getDBManager reads "instancename" from this record, so a blank name is filled
                // from the database entry before the manager is built.
                if(StringUtils.isBlank(instanceName)){
                    data.set("instancename",db.getDbinstance());
                }
                try {
                    DBManager dbManager = DBManager.getDBManager(data);
                    dbManager.setDataCenter(dataCenter);
                    List<BigTable> bigTables = dbManager.queryBigTable();
                    if(!bigTables.isEmpty()){
                        bigTableList.addAll(bigTables);
                    }
                } catch (Exception e) {
                    log.error("查询大表出现异常: ",e);
                }
            }
        }
        return bigTableList;
    }
}
