/*
 * Reads and writes an environment's gray release history. loadHistoryData loads the listed fields
 * with the latest end date first. save wraps one DTO into a batch, and saveBatch copies each DTO
 * onto a new row and stores all rows in one save call.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.upgrade.pojo.GrayHistoryDTO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 灰度历史（mc_grayhistory）：每次结束或终止的灰度发布一条。
 */
public class GrayHistoryService {

    private static final String ENTITY = "mc_grayhistory";
    /**
     * Field list passed to load, so the loaded rows carry only these properties.
     */
    private static final String FIELDS = "id,envid,updateid,finalstate,begindate,enddate,prodname,prodnum,prodver,"
            + "displayname,appgroup,appids,tenantnumbs,dcids,operator,allappgray";

    /**
     * 环境的灰度历史，最近结束的在前；无记录时返回空数组
     */
    public DynamicObject[] loadHistoryData(long envId) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, FIELDS,
                new QFilter[]{new QFilter("envid", "=", envId)}, "enddate desc");
        // A null result from load becomes an empty array, so callers can loop without checking.
        return rows == null ? new DynamicObject[0] : rows;
    }

    public void save(GrayHistoryDTO dto) {
        saveBatch(Collections.singletonList(dto));
    }

    public void saveBatch(List<GrayHistoryDTO> dtos) {
        // Each DTO becomes a new row, so saving the same DTO twice stores two history entries.
        List<DynamicObject> rows = new ArrayList<>(dtos.size());
        for (GrayHistoryDTO dto : dtos) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("envid", dto.getEnvId());
            row.set("updateid", dto.getUpdateId());
            // A null final state is stored as an empty string; otherwise the enum constant's
            // name() is stored.
            row.set("finalstate", dto.getFinalState() == null ? "" : dto.getFinalState().name());
            row.set("begindate", dto.getBeginDate());
            row.set("enddate", dto.getEndDate());
            row.set("prodname", dto.getProdName());
            row.set("prodnum", dto.getProdNum());
            row.set("prodver", dto.getProdVer());
            row.set("displayname", dto.getDisplayName());
            row.set("appgroup", dto.getAppGroup());
            row.set("appids", dto.getAppIds());
            row.set("tenantnumbs", dto.getTenantNumbs());
            row.set("dcids", dto.getDcIds());
            row.set("operator", dto.getOperatorId());
            row.set("allappgray", dto.isAllAppGray());
            rows.add(row);
        }
        // All rows go to one save call; an empty list saves an empty array.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
