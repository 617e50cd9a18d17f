/*
 * Works out which kind of patch an unpacked archive holds and builds the matching pack handler for
 * it. getPatchType reads kdpkgs.xml and maps its format type or format version to a PatchType
 * through PATCH_FORMAT_TYPE; if kdpkgs.xml is missing, it looks for SepPatchList.xml instead.
 * createPack then turns that PatchType into a pack object, with a mode string for the split
 * variants. The other helpers read the same descriptors to pull out the parsed kdpkgs bean,
 * release paths and the product names of each product.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.upload.pack.AbstractPack;
import kd.bos.mc.upload.pack.CustomizedPack;
import kd.bos.mc.upload.pack.ExclusivePack;
import kd.bos.mc.upload.pack.ExclusiveSepPack;
import kd.bos.mc.upload.pack.IPack;
import kd.bos.mc.upload.pack.LangPack;
import kd.bos.mc.upload.pack.NormalPack;
import kd.bos.mc.upload.pack.SepPack;
import kd.bos.mc.upload.pack.ThirdPack;
import kd.bos.mc.upload.pack.WholeSepPack;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.seppkg.KdpkgsV2;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;

/**
 * 补丁相关工具类
 */
public class PatchUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(PatchUtils.class);

    private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";
    private static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";
    /**
     * 灰度补丁文件夹
     */
    public static final String GRAY_ROOT = "grayPatch";

    /**
     * 支持的版本号、补丁版本号、补丁类型
     *
     * <p>注意：补丁类型会在匹配的过程中，根据该补丁包使用的spd版本和提供的补丁压缩类型解析对应补丁类型，<b>补丁类型的定义会直接影响补丁包升级过程中使用的升级策略</b>。</p>
     */
    public static final String[] SUPPORT_FORMAT_VER = { "1.0", "0.5", "1.1", "1.2" ,"1.4", "2.0", "3.0", "3.1", "3.2","4.1","4.2","4.3"};
    /**
     * Only these format types are accepted; a non-blank type outside this list is rejected before
     * any version lookup.
     */
    public static final List<String> SUPPORT_FORMAT_TYPE = Arrays.asList("v", "r", "cp", "ptc", "ptcm", "eme", "third", "lang");
    /**
     * A single lookup table whose keys are both format types such as "v" and format versions such
     * as "3.1", so one get call serves both stages of getPatchType.
     */
    private static final Map<String, PatchType> PATCH_FORMAT_TYPE;

    static {
        Map<String, PatchType> builder = new HashMap<>();
        builder.put("v", PatchType.EXCLUSIVE_V);
        builder.put("2.0", PatchType.V);
        builder.put("3.0", PatchType.V);
        builder.put("r", PatchType.R);
        builder.put("3.1", PatchType.EMERGENCY_SEP);
        builder.put("eme", PatchType.EME);
        builder.put("3.2", PatchType.LANG_SEP);
        builder.put("lang", PatchType.EXCLUSIVE_LANG_SEP);
        // Versions "1.0", "0.5" and "1.1" are supported but have no entry here, so they fall
        // through to the document-content check in getPatchType(Document).
        builder.put("1.2", PatchType.EXCLUSIVE);
        builder.put("1.4", PatchType.EXCLUSIVE);
        
        builder.put("4.1", PatchType.CP);
        builder.put("cp", PatchType.CP);
        builder.put("4.2", PatchType.PTC);
        builder.put("ptc", PatchType.PTC);
        builder.put("4.3", PatchType.PTCM);
        builder.put("ptcm", PatchType.PTCM);
        PATCH_FORMAT_TYPE = Collections.unmodifiableMap(builder);
    }

    /**
     * 获取解压后的目录类型
     *
     * @param tempPath 解压目录
     * @return 补丁类型，无法识别时返回 ERROR
     */
    public static PatchType getPatchType(String tempPath) {
        // The normalized directory is joined directly with the descriptor file names below.
        tempPath = CommonUtils.getDirPath(tempPath);
        File xmlFile = new MCFile(tempPath + PACKAGE_FILE_NAME).getFile();
        try {
            if (xmlFile.exists()) {
                Document doc = SAXReaderFactory.getSAXReader().read(xmlFile);
                //判断补丁类型
                Tuple<String, String> attributes = PatchXmlUtil.getPatchFormatAttributes(doc);
                // A null attribute tuple means the descriptor has no readable format information,
                // which is treated as a parse failure rather than as an ERROR result.
                if (attributes == null) {
                    throw new RuntimeException(ResManager.loadKDString("补丁包解析异常。", "PatchUtils_0", "bos-mc-upgrade"));
                }
                String formatType = attributes.item1;
                // A blank type is allowed and falls through to the version check; a non-blank but
                // unknown type fails at once.
                if (StringUtils.isNotBlank(formatType) && !SUPPORT_FORMAT_TYPE.contains(formatType)) {
                    throw new RuntimeException(ResManager.loadKDString("不支持的补丁包类型。", "PatchUtils_1", "bos-mc-upgrade"));
                }
                // The format type takes priority over the version. For example, type "v" gives
                // EXCLUSIVE_V whatever the version is, while a blank type with version "3.1" gives
                // EMERGENCY_SEP.
                return Optional.ofNullable(PATCH_FORMAT_TYPE.get(formatType))
                        .orElseGet(() -> {
                            //判断补丁版本是否支持
                            String formatVer = attributes.item2;
                            // The version is checked only when the type did not resolve, so for a
                            // known type an unsupported version goes unnoticed.
                            if (StringUtils.isBlank(formatVer) || !ArrayUtils.contains(SUPPORT_FORMAT_VER, formatVer)) {
                                throw new RuntimeException(ResManager.loadKDString("补丁包版本不支持。", "PatchUtils_2", "bos-mc-upgrade"));
                            }
                            // For example, version "1.0" passes the support check but is not in
                            // the map, so the result comes from inspecting the document: NORMAL,
                            // LANG or THIRD.
                            return Optional.ofNullable(PATCH_FORMAT_TYPE.get(formatVer))
                                    .orElseGet(() -> getPatchType(doc));
                        });
            } else {
                // Without kdpkgs.xml, the presence of SepPatchList.xml alone marks a whole split
                // patch; its contents are not read here.
                xmlFile = new MCFile(tempPath + WHOLE_SEP_PATCH_XML_FILE_NAME).getFile();
                if (xmlFile.exists()) {
                    return PatchType.WHOLE_SEP;
                }
            }
        } catch (DocumentException e) {
            // Malformed XML is logged and reported as ERROR, whereas unsupported types or versions
            // throw RuntimeException.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return PatchType.ERROR;
        }
        return PatchType.ERROR;
    }

    /**
     * 创建Pack实例
     *
     * @param context 上传上下文
     * @param type 补丁类型
     * @param tempPatchPath 解压补丁的路径
     * @return 对应补丁类型的Pack
     */
    public static AbstractPack createPack(UploadContext context, PatchType type, String tempPatchPath) throws FileNotFoundException {
        // Split types share two classes, SepPack and ExclusiveSepPack, and are told apart only by
        // the mode string passed in, such as "lang", "v", "r" or "eme".
        switch (type) {
            case NORMAL:
                return new NormalPack(context, tempPatchPath);
            case THIRD:
                return new ThirdPack(context, tempPatchPath);
            case LANG:
                return new LangPack(context, tempPatchPath);
            case EXCLUSIVE:
                return new ExclusivePack(context, tempPatchPath);
            case WHOLE_SEP:
                return new WholeSepPack(context, tempPatchPath);
            case LANG_SEP:
                return new SepPack(context, tempPatchPath, "lang");
            case EXCLUSIVE_LANG_SEP:
                return new ExclusiveSepPack(context, tempPatchPath, "lang");
            case V:
                return new SepPack(context, tempPatchPath, "v");
            case EXCLUSIVE_V:
                return new ExclusiveSepPack(context, tempPatchPath, "v");
            case R:
                return new ExclusiveSepPack(context, tempPatchPath, "r");
            case EMERGENCY_SEP:
                return new SepPack(context, tempPatchPath, "eme");
            case EME:
                return new ExclusiveSepPack(context, tempPatchPath, "eme");
            case CP:
            	return new CustomizedPack(context, tempPatchPath, "cp");
            case PTC:
            // PTC and PTCM both build a CustomizedPack with mode "ptc"; their difference is not
            // passed on to the pack.
            case PTCM:
                return new CustomizedPack(context, tempPatchPath, "ptc");
            default:
                break;
        }
        // Reached for ERROR and for any type with no case above, so a failed detection from
        // getPatchType surfaces here as a FileNotFoundException.
        throw new FileNotFoundException(ResManager.loadKDString("解析补丁描述文件失败, 请检查补丁是否完整", "PatchUtils_3", "bos-mc-upgrade"));
    }


    /**
     * The second argument is cast to Kdpkgs for ThirdPack, LangPack and NormalPack and to KdpkgsV2
     * for SepPack, so the caller must pass the descriptor bean that matches the pack; any other
     * pack gives an empty string.
     */
    public static String getReleasePath(IPack pack, Object obj) {
        if (pack instanceof ThirdPack) {
            return ((ThirdPack) pack).getReleasePath((Kdpkgs) obj);
        } else if (pack instanceof LangPack) {
            return ((LangPack) pack).getReleasePath((Kdpkgs) obj);
        } else if (pack instanceof NormalPack) {
            return ((NormalPack) pack).getReleasePath((Kdpkgs) obj);
        } else if (pack instanceof SepPack) {
            return ((SepPack) pack).getReleasePath((KdpkgsV2) obj);
        }
        return "";
    }

    /**
     * 获取kdpkgs
     *
     * @param tempPath 解压缩地址
     * @return kdpkgs.xml 解析结果
     * @throws DocumentException 读取xml失败
     * @throws JAXBException 转换对象失败
     */
    public static Kdpkgs getKdpkgs(String tempPath) throws DocumentException, JAXBException {
        // Unlike getPatchType, this adds File.separator itself, so tempPath is expected without a
        // trailing separator.
        File file = new MCFile(tempPath + File.separator + "kdpkgs.xml").getFile();
        Document document = SAXReaderFactory.getSAXReader().read(file);
        return (Kdpkgs) JaxbUtils.xml2Bean(document, Kdpkgs.class);
    }

    /**
     * Builds a map from product name to its nameCN value across all descriptors in the unpacked
     * patch. On a parse error it logs and returns whatever was collected up to that point,
     * possibly an empty map.
     */
    public static Map<String, String> resolvePatchName(File unzipDir, PatchType patchType) {
        long start = System.currentTimeMillis();
        Map<String, String> res = new HashMap<>();
        String dirPath = CommonUtils.getDirPath(unzipDir.getAbsolutePath());
        SAXReader reader = SAXReaderFactory.getSAXReader();
        try {
            // Split patches and ordinary patches both read the single top-level kdpkgs.xml; only a
            // whole split patch differs.
            if (patchType.isSepPatch()) {
                File profile = new MCFile(dirPath + "kdpkgs.xml").getFile();
                Document doc = reader.read(profile);
                res.putAll(resolveProdName(doc));
            } else if (patchType.isWholeSepPatch()) {
                File profile = new MCFile(dirPath + "SepPatchList.xml").getFile();
                Document doc = reader.read(profile);
                List<String> list = resolvePatchName(doc);
                // Each entry in SepPatchList.xml names a sub-archive whose unpacked folder has its
                // own kdpkgs.xml. The maps are merged with putAll, so a product that appears in
                // several sub-patches keeps the nameCN from the last one read.
                for (String name : list) {
                    profile = new MCFile(dirPath + name + File.separator + "kdpkgs.xml").getFile();
                    res.putAll(resolveProdName(reader.read(profile)));
                }
            } else {
                File profile = new MCFile(dirPath + "kdpkgs.xml").getFile();
                Document doc = reader.read(profile);
                res.putAll(resolveProdName(doc));
            }
        } catch (DocumentException e) {
            LOGGER.error("resolve patch name error caused by ", e);
        }
        LOGGER.info("resolvePatchName consume time " + (System.currentTimeMillis() - start) + "ms.");
        return res;
    }

    /**
     * Takes the name attribute of every direct child of the root and strips ".zip" to get the
     * folder name; for example, "a.zip" becomes "a".
     */
    private static List<String> resolvePatchName(Document doc) {
        Element root = doc.getRootElement();
        return root.elements().stream()
                .map(e -> e.attributeValue("name").replace(".zip", ""))
                .collect(Collectors.toList());
    }

    /**
     * Only direct children of the root named "product" count; a repeated product name keeps the
     * last nameCN seen.
     */
    private static Map<String, String> resolveProdName(Document doc) {
        Map<String, String> res = new HashMap<>();
        Element root = doc.getRootElement();
        for (Element element : root.elements()) {
            if ("product".equals(element.getName())) {
                res.put(element.attributeValue("name"), element.attributeValue("nameCN"));
            }
        }
        return res;
    }

    /**
     * The order of the checks matters: a document that passes both the platform and language
     * checks is classed as NORMAL, and anything that passes neither is assumed to be THIRD.
     */
    private static PatchType getPatchType(Document doc) {
        if (PatchXmlUtil.isKDPlatform(doc)) {
            return PatchType.NORMAL;
        } else if (PatchXmlUtil.isLangPkg(doc)) {
            return PatchType.LANG;
        } else {
            return PatchType.THIRD;
        }
    }

}
