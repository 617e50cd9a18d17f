/*
 * Holds the parameters of a gray operation read from one record. The constructor rejects a null
 * record, and initialize copies the gray record id, upgrade id, product number, app group, app ids
 * and datacenter ids into fields. The datacenter ids arrive as one comma-separated string and are
 * stored as a list.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 释放灰度参数实体对象
 */
public class GrayOperationParam {

    /**
     * 灰度记录id
     */
    private long id;

    /**
     * 升级记录id
     */
    private long updateId;

    /**
     * 产品编码
     */
    private String prodNum;

    /**
     * 注册组编码
     */
    private String appGroup;

    /**
     * 应用id
     */
    private String appIds;

    /**
     * 数据中心
     */
    private List<String> dcIds;

    public GrayOperationParam(DynamicObject paramObject) {
        Objects.requireNonNull(paramObject, ResManager.loadKDString("构造灰度操作对象不能为空",
                "GrayOperationParam_0", "bos-mc-upgrade"));
        initialize(paramObject);
    }

    /**
     * Final because the constructor calls it, so subclasses cannot change what runs during
     * construction; calling it again overwrites every field from the new record.
     */
    public final void initialize(DynamicObject paramObject) {
        this.id = paramObject.getLong("id");
        this.updateId = paramObject.getLong("updateid");
        this.prodNum = paramObject.getString("prodnum");
        this.appGroup = paramObject.getString("appgroup");
        this.appIds = paramObject.getString("appids");
        this.dcIds = toList(paramObject.getString("dcids"));
    }

    /**
     * Splits on commas, trims each part and drops repeats while keeping first-seen order, e.g. "1,
     * 2,1" becomes [1, 2]; an empty string gives a one-element list holding "".
     */
    private List<String> toList(String dcId) {
        return Arrays.stream(dcId.split(","))
                .map(String::trim).distinct().collect(Collectors.toList());
    }

    public long getId() {
        return id;
    }

    public long getUpdateId() {
        return updateId;
    }

    public String getProdNum() {
        return prodNum;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getAppIds() {
        return appIds;
    }

    public List<String> getDcIds() {
        return dcIds;
    }

    /**
     * Leaves out the gray record id and joins dcIds back together with commas.
     */
    @Override
    public String toString() {
        return "ReleaseGrayParam{" +
                "updateId=" + updateId +
                ", prodNum='" + prodNum + '\'' +
                ", appGroup='" + appGroup + '\'' +
                ", appIds='" + appIds + '\'' +
                ", dcIds=" + String.join(",", dcIds) +
                '}';
    }
}
