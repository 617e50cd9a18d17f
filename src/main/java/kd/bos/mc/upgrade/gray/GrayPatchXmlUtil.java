/*
 * Locates and parses gray-patch descriptor XML and enforces the checks a patch must pass before a
 * gray upgrade. Paths are built under the gray root segment by joining pieces with the platform
 * separator. Then kdpkgs.xml or a release list is read with dom4j and bound to a JAXB bean, and
 * parse failures are logged and turned into null. The validators read app ids, the app group, the
 * product number or product names, either from a parsed Kdpkgs or from caller values. They ask the
 * gray services whether those are already graying in an environment and throw GrayUpgradeException
 * with a localized message when they are.
 */
package kd.bos.mc.upgrade.gray;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upgrade.ConfigUtils;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.xml.sax.SAXException;

public class GrayPatchXmlUtil {

    private static final Logger LOGGER = LoggerBuilder.getLogger(GrayPatchXmlUtil.class);

    public static final String GRAY_SEP_PATCH_RELEASE_LIST_FILE_NAME = "graySepReleaseList.xml";
    public static final String GRAY_EMER_PATCH_RELEASE_LIST_FILE_NAME = "grayEmerReleaseList.xml";
    public static final String GRAY_LANG_PATCH_RELEASE_LIST_FILE_NAME = "grayLangReleaseList.xml";
    public static final String GRAY_PATCH_RELEASE_LIST_FILE_NAME = "grayReleaseList.xml";


    private GrayPatchXmlUtil() {
    }

    /**
     * Root segment under which gray patch files are placed, ending in the platform separator, e.g.
     * grayPatch/ on a slash-separated system.
     */
    public static String getRootSign() {
        return "grayPatch" + File.separator;
    }

    /**
     * 根据path 获取kdpkgs.xml
     *
     * @param path 相对路径
     */
    public static Kdpkgs getKdpkgs(String path) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        String uri = "";
        try {
            // For path p1 the URI is <root>/grayPatch/p1/kdpkgs.xml; composePath supplies the
            // separators between the pieces.
            uri = composePath(httpRootPath, getRootSign(), path) + "kdpkgs.xml";
            SAXReader reader = new SAXReader();
            // 解析补丁描述文件时不加载外部实体
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return (Kdpkgs) JaxbUtils.xml2Bean(reader.read(uri), Kdpkgs.class);
        } catch (DocumentException | JAXBException | SAXException e) {
            LOGGER.error("get Kdpkgs error, uri -> {}", uri);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    /**
     * Prefixes the gray root, e.g. origin abc gives grayPatch/abc/ with a trailing separator.
     */
    public static String getGrayRelativePath(String origin) {
        return composePath(getRootSign(), origin);
    }

    /**
     * A patch counts as gray only when its app group passes JaxbUtils.nonNull and
     * GrayAppUtils.validate; because of short-circuiting, validate is not called when the first
     * check fails.
     */
    public static boolean isGrayPatch(Kdpkgs kdpkgs) {
        String appGroup = kdpkgs.getAppGroup();
        return JaxbUtils.nonNull(appGroup) && GrayAppUtils.validate(appGroup);
    }


    /**
     * Joins the sorted ids with commas, e.g. apps listing b,a and c give a,b,c; an empty set gives
     * an empty string.
     */
    public static String getAppIds(Kdpkgs kdpkgs) {
        Set<String> ids = listAppIds(kdpkgs);
        return String.join(",", ids);
    }

    /**
     * Only the first product's apps are read, so an empty product collection makes next() throw.
     * The TreeSet drops ids repeated across apps and keeps them in natural order, and apps with an
     * empty id string are skipped.
     */
    public static Set<String> listAppIds(Kdpkgs kdpkgs) {
        Set<String> ids = new TreeSet<>();
        Product next = kdpkgs.getProducts().iterator().next();
        for (App app : next.getApp()) {
            String appIds = app.getAppIds();
            if (StringUtils.isEmpty(appIds)) {
                continue;
            }
            // Ids are split on commas without trimming, so a space next to a comma stays part of
            // the id.
            ids.addAll(Arrays.asList(appIds.split(",")));
        }
        return ids;
    }


    /**
     * Each piece is followed by exactly one separator unless it already ends with one, so for at
     * least one piece the result ends in a separator: (/root/, grayPatch/, p1) gives
     * /root/grayPatch/p1/. An empty piece adds a lone separator, and a null piece throws
     * NullPointerException.
     */
    private static String composePath(String... paths) {
        StringBuilder builder = new StringBuilder();
        String delimiter = File.separator;
        for (String arg : paths) {
            if (arg.endsWith(delimiter)) {
                builder.append(arg);
            } else {
                builder.append(arg).append(delimiter);
            }
        }
        return builder.toString();
    }

    /**
     * 获取最新补丁灰度releaselist
     */
    @Deprecated
    public static SepReleaseList getGraySepReleaseList() {
        String grayPatchWarehouseUrl = UploadUtils.getGrayPatchWarehouseUrl();
        // The warehouse URL is joined to a fixed file name with one separator; any load or binding
        // exception is logged and returns null.
        String fileUrl = grayPatchWarehouseUrl + File.separator + GRAY_SEP_PATCH_RELEASE_LIST_FILE_NAME;
        try {
            Document document = PatchXmlUtil.loadFileByFileUrl(fileUrl);
            return (SepReleaseList) JaxbUtils.xml2Bean(document, SepReleaseList.class);
        } catch (Exception e) {
            LOGGER.error("getGraySepReleaseList error" + ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    /**
     * 获取灰度补丁releaselist
     */
    public static ReleaseList getGrayReleaseList() {
        String grayPatchWarehouseUrl = UploadUtils.getGrayPatchWarehouseUrl();
        // This lookup follows the same steps as the sep release list, but reads
        // grayReleaseList.xml and binds it to ReleaseList; failures of any kind return null.
        String fileUrl = grayPatchWarehouseUrl + File.separator + GRAY_PATCH_RELEASE_LIST_FILE_NAME;
        try {
            Document document = PatchXmlUtil.loadFileByFileUrl(fileUrl);
            return (ReleaseList) JaxbUtils.xml2Bean(document, ReleaseList.class);
        } catch (Exception e) {
            LOGGER.error("getGrayReleaseList error" + ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    /**
     * 补丁中的 appId 在各个环境中不允许灰度中重复
     *
     * @param envId  环境id
     * @param kdpkgs 补丁信息，从中取出appId
     * @throws GrayUpgradeException 消息结构为：应用：<list-of-app>正在灰度中，请完成相应补丁的灰度状态后再上传此补丁进行升级
     */
    @Deprecated
    public static void validateExistAppIds(long envId, Kdpkgs kdpkgs) {
        // Conflicts are the intersection of the patch's ids with the ids currently graying in the
        // environment. They are collected into a TreeSet so the message lists them sorted, e.g.
        // patch a,b,c against graying c,a reports a,c.
        Set<String> existIds = GrayAppUtils.currentAppIds(envId);
        Set<String> appIds = listAppIds(kdpkgs);
        Set<String> collect = appIds.stream().filter(existIds::contains).collect(Collectors.toCollection(TreeSet::new));
        if (!collect.isEmpty()) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("应用：%s正在灰度中，请完成相应补丁的灰度状态后再上传此补丁进行升级", "GrayPatchXmlUtil_0", "bos-mc-upgrade", new Object[0]), String.join(",", collect)));
        }
    }

    /**
     * 补丁中的appId 在 各个环境中不允许灰度中重复
     *
     * @param envId  环境id
     * @param appIds 补丁中的appId，使用 ，列出
     */
    @Deprecated
    public static void validateExistAppIds(long envId, String appIds) {
        Set<String> existIds = GrayAppUtils.currentAppIds(envId);
        // Unlike the Kdpkgs overload, the ids come straight from the caller's comma list and are
        // split without trimming.
        Set<String> idSet = Arrays.stream(appIds.split(",")).collect(Collectors.toCollection(TreeSet::new));
        Set<String> collect = idSet.stream().filter(existIds::contains).collect(Collectors.toCollection(TreeSet::new));
        if (!collect.isEmpty()) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("应用：%s正在灰度中，请完成相应补丁的灰度状态后再上传此补丁进行升级", "GrayPatchXmlUtil_0", "bos-mc-upgrade", new Object[0]), String.join(",", collect)));
        }
    }

    public static void validateExistAppGroup(long envId, String appGroup) {
        // Rejects the upgrade when GrayVersionService reports the app group as already graying in
        // this environment; the group is inserted into the localized message.
        boolean grayingAppGroup = GrayVersionService.isGrayingAppGroup(envId, appGroup);
        if (grayingAppGroup) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("已存在版本标识为%s的补丁正在灰度中，请完成相应补丁的灰度状态后再对此补丁进行升级", "GrayPatchXmlUtil_1", "bos-mc-upgrade", new Object[0]), appGroup));
        }
    }

    public static void validateProdNum(long envId, String prodNum) {
        // Follows the same rule as the app group check, keyed by product number instead.
        boolean grayingProd = GrayVersionService.isGrayingProd(envId, prodNum);
        if (grayingProd) {
            throw new GrayUpgradeException(String.format(ResManager.loadKDString("prodNum为：%s的升级正在灰度中，请完成相应补丁的灰度状态后再对此补丁进行升级", "GrayPatchXmlUtil_2", "bos-mc-upgrade", new Object[0]), prodNum));
        }
    }

    /**
     * 在补丁中不允许出现 cosmic_bos
     */
    public static void validateIllegalProNum(Kdpkgs kdpkgs) {
        // A product named cosmic_bos, compared case-insensitively, rejects the whole patch; the
        // first match throws, so later products are not examined.
        for (Product product : kdpkgs.getProducts()) {
            if ("cosmic_bos".equalsIgnoreCase(product.getName())) {
                throw new GrayUpgradeException(ResManager.loadKDString("不支持平台补丁进行灰度升级", "GrayPatchXmlUtil_3", "bos-mc-upgrade", new Object[0]));
            }
        }
    }
}
