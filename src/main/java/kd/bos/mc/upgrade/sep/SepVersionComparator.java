/*
 * Checks whether every data center meets the minimum product versions that a set of patch packages
 * depend on. Each constructor takes the packages in one of three shapes (package descriptors, a
 * product info map or JSON) plus the installed versions per data center. From these it builds four
 * lower-cased lookup maps: the highest required version per dependency, that dependency's type,
 * each package's own product version, and the data center versions. checkMiniDependVersion merges
 * each center's recorded versions with versions read from the database and with the patch
 * versions, then doCompare lists every dependency that is missing or too low. dependInOne folds
 * such a per-center report into one map.
 */
package kd.bos.mc.upgrade.sep;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.MCVersionUtils;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.VersionComparator;
import kd.bos.mc.upgrade.version.DBVersionFetcher;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Dependency;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SepVersionComparator implements VersionComparator<Map<String, String>, Map<String, String>> {
    /**
     * Highest version any supplied package requires for each dependency, keyed by lower-cased
     * product name; doCompare walks this map.
     */
    protected Map<String, String> sepMiniDependVersion;
    /**
     * Type of the dependency entry whose version won in sepMiniDependVersion; a blank type in a
     * descriptor is stored as "v".
     */
    protected Map<String, String> sepMiniDependType;
    /**
     * Installed versions per data center id, with product names lower-cased by
     * preProcessDataCenterVersion so they match the dependency keys.
     */
    protected Map<Long, Map<String, String>> dcVersions;
    /**
     * Version each supplied package brings for its own product, keyed by lower-cased name; it is
     * merged over the data center versions as if already installed.
     */
    protected Map<String, String> patchVersions;
    /**
     * Version of the management side, checked against the "cosmic_mc" dependency instead of any
     * data center version.
     */
    protected final String mcVersion;

    /**
     * Duplicate product names among the descriptors, ignoring case, stop construction with
     * UpdateException through throwingMerger.
     */
    public SepVersionComparator(List<KdpkgsV2> v2List, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependType = getSepMiniDependentType(v2List);
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(v2List);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * Only the ProductInfo values are used; the product number, not the outer map key, names the
     * patch.
     */
    public SepVersionComparator(Map<String, ProductInfo> productInfoes, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependType = getSepMiniDependentType(productInfoes);
        this.sepMiniDependVersion = getSepMiniDependentVersion(productInfoes);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(productInfoes);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * Each top-level key is a product name whose value object holds "ver" and a "depends" object
     * of "version#type" strings.
     */
    public SepVersionComparator(JSONObject productInfo, Map<Long, Map<String, String>> dcVersions) {
        this.sepMiniDependType = getSepMiniDependentType(productInfo);
        this.sepMiniDependVersion = getSepMiniDependentVersion(productInfo);
        this.dcVersions = preProcessDataCenterVersion(dcVersions);
        this.patchVersions = mapPatchVersions(productInfo);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * mcVersion is assigned here rather than in init because a final field can only be set in a
     * constructor.
     */
    public SepVersionComparator(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        init(v2List, dataCenters);
        this.mcVersion = MCVersionUtils.getMcVersion();
    }

    /**
     * Same derivation as the first constructor, except the data center versions come from the
     * DataCenter objects.
     */
    private void init(List<KdpkgsV2> v2List, List<DataCenter> dataCenters) {
        this.sepMiniDependType = getSepMiniDependentType(v2List);
        this.sepMiniDependVersion = getSepMiniDependentVersion(v2List);
        this.dcVersions = preProcessDataCenterVersion(mapDatacenterVersions(dataCenters));
        this.patchVersions = mapPatchVersions(v2List);
    }

    /**
     * Two packages for the same product, ignoring case, raise UpdateException instead of one
     * silently replacing the other.
     */
    private Map<String, String> mapPatchVersions(List<KdpkgsV2> v2List) {
        return v2List.stream()
                .collect(Collectors.toMap(v -> v.getProduct().getName().toLowerCase(), v -> v.getProduct().getVersion(), throwingMerger()));
    }

    /**
     * Collectors.toMap without a merge function throws IllegalStateException if two products share
     * a number after lower-casing.
     */
    private Map<String, String> mapPatchVersions(Map<String, ProductInfo> productInfoes) {
        return productInfoes.entrySet().stream().collect(Collectors.toMap(x -> x.getValue().getNumber().toLowerCase(), x -> x.getValue().getVersion()));
    }

    /**
     * Keys are lower-cased product names and values the "ver" field; keys differing only by case
     * make toMap throw IllegalStateException.
     */
    private Map<String, String> mapPatchVersions(JSONObject productInfo) {
        return (Map<String, String>) productInfo.entrySet().stream().collect(Collectors.toMap(x -> x.getKey().toLowerCase(), x -> ((JSONObject) x.getValue()).getString("ver")));
    }

    /**
     * A repeated center id makes toMap throw IllegalStateException.
     */
    private Map<Long, Map<String, String>> mapDatacenterVersions(List<DataCenter> dataCenters) {
        return dataCenters.stream().collect(Collectors.toMap(DataCenter::getCenterId, DataCenter::getVersions));
    }

    /**
     * Keeps the strictest requirement per dependency across all packages, since a data center must
     * satisfy every package at once.
     */
    private Map<String, String> getSepMiniDependentVersion(List<KdpkgsV2> v2List) {
        Map<String, String> res = new HashMap<>();
        for (KdpkgsV2 kdpkgsV2 : v2List) {
            Dependencies dependencies = kdpkgsV2.getProduct().getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    /**
     * resVer holds the currently winning version so that the type follows the same maximum; only
     * resType is returned.
     */
    private Map<String, String> getSepMiniDependentType(List<KdpkgsV2> v2List) {
        Map<String, String> resType = new HashMap<>();
        Map<String, String> resVer = new HashMap<>();
        for (KdpkgsV2 kdpkgsV2 : v2List) {
            Dependencies dependencies = kdpkgsV2.getProduct().getDependencies();
            setSepMiniDependentType(resType, resVer, dependencies);
        }
        return resType;
    }

    private Map<String, String> getSepMiniDependentVersion(Map<String, ProductInfo> productInfoes) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, ProductInfo> entry : productInfoes.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            Dependencies dependencies = productInfo.getDependencies();
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private Map<String, String> getSepMiniDependentType(Map<String, ProductInfo> productInfoes) {
        Map<String, String> resType = new HashMap<>();
        Map<String, String> resVer = new HashMap<>();
        for (Map.Entry<String, ProductInfo> entry : productInfoes.entrySet()) {
            ProductInfo productInfo = entry.getValue();
            Dependencies dependencies = productInfo.getDependencies();
            setSepMiniDependentType(resType, resVer, dependencies);
        }
        return resType;
    }

    private Map<String, String> getSepMiniDependentVersion(JSONObject productInfo) {
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, Object> entry : productInfo.entrySet()) {
            JSONObject dependencies = ((JSONObject) entry.getValue()).getJSONObject("depends");
            setSepMiniDependentVersion(res, dependencies);
        }
        return res;
    }

    private Map<String, String> getSepMiniDependentType(JSONObject productInfo) {
        Map<String, String> resType = new HashMap<>();
        Map<String, String> resVer = new HashMap<>();
        for (Map.Entry<String, Object> entry : productInfo.entrySet()) {
            JSONObject dependencies = ((JSONObject) entry.getValue()).getJSONObject("depends");
            setSepMiniDependentType(resType, resVer, dependencies);
        }
        return resType;
    }

    /**
     * Example: package A requires "base" 2.0 and package B requires "BASE" 3.0; both become key
     * "base", and 3.0 replaces 2.0 when Tools.compareVersion ranks it higher. An equal version
     * keeps the first entry.
     */
    private void setSepMiniDependentVersion(Map<String, String> res, Dependencies dependencies) {
        if (Objects.isNull(dependencies)) return;
        Set<Dependency> dependencySet = dependencies.getDependencies();
        if (Objects.isNull(dependencySet) || dependencySet.isEmpty()) return;
        for (Dependency dependency : dependencySet) {
            String name = dependency.getName().toLowerCase();
            String ver = dependency.getVer();
            String curVer = res.get(name);
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                res.put(name, ver);
            }
        }
    }

    /**
     * The type is replaced only on a strictly higher version, so on a tie the type seen first
     * stays.
     */
    private void setSepMiniDependentType(Map<String, String> resType, Map<String, String> resVer, Dependencies dependencies) {
        if (Objects.isNull(dependencies)) return;
        Set<Dependency> dependencySet = dependencies.getDependencies();
        if (Objects.isNull(dependencySet) || dependencySet.isEmpty()) return;
        for (Dependency dependency : dependencySet) {
            String name = dependency.getName().toLowerCase();
            String ver = dependency.getVer();
            String type = dependency.getType();
            type = StringUtils.isBlank(type) ? "v" : type;
            String curVer = resVer.get(name);
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                resType.put(name, type);
                resVer.put(name, ver);
            }
        }
    }

    /**
     * Each value is a "version#type" string and only the part before '#' is used; "5.0#v" yields
     * "5.0".
     */
    private void setSepMiniDependentVersion(Map<String, String> res, JSONObject dependencies) {
        if (Objects.isNull(dependencies) || dependencies.isEmpty()) return;
        for (Map.Entry<String, Object> entry : dependencies.entrySet()) {
            String name = entry.getKey().toLowerCase();
            String verType = String.valueOf(entry.getValue());
            String[] split = verType.split("#");
            String ver = split[0];
            String curVer = res.get(name);
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                res.put(name, ver);
            }
        }
    }

    /**
     * The part after '#' is the type, so "5.0#v" records version "5.0" with type "v".
     */
    private void setSepMiniDependentType(Map<String, String> resType, Map<String, String> resVer, JSONObject dependencies) {
        if (Objects.isNull(dependencies) || dependencies.isEmpty()) return;
        for (Map.Entry<String, Object> entry : dependencies.entrySet()) {
            String name = entry.getKey().toLowerCase();
            String verType = String.valueOf(entry.getValue());
            String[] split = verType.split("#");
            String ver = split[0];
            String type = split[1];
            String curVer = resVer.get(name);
            if (Objects.isNull(curVer) || Tools.compareVersion(ver, curVer) > 0) {
                resType.put(name, type);
                resVer.put(name, ver);
            }
        }
    }

    /**
     * Returns only the data centers with at least one unmet dependency, mapping the center id to
     * product and required version; an empty map means all centers pass.
     */
    public Map<Long, Map<String, String>> checkMiniDependVersion() {
        Map<Long, Map<String, String>> misMatchDC = new HashMap<>();
        Map<Long, Map<String, String>> mergeDCVersion = mergeVersions(dcVersions, patchVersions);
        for (Map.Entry<Long, Map<String, String>> entry : mergeDCVersion.entrySet()) {
            Map<String, String> map = doCompare(entry.getValue());
            if (!map.isEmpty()) {
                misMatchDC.put(entry.getKey(), map);
            }
        }
        return misMatchDC;
    }

    /**
     * Example: the packages require "base" 3.0 and the merged center versions hold "base" 2.5, so
     * the result is {"base": "3.0"}; products the packages do not depend on are never checked.
     */
    @Override
    public Map<String, String> doCompare(Map<String, String> mergeDCVersions) {
        Map<String, String> misMatchVer = new HashMap<>();
        for (Map.Entry<String, String> entry : sepMiniDependVersion.entrySet()) {
            String prod = entry.getKey();
            String dependVer = entry.getValue();
            String dcVer = mergeDCVersions.get(prod);
            // The "cosmic_mc" requirement is judged against mcVersion whatever the data center
            // records, and is skipped for the general check below.
            if ("cosmic_mc".equalsIgnoreCase(prod)) {
                if (Tools.compareVersion(mcVersion, dependVer) < 0) {
                    misMatchVer.put(prod, dependVer);
                }
                continue;
            }
            // A product the data center lacks counts as unmet and is reported with the required
            // version.
            if (StringUtils.isEmpty(dcVer) || Tools.compareVersion(dcVer, dependVer) < 0) {
                misMatchVer.put(prod, dependVer);
            }
        }
        return misMatchVer;
    }

    /**
     * 将数据中心版本（mc表与cosmic表合并后）和补丁版本合并
     */
    private Map<Long, Map<String, String>> mergeVersions(Map<Long, Map<String, String>> dcVersions, Map<String, String> patchVersions) {
        Map<Long, Map<String, String>> res = new HashMap<>(dcVersions.size());
        // Database versions for all centers are fetched in one call keyed by the same center ids.
        Map<Long, Map<String, String>> cosmicDbVersions = DBVersionFetcher.fetchVersion(dcVersions.keySet());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            Map<String, String> mcVersions = entry.getValue();
            Map<String, String> cosmicVersions = cosmicDbVersions.get(entry.getKey());
            res.put(entry.getKey(), mergeMCVersion(mcVersions, cosmicVersions));
        }
        // Patch versions are applied after the per-center merge, so a product being upgraded
        // counts at its new version.
        res.replaceAll((k, v) -> mergeVersion(v, patchVersions));
        return res;
    }

    /**
     * 合并同一数据中心中，cosmic表中和mc表中的版本
     */
    private Map<String, String> mergeMCVersion(Map<String, String> mcVersions, Map<String, String> cosmicVersions) {
        // Union of product names from both sources, so a product recorded in only one of them is
        // still kept.
        Set<String> prods = new HashSet<>(mcVersions.keySet());
        prods.addAll(mcVersions.keySet());
        prods.addAll(cosmicVersions.keySet());
        Map<String, String> res = new HashMap<>(prods.size());
        for (String prod : prods) {
            String dcVer = mcVersions.get(prod);
            String cosmicVer = cosmicVersions.get(prod);
            // When one side is empty the other side's value is taken; when both are present the
            // higher one wins, e.g. mc 2.0 and cosmic 2.1 give 2.1.
            if (StringUtils.isEmpty(dcVer)) {
                res.put(prod, cosmicVer);
            } else if(StringUtils.isEmpty(cosmicVer)){
                res.put(prod, dcVer);
            }else {
                res.put(prod, Tools.compareVersion(cosmicVer, dcVer) > 0 ? cosmicVer : dcVer);
            }
        }
        return res;
    }

    /**
     * 合并dc和补丁版本号
     */
    protected Map<String, String> mergeVersion(Map<String, String> dcVersions, Map<String, String> patchVersions) {
        // Works on a copy, so the caller's map is unchanged; a patch version replaces a center
        // version only when higher or when the center has none. Example: center base 2.0 and patch
        // base 2.1 give 2.1.
        Map<String, String> res = new HashMap<>(dcVersions);
        for (Map.Entry<String, String> entry : patchVersions.entrySet()) {
            String prodName = entry.getKey();
            String patchVer = entry.getValue();
            String dcVer = dcVersions.get(prodName);
            if (StringUtils.isEmpty(dcVer)) {
                res.put(prodName, patchVer);
            } else {
                if (Tools.compareVersion(patchVer, dcVer) > 0) {
                    res.put(prodName, patchVer);
                }
            }
        }
        return res;
    }

    /**
     * 将多个数据中心最低依赖版本转换成单个数据中心最低依赖版本
     */
    public Map<String, String> dependInOne(Map<Long, Map<String, String>> dependVersion) {
        // Null or empty input returns an immutable empty map.
        if (MapUtils.isEmpty(dependVersion)) {
            return Collections.emptyMap();
        }
        Map<String, String> depend = new HashMap<>(dependVersion.size());
        for (Map<String, String> value : dependVersion.values()) {
            for (Map.Entry<String, String> p : value.entrySet()) {
                String prodName = p.getKey();
                String prodVer = p.getValue();
                String dependVer = depend.get(prodName);
                // Keeps the highest required version across centers: center 1 requiring base 3.0
                // and center 2 requiring base 3.1 give base 3.1.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(dependVer) || Tools.compareVersion(prodVer, dependVer) > 0) {
                    depend.put(prodName, prodVer);
                }
            }
        }
        return depend;
    }

    /**
     * Merge function that never merges: any key collision in toMap throws UpdateException with the
     * localized duplicate-patch message.
     */
    private static <T> BinaryOperator<T> throwingMerger() {
        return (u, v) -> {
            throw new UpdateException(ResManager.loadKDString("存在重复的补丁", "SepVersionComparator_0", "bos-mc-upgrade"));
        };
    }

    /**
     * Copies each center's versions with lower-cased keys; if two keys differ only by case, the
     * one iterated later overwrites the other.
     */
    private Map<Long, Map<String, String>> preProcessDataCenterVersion(Map<Long, Map<String, String>> dcVersions) {
        Map<Long, Map<String, String>> res = new HashMap<>(dcVersions.size());
        for (Map.Entry<Long, Map<String, String>> entry : dcVersions.entrySet()) {
            Map<String, String> versions = new HashMap<>(entry.getValue().size());
            for (Map.Entry<String, String> versionEntry : entry.getValue().entrySet()) {
                versions.put(versionEntry.getKey().toLowerCase(), versionEntry.getValue());
            }
            res.put(entry.getKey(), versions);
        }
        return res;
    }
}
