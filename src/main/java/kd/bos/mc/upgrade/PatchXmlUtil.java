/*
 * Reads patch repository description files (release lists, each patch's kdpkgs.xml, ptcList.xml
 * and some JSON) from the configured root, which is either an HTTP URL or a Windows-style local
 * path, and turns them into dom4j Documents, JAXB beans or JSON records. The classic release-list
 * path loads every listed patch's kdpkgs.xml and stamps it with a modify time. The SEP path fans
 * each product out to a shared thread pool, probes that product's versions from newest down until
 * a kdpkgs.xml can be read, and builds one JSON summary per product, sorted newest first. The
 * format version read from the document's `format` element selects the XML parser and classifies
 * patches (SEP, OEM, type codes). The remaining helpers validate and filter beans, join release
 * times and display names while discarding "null" text, and render a patch detail as markdown for
 * a modal form.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.entity.VersionMutexRuleEntity;
import kd.bos.mc.mode.DM;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.upgrade.pojo.PatchDetail;
import kd.bos.mc.upgrade.sep.SepKdpkgsUtils;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.SAXReaderFactory;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.ReleaseTimeWrapper;
import kd.bos.mc.version.StdDisplayNameWrapper;
import kd.bos.mc.xml.pkg.App;
import kd.bos.mc.xml.pkg.Format;
import kd.bos.mc.xml.pkg.Kdpkg;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.mc.xml.seppkg.Dependencies;
import kd.bos.mc.xml.seppkg.Dependency;
import kd.bos.mc.xml.seppkg.Description;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.mc.xml.seppkg.Region;
import kd.bos.mc.xml.seppkg.ptc.PtcList;
import kd.bos.mc.xml.seppkg.releasefile.Field;
import kd.bos.mc.xml.seppkg.releasefile.Patch;
import kd.bos.mc.xml.seppkg.releasefile.SepReleaseList;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

/**
 * 补丁解析工具类
 */
public class PatchXmlUtil {
    private static final Logger LOGGER = LoggerBuilder.getLogger(PatchXmlUtil.class);

    /**
     * Shared by every parseSepReleaseList call: each SEP product becomes one submitted task, and
     * the caller blocks on the futures in submission order.
     */
    private static final ThreadPool PATCH_LOADING_EXECUTOR = ThreadPools.newCachedThreadPool("patchLoadingExecutor",
            0,
            5);

    /**
     * Falls back to the literal "unknown" when the release time is empty or the text "null" in any
     * case, otherwise returns it trimmed. The field is public and not final, so assigning a new
     * wrapper changes getReleaseTime(Product) for every caller.
     */
    public static ReleaseTimeWrapper<Product> releaseTimeWrapper = product ->
            StringUtils.isEmpty(filterNullOrEmpty(product.getReleaseTime())) ?
                    "unknown" : filterNullOrEmpty(product.getReleaseTime());

    /**
     * Uses the product version when the display name is empty or "null"; for example a display
     * name "NULL" with version "1.2" yields "1.2". Public and reassignable, like the other
     * wrappers.
     */
    public static DisplayNameWrapper<Product> displayNameWrapper = product ->
            StringUtils.isEmpty(filterNullOrEmpty(product.getDisplayName())) ?
                    product.getVersion() : filterNullOrEmpty(product.getDisplayName());

    /**
     * Same fallback as displayNameWrapper but for the standard display name;
     * getStdDisplayName(Product) goes through it.
     */
    public static StdDisplayNameWrapper<Product> stdDisplayNameWrapper = product ->
            StringUtils.isEmpty(filterNullOrEmpty(product.getStdDisplayName())) ?
                    product.getVersion() : filterNullOrEmpty(product.getStdDisplayName());

    private PatchXmlUtil() {
    }

    /**
     * 获取默认补丁
     *
     * @return 默认补丁
     */
    public static DocPathValue getDefaultPatchDoc() {
        // parseReleaseList re-reads the release list and every listed patch on each call, so this
        // is as costly as a full scan. The first entry in release-list order whose path ends with
        // "latest" wins; null when none does or loading fails.
        for (DocPathValue doc : parseReleaseList()) {
            if (doc.getPath().endsWith("latest")) {
                return doc;
            }
        }
        return null;
    }

    public static String getMcPksPath() {

        // Null propagates when the user dir does not resolve to a directory; otherwise kdpkgs.xml
        // is placed directly under the parent of that directory.
        String root = getRootPath();
        if (Objects.isNull(root)) {
            return null;
        }

        return root + File.separator + PKS_FILENAME;
    }

    private static String getRootPath() {

        // A trailing separator of either slash style is added only when missing, so the value is
        // not given a doubled separator.
        String userDir = SystemParam.getUserDir();
        if (!userDir.endsWith("/") && !userDir.endsWith("\\")) {
            userDir += File.separator;
        }

        File root = new MCFile(userDir).getFile();
        // Returns the parent of the resolved directory, so the kdpkgs.xml path sits beside the
        // user dir rather than inside it.
        if (!root.isDirectory()) {
            return null;
        }

        return root.getParent();
    }

    /**
     * 加载补丁
     *
     * @param path 相对路径 不以'/'开头
     * @return 补丁xml, 包括补丁路径
     */
    public static DocPathValue loadFileByPath(String path) throws RuntimeException {
        // Local mode is picked when the configured HTTP root passes Tools.isWindowsLoaclPath.
        return loadFileByPath(path, Tools.isWindowsLoaclPath(ConfigUtils.getHttpRootPath()));
    }

    /**
     * 加载补丁
     *
     * @param path    相对路径 不以'/'开头
     * @param isLocal true:本地补丁; false:远程补丁
     * @return 补丁xml, 包括补丁路径
     * @see kd.bos.mc.upgrade.PatchXmlUtil#loadFileByPath(String)
     */
    public static DocPathValue loadFileByPath(String path, boolean isLocal) {
        final String configPath = ConfigUtils.getHttpRootPath();
        final String httpRootPath = configPath + "/";
        String fileUrl = httpRootPath + path + fileName;
        if (isLocal) {
            fileUrl = Windows.getTruePath(configPath) + path + windowsFileName;
        }

        // loadFileByFileUrl throws a RuntimeException when the file cannot be read, so this
        // overload never returns a value holding a null document.
        return new DocPathValue(loadFileByFileUrl(fileUrl), path);
    }

    /**
     * 远程获取补丁包下的ptclist.xml
     *
     * @param path 补丁包路径
     * @return PtcList
     */
    public static PtcList loadPtcList(String path) {
        boolean isWindows = Tools.isWindowsLoaclPath(ConfigUtils.getHttpRootPath());
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (isWindows) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        try {
            SAXReader saxReader = SAXReaderFactory.getSAXReader();
            // Reads ptcList.xml under root + path; read or binding failures are logged and turned
            // into null, which callers serialise as JSON "null".
            return (PtcList) JaxbUtils.xml2Bean(saxReader.read(httpRootPath + path + PTC_LIST_FILENAME), PtcList.class);
        } catch (DocumentException | JAXBException e) {
            LOGGER.error("get ptcList profile failed. path : {}, exMsg: {}", path, e);
            return null;
        }
    }

    /**
     * 解析xml文件
     *
     * @return 补丁路径集合
     */
    public static List<DocPathValue> parseReleaseList() {

        // The Windows flag here comes from the warehouse path starting with "file:", a different
        // test from the one loadFileByPath(String) applies to the HTTP root.
        final String path = ConfigUtils.getPatchWareHousePath();
        final boolean isWindows = path.startsWith("file:");

        return parseReleaseList(isWindows, path);
    }

    /**
     * 解析xml文件
     *
     * @param isWindows 是否是windows环境
     * @param releaseListPath  补丁仓库地址 D:/patch
     * @return 补丁路径集合
     */
    public static List<DocPathValue> parseReleaseList(final boolean isWindows, final String releaseListPath) {
        // The list is always returned, never null; any failure below yields what was collected so
        // far.
        List<DocPathValue> result = new ArrayList<>();

        Document releaseListDoc;
        try {
            if (isWindows) {
                // Local mode reads releaselist.xml from the true path of the given warehouse
                // location.
                String remoteFile = Windows.getTruePath(releaseListPath) + RELEASE_LIST_XML_FILE_NAME;
                releaseListDoc = loadFileByFileUrl(remoteFile);

            } else {
                // Remote mode reads releaselist.xml from the configured HTTP root.
                String rootHttpUrl = ConfigUtils.getHttpRootPath() + "/";
                final String url = rootHttpUrl + RELEASE_LIST_XML_FILE_NAME;
                releaseListDoc = loadFileByFileUrl(url);
            }
        } catch (Exception e) {
            // A release list that cannot be loaded is logged and reported as an empty list rather
            // than an exception.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return result;
        }

        try {
            ReleaseList releaseList = (ReleaseList) JaxbUtils.xml2Bean(releaseListDoc, ReleaseList.class);
            // A document that binds to nothing gives an empty list.
            if (Objects.isNull(releaseList)) {
                return result;
            }

            for (RFile file : releaseList.getFiles()) {
                // Entries without a path cannot be located and are skipped.
                if (StringUtils.isEmpty(file.getPath())) {
                    continue;
                }

                try {
                    // Each patch is loaded in the same local or remote mode as the release list
                    // itself.
                    DocPathValue doc = loadFileByPath(file.getPath(), isWindows);
                    // The pattern has no separator between day and hour, so modifyTime must be
                    // written that way or parsing throws and the entry is dropped.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
                    String modifyTime = file.getModifyTime();
                    // Entries without a modify time are stamped with the current service time.
                    Date time = TimeServiceHelper.now();
                    if (StringUtils.isNotBlank(modifyTime)) {
                        time = sdf.parse(modifyTime);
                    }
                    doc.setModifyTime(time);
                    // A patch that fails to load or whose time fails to parse is silently skipped,
                    // and the loop carries on with the next entry.
                    result.add(doc);
                } catch (Exception ignore) {

                }
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }

    /**
     * 解析补丁信息 带补丁时间,且从远程补丁仓库获取信息
     *
     * @param fileUrl     补丁文件的完整路径
     * @param dcVersions  mc中各产品版本号
     * @param productType sep补丁类型，用于区分不同包类型（正式，紧急，入门包...），
     * @return 解析的补丁信息
     */
    public static List<JSONObject> parseSepReleaseList(String fileUrl, JSONObject dcVersions, String productType) {
        List<JSONObject> results = new ArrayList<>();
        try {
            // A missing or unreadable SEP release file yields an empty list.
            SepReleaseList sepReleaseList = getSepReleaseList(fileUrl);
            if (Objects.isNull(sepReleaseList)) {
                return results;
            }

            // Futures are kept in product order; results are later rebuilt in that order before
            // sorting.
            List<Future<JSONObject>> futures = new LinkedList<>();
            //多线程获取补丁信息
            for (kd.bos.mc.xml.seppkg.releasefile.Product product : sepReleaseList.getProducts()) {

                // Each task returns an empty JSONObject to mean "skip this product"; those are
                // removed after all tasks finish.
                futures.add(PATCH_LOADING_EXECUTOR.submit(() -> {
                    JSONObject empty = new JSONObject();
                    if (product == null || product.getField() == null) {
                        return empty;
                    }

                    Field field = product.getField();
                    TreeSet<Patch> patches = field.getPatches();

                    // The candidate set is sorted by negated compareVersion, i.e. highest version
                    // first, and is seeded with "0.1" so there is always at least one candidate.
                    // Patches 1.0 and 1.2 give the probe order 1.2, 1.0, 0.1. Versions the
                    // comparator treats as equal collapse into one entry.
                    String maxVer = "0.1";
                    Set<String> orderVer = new TreeSet<>((v1, v2) -> -Tools.compareVersion(v1, v2));
                    orderVer.add(maxVer);

                    // Reverse order keeps the newest modify time first, which is read later as the
                    // product's modifyTime.
                    TreeSet<Date> modifyTimes = new TreeSet<>(Comparator.reverseOrder());
                    // A separate formatter per task keeps the non-thread-safe SimpleDateFormat off
                    // shared threads.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmss");
                    for (Patch patch : patches) {
                        orderVer.add(patch.getVer());
                        String modifyTime = patch.getModifyTime();
                        if (StringUtils.isNotBlank(modifyTime)) {
                            // A parse failure here fails the whole task; future.get then throws
                            // and the outer catch returns whatever was gathered without the empty
                            // filter or the sort.
                            modifyTimes.add(sdf.parse(modifyTime));
                        }
                    }

                    // 找出远程补丁仓库中，版本最大的补丁信息
                    String productName = product.getName();
                    String name = field.getName();
                    KdpkgsV2 kdpkgsV2 = null;
                    String path = "";
                    // Probes from the highest version down; the first one with a readable
                    // kdpkgs.xml wins and maxVer keeps it. With productType "emergency", product
                    // "cosmic_bos", field "bos" and version "1.2" the Unix path is
                    // "kingdee/emergency/cosmic_bos/bos/1.2/". Each probe is a separate read.
                    for (String ver : orderVer) {
                        maxVer = ver;
                        final String relativePath = "kingdee" + File.separator
                                + formatRootSign(productType) + productName + File.separator + name + File.separator + maxVer + File.separator;
                        kdpkgsV2 = getSepKdpkgs(relativePath);
                        if (Objects.nonNull(kdpkgsV2)) {
                            path = relativePath;
                            break;
                        }
                    }
                    // No version had a readable kdpkgs.xml, or it had no product element: the
                    // product is dropped.
                    if (Objects.isNull(kdpkgsV2) || kdpkgsV2.getProduct() == null) {
                        return empty;
                    }

                    JSONObject result = new JSONObject();
                    // The products key joins product name, field name and the found version with
                    // "#__".
                    String products = productName + "#__" + name + "#__" + maxVer;
                    // Case-insensitive: a key containing "constellation_epm" or
                    // "constellation_bcm" together with "constellation_epbc" is dropped.
                    if ((products.toLowerCase().contains("constellation_epm")
                            || products.toLowerCase().contains("constellation_bcm")) && products.toLowerCase()
                                    .contains("constellation_epbc")) {
                        return empty;
                    }
                    // The name shown is the field's Chinese name, "_", then the SEP display name
                    // of the found kdpkgs.xml.
                    String displayName = field.getNameCN() + "_" + SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2);

                    result.put("number", productName.toLowerCase());
                    result.put("name", displayName);
                    result.put("productName", getProductOwn(kdpkgsV2));
                    // getPatchType may give null for an unknown format version, so "type" can be
                    // absent.
                    String type = getPatchType(kdpkgsV2);
                    result.put("type", type);
                    // Only "ptcm" packages carry a serialised ptcList read from the same directory
                    // as the found kdpkgs.xml.
                    if (StringUtils.equals(type, "ptcm")) {
                        PtcList ptcList = loadPtcList(path);
                        result.put("ptcList", JSON.toJSONString(ptcList));
                    }
                    result.put("products", products);
                    result.put("isv", kdpkgsV2.getIsv());
                    String increment = kdpkgsV2.getIncrement();
                    // Normalised to exactly "1" or "0"; any other value, including null, becomes
                    // "0".
                    if (increment == null || !StringUtils.equals(increment, "1")) {
                        increment = "0";
                    }
                    result.put("increment", increment);

                    Description description = kdpkgsV2.getDescription();
                    String desc = description != null ? StringUtil.replaceBlank(description.getContent()) : "";
                    result.put("desc", desc);
                    // Release time is rewritten from yyyyMMdd to yyyy-MM-dd by
                    // DateUtils.translateFormat.
                    String releaseTime = DateUtils.translateFormat(kdpkgsV2.getReleaseTime(), "yyyyMMdd", "yyyy-MM-dd");
                    result.put("releaseTime", releaseTime);
                    //补丁包路径
                    result.put("path", path);
                    //补丁包版本号
                    result.put("ver", maxVer);

                    //mc中无该产品版本号，或补丁包中的产品版本号不小于 mc中的版本号
                    String dcVer = dcVersions.getString(productName.toLowerCase());
                    // dcVersions is looked up by lower-cased product name. needUpgrade is true
                    // when the data center has no version or the found version is not lower:
                    // maxVer "1.2" against dcVer "1.2" or "1.1" gives true, against "1.3" gives
                    // false.
                    boolean isNeedUpgrade = StringUtils.isBlank(dcVer) || (Tools.compareVersion(maxVer, dcVer) >= 0);
                    result.put("needUpgrade", isNeedUpgrade);

                    //依赖产品号和版本号
                    JSONObject depends = new JSONObject();
                    // Dependency fields are only set when the product lists at least one
                    // dependency.
                    Dependencies dependencies = kdpkgsV2.getProduct().getDependencies();
                    if (dependencies != null && dependencies.getDependencies() != null
                            && !dependencies.getDependencies().isEmpty()) {
                        // The text starts with a localised header, then one line per dependency
                        // such as "COSMIC_BOSV1.2", separated by CRLF with none after the last.
                        StringBuilder builder = new StringBuilder(ResManager.loadKDString("依赖产品：\r\n",
                                "PatchXmlUtil_0", "bos-mc-upgrade", new Object[0]));
                        int i = 1;
                        int size = dependencies.getDependencies().size();
                        for (Dependency dependency : dependencies.getDependencies()) {
                            String dependProName = dependency.getName();
                            String dependProVer = dependency.getVer();
                            String dependProType = dependency.getType();
                            builder.append(dependProName.toUpperCase()).append('V').append(dependProVer);
                            if (i < size) {
                                builder.append("\r\n");
                            }
                            // Machine-readable form: lower-cased name mapped to "version#type",
                            // e.g. "cosmic_bos" -> "1.2#v"; a null type is concatenated as the
                            // text "null".
                            depends.put(dependProName.toLowerCase(), dependProVer + "#" + dependProType);
                            i++;
                        }
                        result.put("dependOn", builder.toString());
                        result.put("depends", JSON.toJSONString(depends));
                    }

                    // modifyTime is the newest patch time from the release file, or now when no
                    // patch has one.
                    Date time = TimeServiceHelper.now();
                    if (!modifyTimes.isEmpty()) {
                        time = modifyTimes.first();
                    }
                    result.put("modifyTime", time);
                    return result;
                }));

            }

            // Blocks on each task in submission order; an exception from any task ends collection
            // here.
            for (Future<JSONObject> future : futures) {
                results.add(future.get());
            }
            // 去除无效的补丁数据
            results.removeIf(JSONObject::isEmpty);
            // Sorts newest modifyTime first across all products.
            results.sort((x, y) -> y.getDate("modifyTime").compareTo(x.getDate("modifyTime")));

        } catch (Exception ex) {
            // Any failure is logged and the partial list returned, never thrown.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
        }

        return results;
    }

    /**
     * Reads filename under the warehouse path, building the location with getDirPath in local mode
     * and getUrlPathWithSeparator otherwise. Every failure, including load and binding, is logged
     * at info level and returns null; the cast to T is unchecked.
     */
    public static <T> T parseXml(boolean isWindowsLocalPath, String patchWareHousePath, String filename, Class<T> bean) {

        try {
            Document doc;
            if (isWindowsLocalPath) {
                String remoteFile = CommonUtils.getDirPath(patchWareHousePath) + filename;
                doc = loadFileByFileUrl(remoteFile);
            } else {
                String xmlPath = CommonUtils.getUrlPathWithSeparator(patchWareHousePath) + filename;
                doc = loadFileByFileUrl(xmlPath);
            }

            return (T) JaxbUtils.xml2Bean(doc, bean);
        } catch (Exception e) {
            LOGGER.info(e.getMessage());
            return null;
        }

    }

    /**
     * No maximum means every patch is accepted, and a patch without a format version is always
     * rejected.
     */
    public static boolean checkPatchFormatVersion(DocPathValue docPathValue, String maxXmlVersion) {
        if (StringUtils.isEmpty(maxXmlVersion)) {
            return true;
        }
        String ver = getPatchFormatVersion(docPathValue);
        if (StringUtils.isEmpty(ver)) {
            return false;
        }

        // Plain String compareTo, so versions are compared character by character: maximum "1.4"
        // accepts "1.2" ('4' > '2') and "1.4", and rejects "2.0".
        int check = maxXmlVersion.compareTo(ver);
        return check == 0 || check > 0;
    }

    /**
     * 根据补丁version选取对应的xml解析器
     *
     * @param docPathValue  补丁文档和路径key value结构
     * @param productNumber 产品编码
     * @param dataCenters   数据中心
     * @param environment   环境
     * @return xml解析器
     */
    public static AbstractXmlParser getXmlParser(DocPathValue docPathValue, String productNumber,
                                                 List<DataCenter> dataCenters, Environment environment) {
        return getXmlParser(docPathValue, productNumber, dataCenters, environment, null);
    }

    public static AbstractXmlParser getXmlParser(DocPathValue docPathValue, String productNumber,
                                                 List<DataCenter> dataCenters, Environment environment, List<String> customDmNames) {
        // A patch without a format version stops here with error code 625.
        String ver = getPatchFormatVersion(docPathValue);
        if (StringUtils.isEmpty(ver)) {
            ErrorCode error = new ErrorCode(String.valueOf(625),
                    ResManager.loadKDString("补丁格式无法解析。请检查补丁格式版本是否为空。", "PatchXmlUtil_1",
                            "bos-mc-upgrade", new Object[0]));
            throw new KDException(error);
        }

        AbstractXmlParser parser = null;

        // Only the versions in XML_PARSER_GROUP_V1 get XmlParserV1; any other, SEP versions
        // included, falls through to the second 625 error.
        if (ArrayUtils.contains(XML_PARSER_GROUP_V1, ver)) {
            parser = new XmlParserV1(docPathValue, productNumber, dataCenters, environment, customDmNames);
        }

        if (Objects.isNull(parser)) {
            ErrorCode error = new ErrorCode(String.valueOf(625),
                    ResManager.loadKDString("无适用于当前补丁的解析器，或补丁格式不正确", "PatchXmlUtil_2",
                            "bos-mc-upgrade", new Object[0]));
            throw new KDException(error);
        }
        return parser;
    }

    /**
     * Shared loader for local and remote locations; it never returns null, since a read failure is
     * logged with a localised message and rethrown as a RuntimeException carrying the cause.
     */
    public static Document loadFileByFileUrl(String fileUrl) {
        SAXReader reader = SAXReaderFactory.getSAXReader();
        Document doc;
        try {
            doc = reader.read(fileUrl);
        } catch (DocumentException e) {
            LOGGER.error(String.format(
                        ResManager.loadKDString("文件读取失败,{%1$s}，文件地址：{%2$s}", "PatchXmlUtil_3",
                                "bos-mc-upgrade", new Object[0]),
                        e.getMessage(), fileUrl));
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("读取文件%1$s失败,%2$s", "PatchXmlUtil_4",
                                    "bos-mc-upgrade", new Object[0]),
                            fileUrl, e.getMessage()),
                    e);
        }
        return doc;
    }

    private static String getPatchFormatVersion(DocPathValue docPathValue) {
        return getPatchFormatVersion(docPathValue.getDoc());
    }

    /**
     * 获取补丁的格式版本
     *
     * @param doc 补丁文档
     * @return 版本
     */
    public static String getPatchFormatVersion(Document doc) {
        // Only direct children of the root are scanned. The first `format` element with a
        // non-empty ver attribute wins, and later `format` elements are tried when earlier ones
        // lack it. `<kdpkgs><format ver="1.0"/></kdpkgs>` gives "1.0"; no match gives null.
        Element root = doc.getRootElement();

        List<Element> childElements = root.elements();
        for (Element e : childElements) {
            if (!"format".equals(e.getName())) {
                continue;
            }
            Attribute v = e.attribute("ver");
            if (Objects.isNull(v)) {
                continue;
            }
            String ver = v.getText();
            if (StringUtils.isEmpty(ver)) {
                continue;
            }

            return ver;
        }

        return null;
    }

    /**
     * Missing attributes default to "", and an element is skipped only when both are blank. A
     * format with type "ptc" and no ver yields ("ptc", ""); null when no format element qualifies.
     */
    public static Tuple<String, String> getPatchFormatAttributes(Document doc) {
        Element root = doc.getRootElement();

        List<Element> childElements = root.elements();
        for (Element e : childElements) {
            if (!StringUtils.equals("format", e.getName())) {
                continue;
            }
            String type = e.attributeValue("type", "");
            String ver = e.attributeValue("ver", "");
            if (!StringUtils.isNotBlank(type) && !StringUtils.isNotBlank(ver)) {
                continue;
            }

            return new Tuple<>(type, ver);
        }

        return null;
    }

    /**
     * 获取补丁号 { "name": "cosmic_bos" }
     *
     * @param doc 补丁文档
     * @return 补丁号
     */
    public static String getPatchProductNumber(Document doc) {
        // Same scan as the format version but over `product` elements and their name attribute.
        // Returns "" instead of null when nothing matches, so callers can compare the result
        // directly.
        Element root = doc.getRootElement();

        List<Element> childElements = root.elements();
        for (Element e : childElements) {
            if (!"product".equals(e.getName())) {
                continue;
            }
            Attribute n = e.attribute("name");
            if (Objects.isNull(n)) {
                continue;
            }
            String name = n.getText();
            if (StringUtils.isEmpty(name)) {
                continue;
            }

            return name;
        }

        return "";
    }

    /**
     * 判断是否是单一产品补丁包
     *
     * @param kdpkgs 补丁xml对应实体类
     * @return 是否是单一产品补丁包
     */
    public static boolean isSingleProduct(Kdpkgs kdpkgs) {
        // Null counts as not single; otherwise exactly one product is required, and zero or
        // several give false.
        if (Objects.isNull(kdpkgs)) {
            return false;
        }
        return kdpkgs.getProducts().size() == 1;
    }

    /**
     * 对补丁的必要信息做非空检测
     */
    public static void checkProductInfo(Product product) {
        // Name is checked before version so the version message can include the product name.
        if (org.apache.commons.lang.StringUtils.isEmpty(product.getName())) {
            throw new IllegalArgumentException(ResManager.loadKDString("product元素的name信息为空", "PatchXmlUtil_6",
                    "bos-mc-upgrade", new Object[0]));
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(product.getVersion())) {
            throw new IllegalArgumentException(
                    String.format(ResManager.loadKDString("%s的版本信息为空", "PatchXmlUtil_7",
                            "bos-mc-upgrade", new Object[0]), product.getName()));
        }
    }

    /**
     * Linear scan returning the first match; id must be non-null, while a kdpkg with a null id
     * simply never matches.
     */
    public static Kdpkg getKdpkgById(Kdpkgs kdpkgs, String id) {
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (id.equals(kdpkg.getId())) {
                return kdpkg;
            }
        }
        return null;
    }

    /**
     * Keeps kdpkgs whose id is listed and that pass isSkipKdpkg; duplicates collapse according to
     * Kdpkg equality in the HashSet.
     */
    public static Set<Kdpkg> getKdpkgByIds(Kdpkgs kdpkgs, List<String> ids, String mdType) {
        HashSet<Kdpkg> res = new HashSet<>();
        for (Kdpkg kdpkg : kdpkgs.getKdpkg()) {
            if (ids.contains(kdpkg.getId()) && !isSkipKdpkg(kdpkg, mdType)) {
                res.add(kdpkg);
            }
        }
        return res;
    }

    /**
     * 分析补丁包时，判断bean是否有效
     *
     * @param kdpkg kpdkg bean对象
     * @return 是否跳过
     */
    public static boolean isSkipKdpkg(Kdpkg kdpkg, String mdType) {
        // Skips an entry lacking source path, type or name. When mdType is given, the type must
        // match it exactly: mdType "dm" skips a kdpkg of type "app". The empty-type check runs
        // first, so equals is never called on a null type.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(
                getSourcePath(kdpkg),
                kdpkg.getType(),
                kdpkg.getName()) ||
                (StringUtils.isNotEmpty(mdType) && !kdpkg.getType().equals(mdType));
    }

    /**
     * 分析补丁包时，判断bean是否有效
     *
     * @param app app bean对象
     * @return 是否跳过
     */
    public static boolean isSkipApp(App app) {
        // All four of name, version, appIds and resource must be non-empty for an app to be kept.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(
                app.getName(),
                app.getVersion(),
                app.getAppIds(),
                app.getResource());
    }

    /**
     * 分析补丁包时，判断bean是否有效
     *
     * @param product product bean对象
     * @param prodNumbs 排除产品的产品号
     * @return true : 无效应跳过
     */
    public static boolean isSkipProd(Product product, Set<String> prodNumbs) {
        // Rejects products lacking name, Chinese name or version, products with no app, and those
        // isExcludeProd flags, i.e. names missing from a non-empty prodNumbs set.
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(
                product.getName(),
                product.getNameCN(),
                product.getVersion())
                || isExcludeProd(prodNumbs, product.getName())
                || Objects.isNull(product.getApp());
    }

    public static String getSourcePath(Kdpkg kdpkg) {
        // Two differently cased source-path properties exist; the camel-case one wins when
        // present.
        return StringUtils.isEmpty(kdpkg.getSourcePath()) ? kdpkg.getSourcepath() : kdpkg.getSourcePath();
    }

    /**
     * 判断产品是否属于排除的产品
     *
     * @param excludeProdNumbs 排除的产品的产品号
     * @return 是否需要排除
     */
    public static boolean isExcludeProd(Set<String> excludeProdNumbs, String prodNum) {
        // True only when a non-empty set is given and prodNum is not in it. With {"cosmic_bos"},
        // "cosmic_biz" gives true and "cosmic_bos" false; a null or empty set gives false for
        // every product.
        return CollectionUtils.isNotEmpty(excludeProdNumbs) && !excludeProdNumbs.contains(prodNum);
    }

    /**
     * 判断是否是基础平台补丁包
     *
     * @param doc 补丁包解析信息
     * @return true是基础平台
     */
    public static boolean isKDPlatform(Document doc) {
        Kdpkgs kdpkgs;
        try {
            // Binding failure becomes KDException 629. A `field` child under the first `product`
            // element throws a RuntimeException, which is not caught here and reaches the caller.
            kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(doc, Kdpkgs.class);
            // product节点下存在field节点时视为解析异常
            if (Objects.nonNull(doc.getRootElement().element("product").element("field"))) {
                throw new RuntimeException(ResManager.loadKDString("补丁描述文件解析异常", "PatchXmlUtil_8",
                        "bos-mc-upgrade", new Object[0]));
            }
        } catch (JAXBException e) {
            LOGGER.error(String.format("parse kdpkgs.xml error -> {%s}", ExceptionUtils.getExceptionStackTraceMessage(e)));
            throw new KDException(new ErrorCode(String.valueOf(629),
                    "parse kdpkgs.xml error."));
        }
        String isv = kdpkgs.getIsv();
        Set<Product> products = kdpkgs.getProducts();
        Set<String> productsName = products.stream().map(Product::getName).collect(Collectors.toSet());
        // Requires isv "kingdee" and at least one product named cosmic_bos or cosmic_biz or
        // starting with a cosmic_biz_lang or cosmic_bos_lang prefix.
        if ("kingdee".equals(isv)) {
            // 补丁包为标准
            for (String product : productsName) {
                if ("cosmic_bos".equals(product) || "cosmic_biz".equals(product)
                        || product.startsWith("cosmic_biz_lang") || product.startsWith("cosmic_bos_lang")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Both id and type must match exactly; id and type arguments must be non-null.
     */
    public static Kdpkg getKdpkg(Set<Kdpkg> kdpkgSet, String id, String type) {
        for (Kdpkg kdpkg : kdpkgSet) {
            if (id.equals(kdpkg.getId()) && type.equals(kdpkg.getType())) {
                return kdpkg;
            }
        }
        return null;
    }

    public static boolean isLangPkg(Document doc) {
        Element root = doc.getRootElement();
        // The root must carry an isv attribute, and every `product` child a name attribute, since
        // their values are read directly.
        String isv = root.attribute("isv").getValue();
        List<Element> elements = root.elements();
        for (Element element : elements) {
            if ("product".equals(element.getName())) {
                String prodName = element.attribute("name").getValue();
                // Unlike isKDPlatform, language detection also accepts the "cosmic_lang_en_US"
                // prefix.
                if ("kingdee".equals(isv) && isLangProdName(prodName)) {

                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLangProdName(String prodName) {
        return prodName.startsWith("cosmic_biz_lang") ||
                prodName.startsWith("cosmic_bos_lang") ||
                prodName.startsWith("cosmic_lang_en_US");
    }

    /**
     * 获取SEP补丁仓库mc连接的httpRootUrl
     *
     * @return 补丁仓库mc连接的httpRootUrl
     */
    public static String getSepReleaseFileUrl() {
        // Standard SEP release list file, vReleaseList.xml.
        return getSepReleaseFileUrl(SEP_PATCH_RELEASE_LIST_FILE_NAME);
    }

    public static String getNewSepReleaseFileUrl(String patchType) {
        // The patch type becomes a prefix: "cp" gives "cpReleaseList.xml" and "eme" gives
        // "emeReleaseList.xml", the same names as the fixed constants.
        return getSepReleaseFileUrl(patchType + SEP_PATCH_RELEASE_FILE_NAME);
    }

    public static String getSepReleaseFileUrl(String fileName) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }
        return httpRootPath + fileName;
    }

    public static SepReleaseList getSepReleaseList(String fileUrl) {
        try {

            // loadFileByFileUrl throws on read errors; here those and binding errors are logged
            // and turned into null.
            Document document = loadFileByFileUrl(fileUrl);
            return (SepReleaseList) JaxbUtils.xml2Bean(document, SepReleaseList.class);
        } catch (Exception e) {
            LOGGER.error("get SepReleaseList failed, url:{}, exMsg:{}", fileUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Standard list; null when it cannot be read.
     */
    public static SepReleaseList getSepReleaseList() {
        return getSepReleaseList(getSepReleaseFileUrl());
    }

    public static String getEmerSepReleaseFileUrl() {
        return getSepReleaseFileUrl(EMER_PATCH_RELEASE_LIST_FILE_NAME);
    }

    /**
     * Emergency list; null when it cannot be read.
     */
    public static SepReleaseList getEmerSepReleaseList() {
        return getSepReleaseList(getEmerSepReleaseFileUrl());
    }

    /**
     * Language list; null when it cannot be read.
     */
    public static SepReleaseList getLangSepReleaseList() {
        return getSepReleaseList(getLangSepReleaseFileUrl());
    }

    public static String getLangSepReleaseFileUrl() {
        return getSepReleaseFileUrl(LANG_PATCH_RELEASE_LIST_FILE_NAME);
    }

    public static String getCpSepReleaseFileUrl() {
        return getSepReleaseFileUrl(CP_PATCH_RELEASE_LIST_FILE_NAME);
    }

    public static String getPtcSepReleaseFileUrl() {
        return getSepReleaseFileUrl(PTC_PATCH_RELEASE_LIST_FILE_NAME);
    }

    /**
     * 获取SEP补丁包mc连接的fullPath
     *
     * @param path 补丁包
     * @return SEP补丁包mc连接的fullPath
     */
    public static KdpkgsV2 getSepKdpkgs(String path) {
        // Reads kdpkgs.xml under the given relative path; null when missing or unparsable, which
        // parseSepReleaseList and checkProdSet use to detect whether a version exists.
        return getSepXmlFile(path, PKS_FILENAME, KdpkgsV2.class);
    }

    /**
     * Location is root (scheme stripped) + path + fileName. Read and binding errors are logged and
     * give null; the cast to T is unchecked.
     */
    public static <T> T getSepXmlFile(String path, String fileName, Class<T> clazz) {

        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }

        try {
            SAXReader saxReader = SAXReaderFactory.getSAXReader();
            return (T) JaxbUtils.xml2Bean(saxReader.read(httpRootPath + path + fileName), clazz);
        } catch (DocumentException | JAXBException e) {
            LOGGER.error("get patch profile failed. path : {}, exMsg: {}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the file through HttpsHelper and parses it with fastjson. A malformed body raises
     * KDException 632 naming the URL, while any other failure, such as a failed fetch, is logged
     * and gives null.
     */
    public static <T> T getSepJsonFile(String path, String fileName, Class<T> clazz) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }

        String url = httpRootPath + path + fileName;
        try {
            HttpsHelper httpsHelper = new HttpsHelper(url);
            String content = httpsHelper.read();
            return JSON.parseObject(content, clazz);
        } catch (JSONException e) {
            ErrorCode error = new ErrorCode(String.valueOf(632),
                    String.format(
                            ResManager.loadKDString("解析文件【%s】异常，请检查文件格式。", "PatchXmlUtil_12",
                                    "bos-mc-upgrade", new Object[0]),
                            url));
            throw new KDException(error);
        } catch (Exception e) {
            LOGGER.error("get patch profile failed. path : {}, exMsg: {}", path, e.getMessage());
            return null;
        }
    }


    /**
     * 是否存在可用的SEP补丁
     *
     * @return 任一类补丁列表中存在可读取的补丁时为true
     */
    public static boolean existsSepPatch() {
        // 先获取不同补丁的release文件
        SepReleaseList sepReleaseList = getSepReleaseList();
        // Only the standard, emergency and language lists are consulted; the CP and PTC lists are
        // not.
        SepReleaseList emerSepReleaseList = getEmerSepReleaseList();
        SepReleaseList langSepReleaseList = getLangSepReleaseList();
        // When none of the three lists could be read there is nothing to probe.
        if (isAllNull(sepReleaseList, emerSepReleaseList, langSepReleaseList)) {
            return false;
        }
        // 从不同补丁文件中获取产品名集合
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> sepProdSet = getReleaseProdSet(sepReleaseList);
        // Unreadable lists become empty sets so checkProdSet can iterate them without null checks.
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> emerProdSet = getReleaseProdSet(emerSepReleaseList);
        TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> langProdSet = getReleaseProdSet(langSepReleaseList);

        // Short-circuits: the standard list is probed first at the repository root, then the
        // "emergency" and "sepLang" sub-folders.
        return checkProdSet(sepProdSet, "")
                || checkProdSet(emerProdSet, "emergency")
                || checkProdSet(langProdSet, "sepLang");
    }

    /**
     * Every patch version of every product is probed with a separate kdpkgs.xml read until one
     * succeeds, so the cost grows with the number of listed versions.
     */
    private static boolean checkProdSet(TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> checkCol, String relativePath) {
        String separator = File.separator;
        // An empty relative path drops the leading separator so standard paths begin directly with
        // "kingdee".
        if (StringUtils.isEmpty(relativePath)) {
            separator = "";
        }
        for (kd.bos.mc.xml.seppkg.releasefile.Product product : checkCol) {
            Field field = product.getField();
            TreeSet<Patch> patches = field.getPatches();
            for (Patch patch : patches) {
                // For example "emergency/kingdee/cosmic_bos/bos/1.0/" on Unix, or
                // "kingdee/cosmic_bos/bos/1.0/" for the standard list.
                String path = relativePath + separator
                        + "kingdee" + File.separator
                        + product.getName() + File.separator + field.getName()
                        + File.separator + patch.getVer() + File.separator;

                KdpkgsV2 sepKdpkgs = getSepKdpkgs(path);
                if (Objects.nonNull(sepKdpkgs)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理某类补丁列表，获取其中的产品
     *
     * @param sepReleaseList 某类补丁列表
     * @return 该补丁中所包含的产品
     */
    private static TreeSet<kd.bos.mc.xml.seppkg.releasefile.Product> getReleaseProdSet(SepReleaseList sepReleaseList) {
        // Null is mapped to a new empty set, so callers never receive null.
        if (Objects.nonNull(sepReleaseList)) {
            return sepReleaseList.getProducts();
        } else {
            return new TreeSet<>();
        }
    }

    /**
     * 多个产品发布时间为产品 1|产品 2
     *
     * @param kdpkgs 补丁配置文件
     * @return 补丁发布时间
     */
    public static String getReleaseTime(Kdpkgs kdpkgs) {
        // Products without a usable release time are left out, so two products with times A and B
        // give "A|B", one with none gives "", and positions need not line up with products.
        List<String> list = new ArrayList<>();
        kdpkgs.getProducts().forEach(p -> {
            if (StringUtils.isNotEmpty(filterNullOrEmpty(p.getReleaseTime()))) {
                list.add(filterNullOrEmpty(p.getReleaseTime()));
            }
        });
        return String.join("|", list);
    }

    public static String getReleaseTime(Product product) {
        // Goes through the reassignable releaseTimeWrapper, giving "unknown" when no time is set.
        return releaseTimeWrapper.getReleaseTime(product);
    }

    /**
     * 在一套补丁集合中，获取dm的绝对路径
     *
     * @param allDcDMInfo 一套补丁集合
     * @return 所有dm绝对路径
     */
    public static Set<String> parseDmAbsolutePath(List<Map<String, Object>> allDcDMInfo) {
        Set<String> paths = new HashSet<>();
        for (Map<String, Object> dcDMInfo : allDcDMInfo) {
            // Each map must hold a "dms" entry that is a list of DM lists; the cast is unchecked
            // and fails at iteration if the shape differs.
            List<List<DM>> dms = (List<List<DM>>) dcDMInfo.get("dms");
            for (List<DM> segDMList : dms) {
                for (DM dm : segDMList) {
                    // The HashSet removes paths shared by several data centers or segments.
                    paths.add(dm.getDmPath());
                }
            }
        }
        return paths;
    }

    /**
     * Joins the non-empty display names of all products with "|", skipping "null" text; "" when
     * none has one.
     */
    public static String getDisplayName(Kdpkgs kdpkgs) {
        List<String> list = new ArrayList<>();
        kdpkgs.getProducts().forEach(p -> {
            if (StringUtils.isNotEmpty(filterNullOrEmpty(p.getDisplayName()))) {
                list.add(filterNullOrEmpty(p.getDisplayName()));
            }
        });
        return String.join("|", list);
    }

    public static String getDisplayName(Product product) {
        return displayNameWrapper.getDisplayName(product);
    }

    public static String getStdDisplayName(Product product) {
        return stdDisplayNameWrapper.getStdDisplayName(product);
    }

    private static String filterNullOrEmpty(String string) {
        // The literal "null" in any letter case counts as empty; other values are trimmed, so " a
        // " becomes "a".
        if (StringUtils.isEmpty(string) || "null".equalsIgnoreCase(string)) {
            return "";
        }
        return string.trim();
    }

    /**
     * True for zero arguments as well, and as soon as one non-null argument is found the scan
     * stops with false.
     */
    private static boolean isAllNull(Object... args) {
        for (Object arg : args) {
            if (Objects.nonNull(arg)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 用于判断补丁格式版本是否是SEP版本
     *
     * @param version 补丁文件版本
     * @return 是否为SEP版本
     */
    public static boolean isSepFormatVersion(String version) {
        // Membership in sepVersion; "4.3" (PTCM) is not in that array, so it is not counted as SEP
        // here.
        return ArrayUtils.contains(sepVersion, version);
    }

    public static Kdpkgs getKdpkgs(String path) {
        String httpRootPath = CommonUtils.getUrlPathWithSeparator(ConfigUtils.getHttpRootPath());
        if (httpRootPath.startsWith("file://")) {
            httpRootPath = httpRootPath.substring("file://".length());
        }

        try {
            // Root with the scheme stripped + path + kdpkgs.xml, bound to the classic Kdpkgs bean;
            // errors are logged and give null.
            return (Kdpkgs) JaxbUtils.xml2Bean(SAXReaderFactory.getSAXReader().read(httpRootPath + path + PKS_FILENAME), Kdpkgs.class);
        } catch (DocumentException | JAXBException e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

    public static String getSecret(Kdpkg kdpkg) {
        String secret = kdpkg.getSecret();
        // The md5 value stands in whenever JaxbUtils.isNull reports the secret as unset.
        return JaxbUtils.isNull(secret) ? kdpkg.getMd5() : secret;
    }

    public static String getSecret(kd.bos.mc.xml.seppkg.Kdpkg kdpkg) {
        String secret = kdpkg.getSecret();
        // Same fallback for the SEP kdpkg bean.
        return JaxbUtils.isNull(secret) ? kdpkg.getMd5() : secret;
    }

    public static String getLanguage(Product product) {
        String language = product.getLanguage();
        // An unset language becomes "", never null.
        return JaxbUtils.isNull(language) ? "" : language;
    }

    public static String getLanguage(kd.bos.mc.xml.seppkg.Product product) {
        String language = product.getLanguage();
        return JaxbUtils.isNull(language) ? "" : language;
    }

    public static String getProductOwn(KdpkgsV2 kdpkgsV2) {
        Region region = kdpkgsV2.getRegion();
        // An OEM region decides the result before the product name is examined.
        if (region != null && "oem".equalsIgnoreCase(region.getType())) {
            return VersionMutexRuleEntity.ModeTypeEnum.COSMIC_OEM.getName();
        }
        String product = kdpkgsV2.getProduct().getName();
        return getProductOwn(product);
    }

    public static String getProductOwn(String productName) {
        // Case-insensitive prefix checks in the order constellation, galaxy, cosmic: "Cosmic_bos"
        // gives COSMIC, and an unmatched name gives "".
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_CONSTELLATION)) {
            return VersionMutexRuleEntity.ModeTypeEnum.CONSTELLATION.getName();
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_GALAXY)) {
            return VersionMutexRuleEntity.ModeTypeEnum.GALAXY.getName();
        }
        if (org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(productName, REGION_COSMIC)) {
            return VersionMutexRuleEntity.ModeTypeEnum.COSMIC.getName();
        }
        return "";
    }

    /**
     * Classic patch format versions; every one of them is handled by XmlParserV1.
     */
    public static final String DEFAULT_FORMAT_VER = "1.0";
    public static final String COMPATIBLE_FORMAT_VER_0_5 = "0.5";
    public static final String COMPATIBLE_FORMAT_VER_1_1 = "1.1";
    public static final String EXCLUSIVE_FORMAT_VER = "1.2";
    public static final String OEM_CUS_FORMAT_VER = "1.4";
    /**
     * getXmlParser accepts exactly these versions.
     */
    public static final String[] XML_PARSER_GROUP_V1
            = {DEFAULT_FORMAT_VER, COMPATIBLE_FORMAT_VER_0_5, COMPATIBLE_FORMAT_VER_1_1,
            EXCLUSIVE_FORMAT_VER, OEM_CUS_FORMAT_VER};
    /**
     * SEP-family format versions; getPatchType maps them to type codes when the format element has
     * no type.
     */
    public static final String SEP_FORMAT_VER = "2.0";
    public static final String SEP_FORMAT_VER_3 = "3.0";
    public static final String SEP_FORMAT_VER_3_EMER = "3.1";
    public static final String SEP_FORMAT_VER_3_LANG = "3.2";
    public static final String CP_FORMAT_VER = "4.1";
    public static final String PTC_FORMAT_VER = "4.2";
    public static final String PTCM_FORMAT_VER = "4.3";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove calls on it throw.
     */
    public static final List<String> NEED_CHECK_BACK_RECORD_VER = Arrays.asList(
            SEP_FORMAT_VER_3_EMER, CP_FORMAT_VER, PTC_FORMAT_VER);

    /**
     * Repository file names joined onto the root or a patch directory by the loaders above.
     */
    public static final String RELEASE_LIST_XML_FILE_NAME = "releaselist.xml";
    public static final String GRAY_PATCH_RELEASE_LIST_FILE_NAME = "grayReleaseList.xml";
    public static final String PKS_FILENAME = "kdpkgs.xml";
    public static final String BR_FILENAME = "backRecordList.xml";
    public static final String PTC_LIST_FILENAME = "ptcList.xml";
    public static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";
    public static final String SEP_PATCH_RELEASE_LIST_FILE_NAME = "vReleaseList.xml";
    public static final String EMER_PATCH_RELEASE_LIST_FILE_NAME = "emeReleaseList.xml";
    public static final String LANG_PATCH_RELEASE_LIST_FILE_NAME = "langReleaseList.xml";
    public static final String CP_PATCH_RELEASE_LIST_FILE_NAME = "cpReleaseList.xml";
    public static final String PTC_PATCH_RELEASE_LIST_FILE_NAME = "ptcReleaseList.xml";

    /**
     * Suffix appended to a patch-type prefix by getNewSepReleaseFileUrl.
     */
    public static final String SEP_PATCH_RELEASE_FILE_NAME = "ReleaseList.xml";
    // 灰度补丁文件名称
    public static final String SEP_GRAY_PATCH_RELEASE_FILE_NAME = "GrayReleaseList.xml";

    /**
     * Separator-prefixed forms used by loadFileByPath, so the patch path itself needs no trailing
     * separator.
     */
    private static final String fileName = "/" + PKS_FILENAME;
    private static final String windowsFileName = "\\" + PKS_FILENAME;
    /**
     * Read once when the class loads; toMarkdownLine falls back to it when a patch URL is missing
     * or unreachable.
     */
    private static final String DEFAULT_URL = MCProperties.get("vip.url");
    /**
     * Markdown list item with a link, filled as "- [name](link)".
     */
    private static final String FMT_LINK = "- [%s](%s)";
    /**
     * Product-name prefixes that getProductOwn matches case-insensitively.
     */
    public static final String REGION_COSMIC = "cosmic";
    public static final String REGION_CONSTELLATION = "constellation";
    public static final String REGION_GALAXY = "galaxy";

    /**
     * Public and non-final, so the array contents can be changed by any caller and alter
     * isSepFormatVersion.
     */
    public static String[] sepVersion = {
            SEP_FORMAT_VER, SEP_FORMAT_VER_3, SEP_FORMAT_VER_3_EMER,
            SEP_FORMAT_VER_3_LANG, CP_FORMAT_VER, PTC_FORMAT_VER};


    /**
     * An empty sign adds nothing, while "emergency" becomes "emergency/" on Unix, so it can be
     * placed in front of the product name.
     */
    private static String formatRootSign(String rootSign) {
        return StringUtils.isEmpty(rootSign) ? "" : rootSign + File.separator;
    }

    /**
     * 获取补丁中cosmic_bos产品的版本号
     *
     * @param parser xml解析
     * @return cosmic_bos版本号，获取失败时为错误信息
     */
    public static String getJarVersionByParser(AbstractXmlParser parser) {
        // Starts from a localised "no version" text; the result is either the cosmic_bos version,
        // that default, or an error message.
        String version = ResManager.loadKDString("暂无版本信息", "PatchXmlUtil_9",
                "bos-mc-upgrade", new Object[0]);
        try {

            // Missing products or a missing cosmic_bos entry are thrown here only so the catch
            // below turns them into the returned text.
            Map<String, ProductInfo> products = parser.getProductInfo();
            if (Objects.isNull(products) || products.isEmpty()) {
                throw new Exception(ResManager.loadKDString("产品信息为空", "PatchXmlUtil_10",
                        "bos-mc-upgrade", new Object[0]));
            }

            ProductInfo product = products.get("cosmic_bos");
            if (Objects.isNull(product)) {
                throw new Exception(String.format(ResManager.loadKDString("%s产品信息不存在", "PatchXmlUtil_11",
                        "bos-mc-upgrade", new Object[0]),
                        "cosmic_bos"));
            }
            // An empty version keeps the default text rather than returning "".
            if (org.apache.commons.lang.StringUtils.isNotEmpty(product.getVersion())) {
                version = product.getVersion();
            }

        } catch (Exception e) {
            String msg = e.getMessage();
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            // The exception message is preferred, and the full stack trace is used when the
            // message is empty.
            version = org.apache.commons.lang.StringUtils.isEmpty(msg) ? details : msg;
            LOGGER.info(version);
        }
        return version;
    }

    /**
     * 判断是否为OEM补丁
     *
     * @param document 补丁文件
     * @return 是否为OEM补丁
     */
    public static boolean isOEMISVPatch(Document document) {
        // A document without a format version yields null, which is never equal to "1.4", so the
        // result is false.
        String patchFormatVersion = getPatchFormatVersion(document);
        return isOEMISVPatch(patchFormatVersion);
    }

    public static boolean isOEMISVPatch(Kdpkgs kdpkgs) {
        Format format = kdpkgs.getFormat();
        // Relies on the bound Kdpkgs having a format element.
        return isOEMISVPatch(format.getVer());
    }

    public static boolean isOEMISVPatch(String formatVer) {
        return OEM_CUS_FORMAT_VER.equalsIgnoreCase(formatVer);
    }

    public static boolean isOEMPatch(KdpkgsV2 kdpkgsV2) {
        Region region = kdpkgsV2.getRegion();
        // A patch without a region is never OEM.
        if (region == null) {
            return false;
        }
        return isOEMPatch(region.getType());
    }

    /**
     * Case-insensitive match on "oem".
     */
    public static boolean isOEMPatch(String regionType) {
        return "oem".equalsIgnoreCase(regionType);
    }

    /**
     * 获取补丁文件类型
     *
     * @param kdpkgsV2 sep补丁实体类
     * @return 补丁类型
     */
    public static String getPatchType(KdpkgsV2 kdpkgsV2) {
        kd.bos.mc.xml.seppkg.Format format = kdpkgsV2.getFormat();
        String type = format.getType();
        // An explicit type on the format element wins over the version mapping.
        if (StringUtils.isNotBlank(type)) {
            return type;
        }
        String ver = format.getVer();
        // Mapping by version, e.g. "3.1" gives "eme" and "2.0" or "3.0" gives "v"; any unlisted
        // version gives null.
        switch (ver) {
            case SEP_FORMAT_VER:
            case SEP_FORMAT_VER_3:
                return "v";
            case SEP_FORMAT_VER_3_LANG:
                return "lang";
            case SEP_FORMAT_VER_3_EMER:
                return "eme";
            case CP_FORMAT_VER:
                return "cp";
            case PTC_FORMAT_VER:
                return "ptc";
            case PTCM_FORMAT_VER:
                return "ptcm";
            default:
                return null;
        }
    }

    /**
     * 创建sep补丁描述信息
     *
     * @param path 补丁包相对路径
     * @return null 表示补丁不存在
     */
    public static PatchDetail createSepPatchDetail(String path) {
        // Null when kdpkgs.xml cannot be read at that path.
        KdpkgsV2 kdpkgsV2 = PatchXmlUtil.getSepKdpkgs(path);
        if (kdpkgsV2 == null) {
            return null;
        }
        // The description is optional, so url and content may both be null in the detail.
        Description description = kdpkgsV2.getDescription();
        kd.bos.mc.xml.seppkg.Product product = kdpkgsV2.getProduct();
        PatchDetail detail = new PatchDetail();
        detail.setNameCN(product.getNameCN());
        detail.setDisplayName(SepKdpkgsUtils.displayNameWrapper.getDisplayName(kdpkgsV2));
        detail.setUrl(description != null ? description.getUrl() : null);
        detail.setContent(description != null ? description.getContent() : null);
        return detail;
    }

    /**
     * 创建单补丁描述信息
     *
     * @param kdpkgs 单补丁
     * @return null 表示补丁不存在
     */
    public static PatchDetail createWholePatchDetail(Kdpkgs kdpkgs) {
        if (kdpkgs == null) {
            return null;
        }
        PatchDetail detail = new PatchDetail();
        Set<Product> products = kdpkgs.getProducts();
        if (products != null && !products.isEmpty()) {
            // Only the first product in set iteration order supplies the names.
            Product product = products.iterator().next();
            detail.setNameCN(product.getNameCN());
            detail.setDisplayName(product.getDisplayName());
        }
        // Unlike the SEP variant, the description is read without a null check.
        detail.setContent(kdpkgs.getDescription().getContent());
        return detail;
    }

    /**
     * Opens the "sep_description" form modally in add-new status, passing the rendered markdown as
     * the "markdown" custom parameter.
     */
    public static FormShowParameter createPatchDetailFp(PatchDetail detail) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("markdown", toMarkdownLine(detail));
        parameter.setFormId("sep_description");
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * detail对象转markdown链接
     *
     * @param detail 对象
     * @return 空字符串表示补丁不存在
     */
    public static String toMarkdownLine(PatchDetail detail) {
        // Priority is the URL, then the content lines, then the default link; a null detail gives
        // "".
        if (detail == null) {
            return "";
        }
        String name = getDefaultDisplayName(detail);
        String url = detail.getUrl();
        String content = detail.getContent();
        if (StringUtils.isNotBlank(url)) {
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            // The link is kept only when HttpsHelper.connect succeeds; otherwise the configured
            // default URL is used under the same name.
            String link = HttpsHelper.connect(url) ? url : DEFAULT_URL;
            return String.format(FMT_LINK, name, link);
        }
        if (StringUtils.isNotBlank(content)) {
            String[] contents = content.split("\n");
            StringBuilder builder = new StringBuilder();
            for (String line : contents) {
                if (StringUtils.isBlank(line)) {
                    continue;
                }
                // The pattern strips every whitespace character from the line, including spaces
                // between words, so "  a b " becomes "- ab  \r\n"; the two trailing spaces force a
                // markdown line break.
                builder.append("- ").append(StringUtils.removePattern(line, "\\s*|\r|\t")).append("  \r\n");
            }
            content = builder.toString();
            return content;
        }
        // Neither URL nor content: the name is linked to the default URL.
        return String.format(FMT_LINK, name, DEFAULT_URL);
    }

    private static String getDefaultDisplayName(PatchDetail detail) {
        final String displayName = detail.getDisplayName();
        final String nameCN = detail.getNameCN();
        String name;
        // Both names present gives "nameCN_displayName"; with only nameCN that is used, otherwise
        // displayName, which may itself be blank.
        if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(nameCN)) {
            name = nameCN + "_" + displayName;
        } else if (StringUtils.isNotBlank(nameCN)) {
            name = nameCN;
        } else {
            name = displayName;
        }
        return name;
    }

}
