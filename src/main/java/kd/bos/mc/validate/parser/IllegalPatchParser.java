/*
 * Blocks patches whose descriptor lists any package name in the inventory returned by
 * MCResources.getConstellationFiles(). There are two entry paths: the upload constructor reads the
 * descriptor from a directory path, and the update constructor reads it from a parsed document.
 * Both delegate to a private constructor that sets the message type and loads the inventory, then
 * read the package names and the isCosmic6Version flag. check() does nothing when the user has
 * DevOps rights or the flag is false. Otherwise the first listed package found in the inventory
 * raises UploadException or UpdateException, chosen by type.
 */
package kd.bos.mc.validate.parser;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.MCResources;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.upgrade.DocPathValue;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upload.IllegalPatchException;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.PatchUtils;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;

import org.dom4j.Document;
import org.slf4j.Logger;

public class IllegalPatchParser {
    private static final Logger LOG = LoggerBuilder.getLogger(IllegalPatchParser.class);

    /**
     * 错误信息的两种情况
     */
    private static final String TYPE_UPLOAD = "upload";
    private static final String TYPE_UPDATE = "update";

    /**
     * Read once per instance at construction, so a rights change afterwards does not affect an
     * existing parser.
     */
    private final boolean isDevFeature = SystemParam.isWithDevOpsRight();
    private final String type;
    /**
     * 星河补丁的列表
     */
    private final Set<String> inventory;

    /**
     * 是否为Cosmic 6版本环境
     */
    private boolean isCosmic6Version;

    /**
     * 提取的补丁清单
     */
    private Set<String> patches;

    public IllegalPatchParser(Long clusterId, String illegalPatchPath) {
        // The private constructor runs first, so type and inventory are set before the patch names
        // are read.
        this(TYPE_UPLOAD);
        this.patches = readPatches(illegalPatchPath);
        isCosmic6Version = CosmicInformationServiceHelper.isCosmic6Version(clusterId);
    }

    public IllegalPatchParser(List<Long> datacenterIds, DocPathValue docPathValue) {
        this(TYPE_UPDATE);
        // The flag is derived from the datacenter list here rather than from a single cluster.
        isCosmic6Version = CosmicInformationServiceHelper.isCosmic6Version(datacenterIds);
        this.patches = readPatches(docPathValue);
    }

    private IllegalPatchParser(String type) {
        this.type = type;
        inventory = MCResources.getConstellationFiles();
    }

    public void check() {
        // Both conditions bypass the inventory check entirely, so no exception is thrown even for
        // listed packages.
        if (isDevFeature || !isCosmic6Version) {
            // 具备开发运维权限或非Cosmic 6版本时忽略验证
            return;
        }
        // An empty patch set, e.g. a descriptor with no kdpkg entries, passes without any check.
        for (String patch : patches) {
            if (inventory.contains(patch)) {
                // The upload constructor yields UploadException; the update constructor yields
                // UpdateException with its own message.
                if (StringUtils.equals(type, TYPE_UPLOAD)) {
                    throw new UploadException(ResManager.loadKDString("不允许上传私包，请重新选择补丁包", "IllegalPatchParser_0", "bos-mc-upgrade", new Object[0]));
                }
                throw new UpdateException(ResManager.loadKDString("不允许私包升级，请重新选择升级包。", "IllegalPatchParser_1", "bos-mc-upgrade", new Object[0]));
            }
        }
    }

    /**
     * 从描述文件中提取补丁清单
     *
     * @param illegalPatchPath 补丁文件目录路径
     * @return 补丁包名清单
     */
    private Set<String> readPatches(String illegalPatchPath) {
        try {
            Kdpkgs kdpkgs = PatchUtils.getKdpkgs(illegalPatchPath);
            return readPatch(kdpkgs);
        } catch (Exception ex) {
            // Any descriptor reading failure surfaces from the constructor as
            // IllegalPatchException wrapping the cause.
            throw new IllegalPatchException(ex);
        }
    }

    /**
     * 从描述文件中提取补丁清单
     *
     * @param docPathValue 当前实例使用到的补丁文件
     * @return 补丁名清单
     */
    private Set<String> readPatches(DocPathValue docPathValue) {
        try {
            Document document = docPathValue.getDoc();
            // The dom4j document is bound to Kdpkgs, so the update path reads the same structure
            // as the upload path.
            Kdpkgs kdpkgs = JaxbUtils.xml2Bean(document, Kdpkgs.class);
            return readPatch(kdpkgs);
        } catch (Exception ex) {
            throw new IllegalPatchException(ex);
        }
    }

    /**
     * 取补丁包清单
     *
     * @param kdpkgs 补丁描述文件
     * @return 补丁包清单
     */
    private Set<String> readPatch(Kdpkgs kdpkgs) {
        Set<Kdpkg> data = kdpkgs.getKdpkg();
        // A null or empty package set becomes an immutable empty set, which makes check() pass.
        if (data == null || data.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> patches = new HashSet<>(data.size());
        // Only package names are kept; two entries with the same name collapse into one.
        data.forEach(x -> patches.add(x.getName()));
        return patches;
    }


    /**
     * Chooses the localized message variant by type and logs the exception before returning the
     * text.
     */
    private String getMessage(Exception ex) {
        String message;
        if (StringUtils.equals(type, TYPE_UPLOAD)) {
            message = ResManager.loadKDString("解析补丁描述文件失败, 请检查补丁是否完整", "IllegalPatchParser_2", "bos-mc-upgrade", new Object[0]);
        } else {
            message = ResManager.loadKDString("解析补丁描述文件失败, 请检查补丁是否完整。", "IllegalPatchParser_3", "bos-mc-upgrade", new Object[0]);
        }
        LOG.error("readPatches error", ex);
        return message;
    }
}
