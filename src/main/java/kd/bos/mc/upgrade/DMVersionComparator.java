/*
 * Decides whether a DM version is already covered in every listed data center for one product. The
 * constructor takes each center's version from VersionRecordService and, when the database also
 * reports one, keeps the lower of the two, for example 4.5 when the records say 5.0 and the
 * database says 4.5. doCompare removes the centers that do not need the given version and returns
 * true once none are left.
 */
package kd.bos.mc.upgrade;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.mc.upgrade.version.DBVersionFetcher;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.StringUtils;

public class DMVersionComparator implements VersionComparator<String, Boolean> {

    private List<Long> dcIds;

    private Map<Long, String> versionModel;

    public DMVersionComparator(String prodNum, List<String> dcIds) {
        this.dcIds = dcIds.stream().map(Long::parseLong).collect(Collectors.toList());
        Map<Long, String> mcVersions = VersionRecordService.listCurrentProdVersions(this.dcIds, prodNum);
        Map<Long, Map<String, String>> cosmicVersions = DBVersionFetcher.fetchVersion(new HashSet<>(this.dcIds));
        for (Map.Entry<Long, String> entry : mcVersions.entrySet()) {
            Long dcId = entry.getKey();
            String dcVer = entry.getValue();

            String cosmicVer = cosmicVersions.get(dcId).get(prodNum);
            if (StringUtils.isNotEmpty(cosmicVer)) {
                entry.setValue(Tools.compareVersion(cosmicVer, dcVer) > 0 ? dcVer : cosmicVer);
            }
        }

        this.versionModel = mcVersions;
    }

    @Override
    public Boolean doCompare(String version) {

        // With no recorded versions at all, every version counts as covered.
        if (versionModel.isEmpty()) return true;

        Iterator<Long> it = dcIds.iterator();

        while (it.hasNext()) {
            Long dcId = it.next();
            String currVersion = versionModel.get(dcId);
            // A center is removed when it has no version or its version is not above the given
            // one. With centers at 4.0 and 6.0, checking "5.0" removes only the first and returns
            // false. Removals persist, so later calls only check the centers that remain.
            if (StringUtils.isEmpty(currVersion) || Tools.compareVersion(version, currVersion) >= 0)
                it.remove();
        }
        return dcIds.isEmpty();
    }
}
