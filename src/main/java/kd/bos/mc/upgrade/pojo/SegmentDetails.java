/*
 * Holds one upgrade segment's progress as a fastjson bean: process code, status, timing, percent,
 * per-step results and per-data-center results. The ordinal values fix the key order in the JSON
 * output. The process code and the data center's upgrade model go through custom serializer and
 * deserializer classes. Both maps are parsed with field order kept, so steps and data centers read
 * back in the order they were written. StepsDetails and DcDetails are the value types of those
 * maps, and UpgradeStatus keeps a list of these objects under the key info.
 */
package kd.bos.mc.upgrade.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.parser.Feature;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.UpgradeModel;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.serializer.ProcessCodeDeserializer;
import kd.bos.mc.upgrade.serializer.ProcessCodeSerializer;
import kd.bos.mc.upgrade.serializer.UpgradeModelDeserializer;
import kd.bos.mc.upgrade.serializer.UpgradeModelSerializer;

/**
 * 升级阶段data序列化。
 * */
public class SegmentDetails implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes earlier serialized forms
     * unreadable.
     */
    private static final long serialVersionUID = 9155243716439742561L;

    @JSONField(ordinal = 1)
    private Integer process;

    @JSONField(ordinal = 2)
    private SegmentStatusEnum status;

    @JSONField(ordinal = 3)
    private String description;
    /**
     * 定位阶段
     * */
    @JSONField(ordinal = 4, serializeUsing = ProcessCodeSerializer.class,deserializeUsing = ProcessCodeDeserializer.class)
    private ProcessCode processCode;

    /**
     * Number fields are boxed, so an unset value stays null, and fastjson leaves null fields out
     * of its output by default.
     */
    @JSONField(ordinal = 5)
    private Long processStartTime;

    @JSONField(ordinal = 6)
    private Long startTime;

    @JSONField(ordinal = 7)
    private Long consumingTime;
    /**
     * 阶段结束时间
     * */
    @JSONField(ordinal = 8)
    private Long finishTime;
    /**
     * 进度 （0~100）
     * */
    @JSONField(ordinal = 9)
    private Integer percent;

    /* 侧边栏-步骤完成情况*/
    @JSONField(ordinal = 10, parseFeatures = {Feature.OrderedField})
    private LinkedHashMap<String, StepsDetails> steps;

    /* 数据中心各自完成情况*/
    @JSONField(name = "dc_info", ordinal = 11, parseFeatures = {Feature.OrderedField})
    private LinkedHashMap<String, DcDetails> dcInfo;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ProcessCode getProcessCode() {
        return processCode;
    }

    public void setProcessCode(ProcessCode processCode) {
        this.processCode = processCode;
    }

    public SegmentStatusEnum getStatus() {
        return status;
    }

    public void setStatus(SegmentStatusEnum status) {
        this.status = status;
    }

    public Long getProcessStartTime() {
        return processStartTime;
    }

    public void setProcessStartTime(Long processStartTime) {
        this.processStartTime = processStartTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getConsumingTime() {
        return consumingTime;
    }

    public void setConsumingTime(Long consumingTime) {
        this.consumingTime = consumingTime;
    }

    public Long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Long finishTime) {
        this.finishTime = finishTime;
    }

    public Integer getPercent() {
        return percent;
    }

    public void setPercent(Integer percent) {
        this.percent = percent;
    }

    public Integer getProcess() {
        return process;
    }

    public void setProcess(Integer process) {
        this.process = process;
    }

    /**
     * Exposed as Map while the setter takes LinkedHashMap, which keeps the stored map ordered. The
     * returned map is the live field, so changes made through it change this object.
     */
    public Map<String, StepsDetails> getSteps() {
        return steps;
    }

    /**
     * Only an ordered map can be set here, so insertion order carries through to the JSON output.
     */
    public void setSteps(LinkedHashMap<String, StepsDetails> steps) {
        this.steps = steps;
    }

    /**
     * Like getSteps, this returns the live ordered map, written under the key dc_info.
     */
    public Map<String, DcDetails> getDcInfo() {
        return dcInfo;
    }

    public void setDcInfo(LinkedHashMap<String, DcDetails> dcInfo) {
        this.dcInfo = dcInfo;
    }

    /**
     * 侧边栏-步骤完成情况序列化
     * */
    public static class StepsDetails implements Serializable {
        /**
         * Fixed version id for Java serialization of a step entry.
         */
        private static final long serialVersionUID = -8163181194637302597L;
        /**
         * Name, state, cost time and sequence number are written in that order by their ordinal
         * values.
         */
        @JSONField(ordinal = 1)
        private String name;

        @JSONField(ordinal = 2)
        private SegmentStatusEnum state;

        @JSONField(ordinal = 3)
        private Long costTime;
        /* 序号*/
        @JSONField(ordinal = 4)
        private Integer seq;

        public Long getCostTime() {
            return costTime;
        }

        public void setCostTime(Long costTime) {
            this.costTime = costTime;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public SegmentStatusEnum getState() {
            return state;
        }

        public void setState(SegmentStatusEnum state) {
            this.state = state;
        }

        public Integer getSeq() {
            return seq;
        }

        public void setSeq(Integer seq) {
            this.seq = seq;
        }

    }

    /**
     * Value type of the dc_info map, one per data center, with fields written in ordinal order.
     */
    public static class DcDetails implements Serializable {
        private static final long serialVersionUID = 7857264615084355484L;

        @JSONField(ordinal = 1)
        private String name;

        @JSONField(ordinal = 2)
        private SegmentStatusEnum status;

        @JSONField(ordinal = 3)
        private String number;

        @JSONField(ordinal = 4)
        private Long startTime;

        @JSONField(ordinal = 5)
        private Long finishTime;

        /**
         * Written and read only through UpgradeModelSerializer and UpgradeModelDeserializer, so
         * any change to its JSON form must be made in both.
         */
        @JSONField(ordinal = 6,serializeUsing = UpgradeModelSerializer.class,deserializeUsing = UpgradeModelDeserializer.class)
        private UpgradeModel upgradeModel;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public SegmentStatusEnum getStatus() {
            return status;
        }

        public void setStatus(SegmentStatusEnum status) {
            this.status = status;
        }

        public Long getStartTime() {
            return startTime;
        }

        public void setStartTime(Long startTime) {
            this.startTime = startTime;
        }

        public Long getFinishTime() {
            return finishTime;
        }

        public void setFinishTime(Long finishTime) {
            this.finishTime = finishTime;
        }

        public UpgradeModel getUpgradeModel() {
            return upgradeModel;
        }

        public void setUpgradeModel(UpgradeModel upgradeModel) {
            this.upgradeModel = upgradeModel;
        }
    }
}
