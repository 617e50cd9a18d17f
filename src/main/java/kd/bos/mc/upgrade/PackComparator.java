/*
 * Base for grouping sortable packs by data center priority. Subclasses implement the grouping in
 * oderDcDms. The protected helpers filter packs by comma-separated name prefixes, sort them by
 * name, collect distinct trimmed names, and normalise comma-separated lists.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.mc.core.framework.Sortable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 比较器
 */
public abstract class PackComparator<PACK extends Sortable> {

    /**
     * 标识优先加载的数据中心，为列表中按数据中心顺序的加载
     * 分包比较器，将相同优先加载的数据中心分为同一大类
     */
    public abstract List<List<PACK>> oderDcDms(List<PACK> dcDms);

    /**
     * Exclusion runs after inclusion, so an exclude prefix wins. For example, names [bd_a, sys_b,
     * bd_c] with include "bd" and exclude "bd_c" give [bd_a]. An empty include list keeps every
     * pack. Prefixes are not trimmed, so " bd" does not match "bd_a".
     */
    protected List<PACK> sortDcDms(List<PACK> segDMs, String includePrefixes, String excludePrefixes) {
        List<PACK> segDms = new ArrayList<>();

        String[] includeArr = StringUtils.isNotEmpty(includePrefixes) ? includePrefixes.split(",") : new String[]{};
        String[] excludeArr = StringUtils.isNotEmpty(excludePrefixes) ? excludePrefixes.split(",") : new String[]{};


        for (PACK dm : segDMs) {
            if (ArrayUtils.isNotEmpty(includeArr)) {
                for (String prefix : includeArr) {
                    // A name matching several include prefixes is added only once.
                    if (dm.getName().startsWith(prefix)) {
                        segDms.add(dm);
                        break;
                    }
                }
            } else {
                segDms.add(dm);
            }
        }

        if (ArrayUtils.isNotEmpty(excludeArr)) {
            for (String prefix : excludeArr) {
                segDms.removeIf(dm -> dm.getName().startsWith(prefix));
            }
        }

        segDms.sort(Comparator.comparing(PACK::getName));
        return segDms;
    }


    protected List<String> mapDMName(List<PACK> dcDM) {
        if (CollectionUtils.isEmpty(dcDM)) {
            return new ArrayList<>(0);
        }
        // Names are trimmed before de-duplication, so "a" and "a " collapse into one entry; order
        // of first appearance is kept.
        return dcDM.stream().map(PACK::getName).map(String::trim).distinct().collect(Collectors.toList());
    }


    /**
     * Matches "bd" anywhere in the string, not only as a prefix.
     */
    public static final Predicate<String> containBD = s -> s.contains("bd");

    protected String trimAndDistinct(String priorityDM) {
        if (StringUtils.isEmpty(priorityDM)) {
            return "";
        }
        // Splits on commas, trims each part and removes duplicates. For example, "a, b,a" gives
        // "a,b".
        return Arrays.stream(priorityDM.split(",")).filter(StringUtils::isNotEmpty).map(String::trim).distinct().collect(Collectors.joining(","));
    }

}
