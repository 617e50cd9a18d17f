package kd.bos.mc.upgrade;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.mc.mode.DM;
import kd.bos.mc.utils.Tools;

import org.apache.commons.lang3.StringUtils;

/**
 * Filters the DMs a data center needs.
 */
public class DMFilter {

    private DMFilter() {
    }

    /**
     * Removes from the list, in place, every DM whose version is below the data center's
     * installed version of its product, unless it is forced. A product with no installed version
     * keeps its DMs.
     *
     * @param dms        the DMs, changed in place
     * @param dcVersions the data center's installed versions by product number
     * @return the same list
     */
    public static List<DM> byDCVersion(List<DM> dms, Map<String, String> dcVersions) {
        if (dms == null || dcVersions == null || dcVersions.isEmpty()) {
            return dms;
        }
        Iterator<DM> it = dms.iterator();
        while (it.hasNext()) {
            DM dm = it.next();
            String installed = dcVersions.get(dm.getProductNumber());
            if (StringUtils.isNotEmpty(installed) && !dm.isForce() && Tools.compareVersion(dm.getVer(), installed) < 0) {
                it.remove();
            }
        }
        return dms;
    }
}
