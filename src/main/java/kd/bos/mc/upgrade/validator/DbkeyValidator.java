/*
 * Gathers the database source keys that patches carry and checks them against a set of data center
 * ids. Both factory methods reduce their input to a list of configuration carry infos and merge
 * the keys of all of them into one set. They then build the validator, and check hands that set
 * and the ids to DbKeyService. The validator holds no other state, so check can be called more
 * than once with the same inputs.
 */
package kd.bos.mc.upgrade.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.configuration.pojo.Configuration;
import kd.bos.mc.configuration.pojo.ConfigurationCarryInfo;
import kd.bos.mc.filter.ValidateException;
import kd.bos.mc.service.DbKeyService;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

/**
 * 数据库源校验器
 */
public class DbkeyValidator {

    private Set<String> dbkeyInPatch;
    private Set<Long> dcIds;

    // 补丁中的数据库源需要在指定的数据中心可用
    public static DbkeyValidator get(PatchInfo patchInfo, List<Long> dcIds) {
        Set<String> dbkeys = new HashSet<>();
        Map<String, Configuration> configurations = patchInfo.getConfigurations();
        if (Objects.nonNull(configurations)) {
            List<ConfigurationCarryInfo> infos = configurations.values().stream().filter(Objects::nonNull).map(Configuration::getConfigurationCarryInfo).collect(Collectors.toList());
            // Carry infos that come back null are dropped later, in getDbkeysByPatchInfo; with no
            // configurations at all, the key set stays empty.
            dbkeys = getDbkeysByPatchInfo(infos);
        }
        // Copying the ids into a HashSet removes duplicate data center ids.
        return new DbkeyValidator(dbkeys, new HashSet<>(dcIds));
    }
    
    // 按补丁路径解析分包补丁描述文件
    public static DbkeyValidator get(List<String> paths, List<Long> dcIds) {
		if (paths.isEmpty()) {
			throw new ValidateException("params paths is empty!");
		}
		List<ConfigurationCarryInfo> infos = new ArrayList<>(paths.size());
		for (String path : paths) {
			KdpkgsV2 kdpkgsV2 = PatchXmlUtil.getSepKdpkgs(path);
			// A path whose descriptor, or whose carry info, comes back null is skipped rather than
			// failing the whole call.
			if (Objects.nonNull(kdpkgsV2)) {
				ConfigurationCarryInfo info = SepKdpkgsUtils.parseConfigurationCarryInfo(kdpkgsV2, path);
				if (Objects.nonNull(info)) {
					infos.add(info);
				}
			}
		}
		Set<String> dbkeys = getDbkeysByPatchInfo(infos);
		return new DbkeyValidator(dbkeys, new HashSet<>(dcIds));
	}

    public DbkeyValidator(Set<String> dbkeyInPatch, Set<Long> dcIds) {
        this.dbkeyInPatch = dbkeyInPatch;
        this.dcIds = dcIds;
    }

    public void check() {
        DbKeyService.checkDcDbkey(dbkeyInPatch, dcIds);
    }

    private static Set<String> getDbkeysByPatchInfo(List<ConfigurationCarryInfo> configurationCarryInfos) {
        // A key that appears in several patches is kept as a single entry.
        Set<String> dbKeys = new HashSet<>(16);
        for (ConfigurationCarryInfo info : configurationCarryInfos) {
            if (Objects.nonNull(info)) {
                dbKeys.addAll(info.getDbkeys());
            }
        }
        return dbKeys;
    }

}
