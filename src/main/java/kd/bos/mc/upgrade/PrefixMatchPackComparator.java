/*
 * Splits the dm packs of a data center into ordered groups, with earlier groups updated first. In
 * parallel mode every pack goes into one group. Otherwise, custom rules from the environment's
 * sort setting take precedence when present; without them, a built-in chain of prefix groups is
 * used, followed by the configured priority packs, the remaining BD packs and everything else. The
 * priority string and the custom rules are read once, in the constructor, so a comparator reflects
 * the settings at the time it was created.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.framework.Sortable;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.UpgradeOptionService;
import kd.bos.mc.upgrade.pojo.CustomizedPriority;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PrefixMatchPackComparator<PACK extends Sortable>  extends PackComparator<PACK>{

    private static final Logger logger = LoggerBuilder.getLogger(PrefixMatchPackComparator.class);

    /**
     * 是否并行执行升级
     */
    private final boolean isParallelUpgrade;

    /**
     * 优先更新的包，从参数读取，优先级高于默认规则
     */
    private final String priorityDM;

    /**
     * An empty list means no custom rules, and normalOderDcDms then falls back to
     * defaultOderDcDms.
     */
    private final List<CustomizedPriority> customizedPriorityList;

    /**
     * Non-parallel by default.
     */
    PrefixMatchPackComparator(long environmentId){
        this(environmentId, false);
    }

    PrefixMatchPackComparator(long environmentId, boolean isParallelUpgrade){
        this.isParallelUpgrade = isParallelUpgrade;
        // The setting is trimmed and deduplicated once here, and later split on commas by
        // parsePriorityBD and parsePriorityNoBD.
        this.priorityDM = trimAndDistinct(UpgradeOptionService.getPriorityDM(environmentId));
        this.customizedPriorityList = loadCustomizedPriorityList(environmentId);
    }

    @Override
    public List<List<PACK>> oderDcDms(List<PACK> dmList) {
        return this.isParallelUpgrade ? parallelDcDms(dmList) : normalOderDcDms(dmList);
    }

    /**
     * Wraps the input list itself, without copying it, as the only group, so all packs run
     * together.
     */
    public List<List<PACK>> parallelDcDms(List<PACK> dcDM) {
        List<List<PACK>> allSegDms = new ArrayList<>(2);
        allSegDms.add(dcDM);
        return allSegDms;
    }

    public List<List<PACK>> normalOderDcDms(List<PACK> dmList) {
        List<List<PACK>> allSegDms = new ArrayList<>();
        // Custom rules replace the built-in order completely; priorityDM is not consulted on this
        // branch.
        if (CollectionUtils.isEmpty(customizedPriorityList)){
            allSegDms = defaultOderDcDms(dmList);
        }else {
            List<String> fulfilSortDmNames = new ArrayList<>();
            for (CustomizedPriority customizedPriority : customizedPriorityList) {
                // Each rule is matched against the whole input list, so the rules' order in the
                // JSON decides the order of the groups.
                List<PACK> dms = sortDcDms(dmList, customizedPriority.getIncludePrefixes(), customizedPriority.getExcludePrefixes());
                // A rule that matches nothing adds no empty group.
                if (CollectionUtils.isEmpty(dms)) continue;
                fulfilSortDmNames.addAll(dms.stream().map(PACK::getName).collect(Collectors.toList()));
                allSegDms.add(dms);
            }

            // Packs whose names no rule claimed form one last group sorted by name. With rules
            // giving groups [a1] and [b1], the packs c2 and c1 become a final group [c1, c2].
            List<PACK> residueDm = dmList.stream().filter(dm -> !fulfilSortDmNames.contains(dm.getName()))
                    .sorted(Comparator.comparing(PACK::getName)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(residueDm)){
                allSegDms.add(residueDm);
            }
        }

        // Logs the final grouping for both branches, so the order actually used can be checked in
        // the log.
        for (int i = 0;i<allSegDms.size();i++){
            String names = allSegDms.get(i).stream().map(PACK::getName).collect(Collectors.joining(","));
            logger.info("group segDms index [{}] contains the following names: {}",i, names);
        }
        return allSegDms;
    }

    public List<List<PACK>> defaultOderDcDms(List<PACK> dmList){
        List<List<PACK>> allSegDms = new ArrayList<>();
        List<String> dmNameList = mapDMName(dmList);

        //在前面加一些固定的包优先更新
        //最基础的包，建库等
        allSegDms.add(sortDcDms(dmList, "bos-kddm-core", null));
        allSegDms.add(sortDcDms(dmList, "bos-core", null));
        allSegDms.add(sortDcDms(dmList, "bos-open", null));
        allSegDms.add(sortDcDms(dmList, "bos-base", null));

        allSegDms.add(sortDcDms(dmList, "sys-sys-dm", null));
        allSegDms.add(sortDcDms(dmList, "bamp-basedata-dm", null));
        allSegDms.add(sortDcDms(dmList, "ai-aicc,ai-gai", null));
        // The generic bos group excludes the four bos prefixes already given their own earlier
        // groups, so those packs are not pulled in again.
        allSegDms.add(sortDcDms(dmList, "bos", "bos-kddm-core,bos-core,bos-open,bos-base"));
        allSegDms.add(sortDcDms(dmList, "bd-bd,imsc-imbd", null));
        allSegDms.add(sortDcDms(dmList, "imsc-imic,imsc-dmw,sys-ricc,bamp-bastax", null));
        allSegDms.add(sortDcDms(dmList, "fi-bd", null));
        allSegDms.add(sortDcDms(dmList, "scm-pbd", null));
        allSegDms.add(sortDcDms(dmList, "hrmp-hbp-dm", null));
        // Lists the include prefixes of the fixed groups above (plus mc-dm). It grows as each
        // optional group is added, so the final catch-all group excludes everything already
        // placed.
        String exclude
                = "bos,bd-bd,fi-bd,scm-pbd,mc-dm,hrmp-hbp-dm,ai-aicc,ai-gai,imsc-imbd"
                +",imsc-imic,imsc-dmw,sys-ricc,bamp-bastax,sys-sys-dm,bamp-basedata-dm";//"bos-kddm-core,bos-core,bos-open,bos-base"并入bos包

        //拼接剩下的bd包，根据参数中配置的优先级
        String listIncludeBD = listIncludeBD(dmNameList);
        // With priorityDM "a,b,c" and containBD accepting only b, priorityBD is "b" and
        // priorityNoBD is "a,c", so b's group comes before the group for a and c.
        String priorityBD = parsePriorityBD(this.priorityDM);
        String priorityNoBD = parsePriorityNoBD(this.priorityDM);

        // Each optional group is added only when its include string is non-empty, and its prefixes
        // are then appended to exclude.
        if(StringUtils.isNotEmpty(priorityBD)) {
            allSegDms.add(sortDcDms(dmList, priorityBD, exclude));
            exclude = exclude + "," + priorityBD;
        }

        if(StringUtils.isNotEmpty(priorityNoBD)) {
            allSegDms.add(sortDcDms(dmList, priorityNoBD, exclude));
            exclude = exclude + "," + priorityNoBD;
        }

        if(StringUtils.isNotEmpty(listIncludeBD)) {
            allSegDms.add(sortDcDms(dmList, listIncludeBD, exclude));
            exclude = exclude + "," + listIncludeBD;
        }

        // A null include together with the accumulated exclude gathers the rest. trimAndDistinct
        // collapses any prefixes repeated by the appends above.
        allSegDms.add(sortDcDms(dmList, null,trimAndDistinct(exclude)));

        // Fixed prefixes with no matching pack produce empty groups; these are dropped so that
        // only real steps remain.
        allSegDms.removeIf(List::isEmpty);
        return allSegDms;
    }

    protected String parsePriorityBD(String priorityDM){
        if(StringUtils.isEmpty(priorityDM)){
            return "";
        }
        else {
            // Keeps the comma-separated entries that pass containBD, in their original order;
            // parsePriorityNoBD keeps exactly the complement.
            return Arrays.stream(priorityDM.split(",")).filter(containBD).collect(Collectors.joining(","));
        }
    }

    /**
     * An empty or null name list yields "", so the BD group is skipped.
     */
    protected String listIncludeBD(List<String> list){
        if(CollectionUtils.isEmpty(list)) {
            return "";
        }
        return list.stream().filter(containBD).collect(Collectors.joining(","));
    }



    protected String parsePriorityNoBD(String priorityDM) {
        if(StringUtils.isEmpty(priorityDM)) {
            return "";
        }
        else {
            return Arrays.stream(priorityDM.split(",")).filter(containBD.negate())
                    .collect(Collectors.joining(","));
        }
    }

    private List<CustomizedPriority> loadCustomizedPriorityList(long environmentId){
        try {
            String json = EnvironmentService.getCustomDmSortRule(environmentId);
            // An empty value or "#" means no custom rules, so the default order applies.
            if (StringUtils.isEmpty(json)|| "#".equals(json)) {
                return new ArrayList<>();
            }
            // Expects a JSON array whose elements map onto CustomizedPriority with include and
            // exclude prefixes.
            return JSON.parseArray(json, CustomizedPriority.class);
        }
        catch (Exception ex){
            logger.error("getCustomizedPriorityList error", ex);
            String message = ResManager.loadKDString("参数“mc.dm.sort.rule”配置有误，非正确JSON格式，请检查。",
                    "DefaultDMComparator_0", "bos-mc-upgrade");
            // Any failure, whether reading the setting or parsing it, is logged and rethrown as
            // KDException with code 601, so constructing the comparator fails instead of silently
            // using the default order.
            ErrorCode errorCode = new ErrorCode(String.valueOf(601), message);
            throw new KDException(errorCode);
        }
    }
}
