/*
 * Decides whether a patch may be applied to an environment by matching the patch's OEM-or-standard
 * kind against each region the environment reports. Each constructor loads the environment's
 * region map and classifies the patch from one of three sources: a PatchInfo, one descriptor
 * directory, or a list of separate-package descriptors. It then stores the region it expects.
 * match requires every region to equal that expected value. When separate packages disagree on
 * being OEM, the patch is flagged as mixed and match returns false.
 */
package kd.bos.mc.upgrade.validator;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.filter.ValidateException;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.xml.pkg.Kdpkgs;

/**
 * OEM环境与标准环境补丁升级校验
 */
public class OEMExclusionValidator {

    private final long envId;

    private EnvRegion except;

    private boolean isOEMPatch;

    private final Map<Long, EnvRegion> regionMap;

    private boolean isIllegalPatchComplex;

    public static OEMExclusionValidator get(long envId, List<String> paths, boolean wholePatch) {
        if (paths.isEmpty()) {
            throw new ValidateException("params paths is empty!");
        }
        // A whole patch is read from its first path only; separate packages are all read, so that
        // a mix can be detected.
        return wholePatch ? new NormalPatchOEMValidator(envId, paths.get(0)) : new SepPatchOEMValidator(envId, paths);
    }

    public static OEMExclusionValidator get(long envId, PatchInfo patchInfo, boolean wholePatch) {
        return new OEMExclusionValidator(envId, patchInfo, wholePatch);
    }

    OEMExclusionValidator(long envId, PatchInfo patchInfo, boolean wholePatch) {
        this.envId = envId;
        this.regionMap = CosmicInformationServiceHelper.mergeEnvRegion(envId, rs -> rs);
        Map<String, ProductInfo> products = patchInfo.getProductInfo();
        if (products.isEmpty()) {
            throw new ValidateException("products is empty!");
        }
        // The first product sets the expected region; for separate packages, every other product
        // must agree with it.
        ProductInfo firstProd = products.values().stream().findFirst().get();
        if (!wholePatch) {
            this.isOEMPatch = PatchXmlUtil.isOEMPatch(firstProd.getRegionType());
            for (ProductInfo product : products.values()) {
                if (isOEMPatch != PatchXmlUtil.isOEMPatch(product.getRegionType())) {
                    isIllegalPatchComplex = true;
                    break;
                }
            }
        } else {
            // Whole patches are classified by the first product's format version alone, with no
            // mix check.
            this.isOEMPatch = PatchXmlUtil.isOEMISVPatch(firstProd.getFormatVer());
        }
        this.except = isOEMPatch ? EnvRegion.OEM : EnvRegion.STANDARD;
    }

    OEMExclusionValidator(long envId, String path) {
        this.envId = envId;
        this.regionMap = CosmicInformationServiceHelper.mergeEnvRegion(envId, rs -> rs);
        Kdpkgs kdpkgs = PatchXmlUtil.getKdpkgs(CommonUtils.getDirPath(path));
        // A missing descriptor counts as a standard patch.
        this.isOEMPatch = kdpkgs != null && PatchXmlUtil.isOEMISVPatch(kdpkgs);
        this.except = isOEMPatch ? EnvRegion.OEM : EnvRegion.STANDARD;
    }

    OEMExclusionValidator(long envId, List<String> paths) {
        this.envId = envId;
        this.regionMap = CosmicInformationServiceHelper.mergeEnvRegion(envId, rs -> rs);
        this.isOEMPatch = PatchXmlUtil.isOEMPatch(PatchXmlUtil.getSepKdpkgs(paths.get(0)));
        for (String sepPath : paths) {
            // The first path is also compared with itself, which always agrees.
            if (isOEMPatch != PatchXmlUtil.isOEMPatch(PatchXmlUtil.getSepKdpkgs(sepPath))) {
                isIllegalPatchComplex = true;
                break;
            }
        }
        this.except = isOEMPatch ? EnvRegion.OEM : EnvRegion.STANDARD;
    }

    static class NormalPatchOEMValidator extends OEMExclusionValidator {
        public NormalPatchOEMValidator(long envId, String path) {
            super(envId, path);
        }
    }

    static class SepPatchOEMValidator extends OEMExclusionValidator {
        public SepPatchOEMValidator(long envId, List<String> paths) {
            super(envId, paths);
        }
    }

    /**
     * 判断环境中各数据中心的区域是否一致(OEM或标准)
     * @return true 一致
     */
    public boolean isSameRegion() {
        Collection<EnvRegion> values = regionMap.values();
        int size = values.size();
        // A single region is consistent by definition.
        if(size == 1) {
            return true;
        }
        EnvRegion[] array = values.toArray(values.toArray(new EnvRegion[0])) ;
        // Adjacent values are compared, so any single mismatch returns false; an empty map skips
        // the loop and returns true.
        for (int i = 1; i < size; i++) {
            if (array[i - 1] != array[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验是否符合互斥原则，即：
     *      OEM->OEM，标准->标准：成功
     *      其余情况：失败
     *
     * @return true 符合
     */
    public boolean match() {
        if(isIllegalPatchComplex) {
            return false;
        }

        Collection<EnvRegion> values = regionMap.values();
        // An empty region map passes, because no value can differ from the expected one. Example:
        // if OEM is expected and the regions are OEM and STANDARD, the second entry returns false.
        for (EnvRegion value : values) {
            if (value != except) {
                return false;
            }
        }
        return true;
    }
}
