/*
 * Blocks a patch whose version is below the product version already recorded in every target data
 * center. Each constructor settles the descriptor and the data center ids. _init then reads the
 * first product's name and version and loads the version recorded for that product in each center
 * into dcVersions. doValidate compares those versions with the patch version.
 */
package kd.bos.mc.upgrade.validator;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.util.StringUtils;

/**
 * 数据中心版本校验
 */
public class VersionValidator extends Validator {

    private long envId;
    private List<Long> dcIds;
    private Kdpkgs kdpkgs;
    private String prodVer;
    private String prodNum;
    private Map<Long, String> dcVersions;

    public VersionValidator(long envId, String dcIdStr, Kdpkgs kdpkgs) {
        this.envId = envId;
        this.kdpkgs = kdpkgs;
        this.init(dcIdStr);
    }

    public VersionValidator(long envId, List<Long> dcIds, Kdpkgs kdpkgs) {
        this.envId = envId;
        this.kdpkgs = kdpkgs;
        this.dcIds = dcIds;
        this._init();
    }

    public VersionValidator(long envId, String profilePath) {
        this.envId = envId;
        try {
            // The file name is appended directly, so profilePath must end with a separator; a
            // parse error becomes a KDException with code 101 that carries the parser message.
            this.kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(profilePath + "kdpkgs.xml", Kdpkgs.class);
        } catch (JAXBException | FileNotFoundException e) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(101),
                    String.format(ResManager.loadKDString("解析补丁描述文件异常，%s",
                            "VersionValidator_0", "bos-mc-upgrade", new Object[0]), e.getMessage()));
            throw new KDException(errorCode, new Object[0]);
        }
        // An empty id string makes init fall back to the environment's enabled data centers.
        this.init(StringUtils.getEmpty());
    }

    private void _init() {
        // Only the first product in the descriptor is considered.
        Product product = (Product) kdpkgs.getProducts().iterator().next();
        this.prodVer = product.getVersion();
        this.prodNum = product.getName();
        DynamicObject[] objects = VersionRecordService.listLoadCurrentVersion(dcIds, prodNum);
        if (Objects.isNull(objects)) {
            this.dcVersions = new HashMap<>();
        } else {
            // Keys come from the record's id field; a duplicate id would make toMap throw
            // IllegalStateException.
            this.dcVersions = Arrays.stream(objects).collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("version")));
        }
    }

    private void init(String dcIdStr) {
        if (StringUtils.isNotEmpty(dcIdStr)) {
            // Ids arrive as a comma-separated list such as 1,2; a non-numeric part throws
            // NumberFormatException.
            this.dcIds = Arrays.stream(dcIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        } else {
            this.dcIds = DataCenterService.getEnableDCIDByClusterID(envId);
        }
        this._init();
    }

    /**
     * 所有数据中心均有版本记录且版本都高于补丁版本时，不允许上传升级
     */
    @Override
    protected void doValidate() {
        // Fewer records than data centers means at least one center has no version yet, so the
        // check passes without comparing.
        if (dcVersions.size() < dcIds.size()) {
            return;
        }
        // The upgrade is refused only when every recorded version compares strictly greater than
        // the patch version; a single center whose comparison is zero or negative lets it through.
        if (dcVersions.values().stream().allMatch(dcVer -> Tools.compareVersion(dcVer, prodVer) > 0)) {
            throw new UpdateException(String.format(ResManager.loadKDString("补丁%1$s版本为%2$s，小于当前环境版本，不可进行上传升级。",
                    "VersionValidator_1", "bos-mc-upgrade", new Object[0]), prodNum, prodVer));
        }
    }
}
