/*
 * Reads the patch repository's machine, path and URL from self configuration, validates gray patch
 * descriptors and turns upload failures into localized messages. Each getter throws
 * IllegalArgumentException with a localized text when its setting is empty. The gray path and URL
 * add a grayPatch subfolder to the base path or URL. uploadExceptionAnalysis also writes an
 * operation log on every call.
 */
package kd.bos.mc.utils;

import java.io.File;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.upgrade.gray.GrayAppUtils;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.xml.pkg.Kdpkgs;

import org.apache.commons.lang.StringUtils;

/**
 * 上传辅助类
 */
public class UploadUtils {

    /**
     * Private constructor, since only the static members are used.
     */
    private UploadUtils() {}

    // xml文件中“formatVer”标签支持的值
    public static final String[] SUPPORT_FORMAT_VER = { "0.5", "1.0", "1.1", "2.0", "3.0", "3.1", "3.2" };
    // 补丁版本号的xml文件名称
    private static final String RELEASELIST_XML_FILE_NAME = "releaselist.xml";
    // 补丁信息xml
    private static final String PACKAGE_FILE_NAME = "kdpkgs.xml";
    // 数据中心整套补丁xml
    private static final String WHOLE_SEP_PATCH_XML_FILE_NAME = "SepPatchList.xml";
    // 本地临时补丁文件名称
    private static final String TEMP_PATCH_NAME = "patch-temp.zip";
    // cosmic最新补丁存放文件夹
    public static final String COSMIC_LATEST_PATH = "ierpV1.x-latest";
    // cosmic语言包目录名
    public static final String COSMIC_LANG_PATH = "cosmic-lang";

    // 获取补丁仓库所在的机器对象
    public static Machine getPatchWarehouseMachine() {
        // The machine id is stored as a string; a non-numeric value makes Long.parseLong throw
        // NumberFormatException.
        String machinePK = SelfConfService.getPatchWarehouseMachineId();
        if(StringUtils.isEmpty(machinePK)){
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库机器信息未配置。", "UploadUtils_0", "bos-mc-upgrade"));
        }
        return MachineService.getMachineById(Long.parseLong(machinePK));
    }

    // 获取补丁仓库的本地路径
    public static String getPatchWarehousePath() {
        String patchWareHousePath = SelfConfService.getPatchWarehousePath();
        if(StringUtils.isEmpty(patchWareHousePath)){
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库路径未配置。", "UploadUtils_1", "bos-mc-upgrade"));
        }
        return Tools.getPathString(patchWareHousePath);
    }

    /**
     * 获取补丁仓库下灰度补丁所在的路径
     * @return 灰度补丁本地路径
     */
    public static String getGrayPatchWarehousePath(){
        // Builds on getPatchWarehousePath, so it throws the same exception when the path is not
        // set.
        return Tools.getPathString(getPatchWarehousePath() + File.separator + "grayPatch");
    }
    // 获取补丁仓库的站点地址
    public static String getPatchWarehouseUrl() {
        String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
        if(StringUtils.isEmpty(patchWarehouseUrl)){
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库路径未配置。", "UploadUtils_1", "bos-mc-upgrade"));
        }
        return patchWarehouseUrl;
    }

    public static String getGrayPatchWarehouseUrl(){
        String patchWarehouseUrl = SelfConfService.getPatchWarehouseUrl();
        if(StringUtils.isEmpty(patchWarehouseUrl)){
            throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库路径未配置。", "UploadUtils_1", "bos-mc-upgrade"));
        }
        // Adds one slash only when needed: "base" and "base/" both become "base/grayPatch".
        return patchWarehouseUrl.endsWith("/") ? patchWarehouseUrl + "grayPatch" : patchWarehouseUrl + "/" + "grayPatch";
    }

    // 补丁路径附加时间戳
    public static String appendTimeStamp(String path){
        // Every '-' in the formatted date-time is removed before it is appended after an
        // underscore.
        return path + "_" + DateUtils.getInFormatDateTime().replace("-", "");
    }

    /**
     * 灰度补丁校验：版本标识不能为空, 且需符合灰度版本标识格式
     * @param kdpkgs 补丁kdpkg.xml信息
     */
    public static void grayPatchValidate(Kdpkgs kdpkgs){
        String appGroup = kdpkgs.getAppGroup();
        // A missing version identifier is rejected first, before the format check.
        if(JaxbUtils.isNull(appGroup)){
            throw new UploadException(ResManager.loadKDString("灰度补丁描述文件不正确，缺少版本标识", "UploadUtils_2", "bos-mc-upgrade"));
        }
        // Per the message, the identifier must be g followed by five digits, e.g. g00001.
        if(!GrayAppUtils.validate(appGroup)){
            throw new UploadException(ResManager.loadKDString("灰度补丁描述文件不正确，灰度版本标识格式异常。版本标识需以g开头加上五位数字，如：g00001", "UploadUtils_3", "bos-mc-upgrade"));
        }

    }

    /**
     * 异常信息转换：
     * No such file or directory   ->  系统找不到指定的文件
     * kdpkgs.xml is not found ->  kdpkgs.xml解析失败, 请检查补丁是否完整
     */
    public static String uploadExceptionAnalysis(Throwable ex, String fileName) {
        String message = ex.getMessage();
        // A non-blank message from the cause takes priority over the exception's own message.
        if (ex.getCause() != null && StringUtils.isNotBlank(ex.getCause().getMessage())) {
            message = ex.getCause().getMessage();
        }
        String newMsg = message;
        if (StringUtils.isNotBlank(message)) {
            // At most one known phrase is translated; the first match wins because of the else-if.
            if (message.contains("No such file or directory")) {
                newMsg = message.replace("No such file or directory",
                        ResManager.loadKDString("系统找不到指定的文件","UploadUtils_4",
                                "bos-mc-upgrade"));
            } else if (message.contains("kdpkgs.xml is not found")) {
                newMsg = message.replace("kdpkgs.xml is not found",
                        ResManager.loadKDString("kdpkgs.xml解析失败, 请检查补丁是否完整","UploadUtils_5",
                                "bos-mc-upgrade"));
            }
        }
        String suffix = "";
        // The localized full stop is added only when the text does not already end with it. A null
        // message also gets one and is printed as "null" in the description.
        if(newMsg == null || !newMsg.endsWith(ResManager.loadKDString("。","UploadUtils_9",
                "bos-mc-upgrade"))){
            suffix = ResManager.loadKDString("。","UploadUtils_9",
                    "bos-mc-upgrade");
        }
        String description = String.format(ResManager.loadKDString("上传升级包[%1$s]失败，失败原因：%2$s%3$s","UploadUtils_8",
                        "bos-mc-upgrade") , fileName , newMsg,suffix);
        // Every call records an upload log entry for the environment entity, whatever the message.
        Tools.addLog("mc_environment_entity",
                ResManager.loadKDString("上传升级包","UploadUtils_7",
                        "bos-mc-upgrade"), description);
        return description;
    }

}
