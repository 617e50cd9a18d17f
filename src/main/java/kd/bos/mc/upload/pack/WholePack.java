/*
 * Groups child patch descriptors by child patch type, filled while WholeSepPack builds its
 * children and read back whole when release lists are updated.
 */
package kd.bos.mc.upload.pack;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.xml.seppkg.KdpkgsV2;

public class WholePack {
    private Map<String/*子补丁类型*/, Set<KdpkgsV2>> childPatches = new HashMap<>();

    public Map<String, Set<KdpkgsV2>> getChildPatches() {
        return childPatches;
    }

    /**
     * For an absent type this returns a new empty set that is not stored in the map.
     */
    public Set<KdpkgsV2> getChildPatches(String patchType) {
        return childPatches.getOrDefault(patchType, new HashSet<>());
    }

    public void setChildPatches(Map<String, Set<KdpkgsV2>> childPatches) {
        this.childPatches = childPatches;
    }

    /**
     * Putting the set back means the first descriptor for a type creates that type's entry.
     */
    public void setChildPatches(String patchType, KdpkgsV2 kdpkgsV2) {
        Set<KdpkgsV2> set = getChildPatches(patchType);
        set.add(kdpkgsV2);
        childPatches.put(patchType, set);
    }

}
