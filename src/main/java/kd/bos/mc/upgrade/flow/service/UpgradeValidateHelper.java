/*
 * Checks that an upgrade request can run, at three levels. Form and environment checks show a
 * notification on the view and return a boolean. Version checks compare the patch's product
 * versions with the cluster's app and data-centre versions. Machine checks cover the patch,
 * appstore and static-resource machines and return an ErrorCode or null. On Linux, machine
 * validation first tests SSH login and directory creation under the configured path. For patch and
 * appstore machines it then uploads a uniquely named text file and reads it back through the
 * configured URL, to prove the path and URL point to the same place.
 */
package kd.bos.mc.upgrade.flow.service;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.mc.common.entity.ErrorCode;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.common.enums.Server;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.filter.ValidateException;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.operation.IServerOperation;
import kd.bos.mc.operation.ServerOperation;
import kd.bos.mc.permit.PermissionServiceHelper;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.sep.UpgradeVersionsComparator;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.validate.service.ValidateContext;

import org.apache.commons.collections.MapUtils;
import org.apache.http.client.ClientProtocolException;
import org.slf4j.Logger;

public class UpgradeValidateHelper {
    private static final Logger LOG = LoggerBuilder.getLogger(UpgradeValidateHelper.class);
    /**
     * Log template shared by the machine checks; the {} placeholder receives the typeNumber.
     */
    private static final String ERROR_MACHINE_VALIDATE_TITLE = "{} machine validate failed";
	/**
	 * Base of the machine error codes; the step number is appended as text, so errorCodeNum 1
	 * gives "MC-004-001" and 10 gives "MC-004-0010".
	 */
	private static final String ERROR_MACHINE_VALIDATE_CODE = "MC-004-00";
	

    /**
     * Form-level checks run in order: at least one of the four upgrade steps is ticked, an
     * optional priority_dm_tag of at most 100 characters in an accepted format, and a positive
     * dm_timeout. The first failing rule is shown as a tip and false is returned; true means every
     * rule passed.
     */
    public static boolean validate(IFormView view, DynamicObject dataEntity) {

        boolean upgradeAppstore = dataEntity.getBoolean("upgrade_appstore");
        boolean upgradeStaticRs = dataEntity.getBoolean("upgrade_static_resource");
        boolean upgradeDatacenter = dataEntity.getBoolean("upgrade_datacenter");
        boolean upgradeMeta = dataEntity.getBoolean("upgrade_metadata");
        if (!upgradeAppstore && !upgradeStaticRs && !upgradeDatacenter && !upgradeMeta) {
            view.showTipNotification(ResManager.loadKDString("请先选择需要执行的升级步骤。", "UpgradeValidateHelper_0", "bos-mc-upgrade", new Object[0]));
            return false;
        }

        String priorityDm = dataEntity.getString("priority_dm_tag");
        if (StringUtils.isNotBlank(priorityDm)) {
            if (priorityDm.length() > 100) {
                view.showTipNotification(ResManager.loadKDString("业务dm包配置长度应小于或等于100。", "UpgradeValidateHelper_1", "bos-mc-upgrade", new Object[0]));
                return false;
            }
            // A true result from checkDmPriorityFormat is treated as a rejection here, so the
            // value is refused when the check reports it.
            if (UpgradeUtil.checkDmPriorityFormat(priorityDm)) {
                view.showTipNotification(ResManager.loadKDString("若需优先执行多个dm包，请用“,”分隔。", "UpgradeValidateHelper_2", "bos-mc-upgrade", new Object[0]));
                return false;
            }
        }

        long dmTimeOut = dataEntity.getLong("dm_timeout");
        // Zero is rejected as well as negatives; the message describes the value in minutes.
        if (dmTimeOut <= 0) {
            view.showTipNotification(ResManager.loadKDString("dm升级的超时时间应大于0分钟。", "UpgradeValidateHelper_3", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Environment-level checks run in a fixed order: upgrade permission, then no upgrade already
     * running for envId, then complete cloud platform info. A missing permission is shown as an
     * error; the other two are shown as tips.
     */
    public static boolean validate(IFormView view, long envId) {
        boolean hasUpgradePerm = PermissionServiceHelper.clusterUpdate();
        if (!hasUpgradePerm) {
            view.showErrorNotification(ResManager.loadKDString("当前用户无该集群的升级权限，请授予后再重试。", "UpgradeValidateHelper_4", "bos-mc-upgrade", new Object[0]));
            return false;
        }

        boolean isUpdating = UpgradeUtil.isUpdating(envId);
        if (isUpdating) {
            view.showTipNotification(ResManager.loadKDString("环境正在升级中，无法操作，请升级结束后重试。", "UpgradeValidateHelper_5", "bos-mc-upgrade", new Object[0]));
            return false;
        }

        boolean isRight = EnvironmentService.checkKdCloudOperationsInfo(envId);
        if (!isRight) {
            view.showTipNotification(ResManager.loadKDString("所选集群启用了金蝶云苍穹容器服务，请先完善相关的金蝶云平台信息再进行升级。", "UpgradeValidateHelper_6", "bos-mc-upgrade", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Runs the app check and then the data-centre check, each only when its step flag in
     * executeSteps is "true". A missing key parses as false, because Boolean.parseBoolean(null) is
     * false. An app failure returns at once, so the data-centre check is skipped. The result is
     * null when all selected checks pass or no step is selected.
     */
    public static ErrorCode validateVersion(ValidateContext context) {

        Map<String, String> executeSteps = context.getExecuteSteps();
        Map<String, ProductInfo> products = context.getPatchInfo().getProductInfo();

        // The data-centre ids are copied into a HashSet, so duplicate ids are compared only once.
        UpgradeVersionsComparator comparator = new UpgradeVersionsComparator(context.getClusterId(), new HashSet<>(context.getDcIds()), products);

        int patchType = context.getPatchType();
        boolean appUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.appstore"));
        if (appUpgrade) {
            ErrorCode errorCode = validateAppVersion(comparator, patchType);
            if (errorCode != null)
                return errorCode;
        }
        boolean dmUpgrade = Boolean.parseBoolean(executeSteps.get("mc.upgrade.datacenter"));
        if (dmUpgrade) {
            return validateDcVersion(comparator, patchType);
        }
        return null;
    }

    /**
     * compareAppVersion returns a non-blank message when the patch versions are not acceptable for
     * the cluster. Only for the patch type whose code equals new PatchType(8).getCode() is the PTC
     * version inside the app also compared. Either failure uses code MC-003-003 with the
     * comparator's message.
     */
    public static ErrorCode validateAppVersion(UpgradeVersionsComparator comparator, int patchType) {

        String result = comparator.compareAppVersion();
        if (StringUtils.isNotBlank(result)) {
            return new ErrorCode( "MC-003-003", result);
        }
        if (patchType == new PatchType(8).getCode()) {
            //ptcm类型,校验app里的ptc补丁版本
            result = comparator.comparePtcAppVersion();
            if (StringUtils.isNotBlank(result)) {
                return new ErrorCode( "MC-003-003", result);
            }
        }
        return null;
    }

  
    /**
     * compareDcVersion maps each data-centre id to the products whose patch version is below that
     * centre's version; a non-empty map fails with MC-003-004. The PTC comparison runs only when
     * the general comparison passed and the patch type matches code 8.
     */
    public static ErrorCode validateDcVersion(UpgradeVersionsComparator comparator, int patchType) {

        Map<Long, List<JSONObject>> version= comparator.compareDcVersion();
        if (MapUtils.isNotEmpty(version)) {
            StringBuilder message = new StringBuilder(ResManager.loadKDString("检测到本次升级补丁版本号小于当前数据中心版本，请重新选择补丁进行升级：\n", "UpgradeValidateHelper_7", "bos-mc-upgrade", new Object[0]));
            appendDcValidateMessage(version, message);
            return  new ErrorCode("MC-003-004", message.toString());
        } else if (patchType == new PatchType(8).getCode()) {
            version= comparator.compareDcPtcVersion();
            if (MapUtils.isNotEmpty(version)) {
                StringBuilder message = new StringBuilder(ResManager.loadKDString("检测到本次升级的PTCM补丁中所包含PTC补丁版本号小于当前数据中心版本，请重新选择补丁进行升级：\n", "UpgradeValidateHelper_8", "bos-mc-upgrade", new Object[0]));
                appendDcValidateMessage(version, message);
                return  new ErrorCode("MC-003-004", message.toString());
            }
        }
        return null;
    }
    
    /**
     * Builds a ValidateContext from the environment id and delegates to the context-based
     * overload.
     */
    public static ErrorCode validateMachine(long envId, String typeNumber, int errorCodeNum) {
		ValidateContext context =new ValidateContext(envId);
		return validateMachine(context, typeNumber, errorCodeNum);
	}

	/**
	 * Numbers the steps from errorCodeNum: SSH login is n, directory creation is n+1 and the URL
	 * round trip is n+2. For example, with n=1 a mkdir failure returns MC-004-002. Non-Linux
	 * servers skip the two SSH steps but keep the same number, n+2, for the URL check.
	 */
	public static ErrorCode validateMachine(ValidateContext context, String typeNumber, int errorCodeNum) {
        Server serverType = context.getServerType();
        // getPath maps the typeNumber to the configured path and normalises it with getDirPath; an
        // unknown typeNumber yields the normalised form of "".
        String path = getPath(context, typeNumber);

        if (Server.LINUX.equals(serverType)) {
            Machine machine = getMachine(context, typeNumber);
            JschUtils jschUtils=null;
            try {
                // A null machine returns from inside the try; no finally clause applies here, so
                // no connection is left open.
                if (Objects.isNull(machine)) {
                    return new ErrorCode(ERROR_MACHINE_VALIDATE_CODE + (errorCodeNum), ResManager.loadKDString("机器信息不存在。", "UpgradeValidateHelper_16", "bos-mc-upgrade", new Object[0]));
                }
                DynamicObject data = MachineService.getMachineByName(machine.getName());
                jschUtils=new JschUtils(data);
				jschUtils.test();
            } catch (Exception ex) {
                // Every exception in this block, including one from the machine lookup, is
                // reported with the wrong-username-or-password message under code n.
                LOG.error(ERROR_MACHINE_VALIDATE_TITLE, typeNumber, ex);
                String message = getMessage(typeNumber, ResManager.loadKDString("用户名或密码不正确。", "UpgradeValidateHelper_12", "bos-mc-upgrade", new Object[0]));
                return new ErrorCode(ERROR_MACHINE_VALIDATE_CODE + (errorCodeNum), message);
            }
            
            errorCodeNum += 1;

            // An illegal path throws ValidateException out of the method instead of returning an
            // ErrorCode. The connection is closed first, because the finally clause below does not
            // yet cover this point.
            if (!CommonUtils.isLegalDirPath(path)) {
                jschUtils.disConnect();
                throw new ValidateException(ResManager.loadKDString("路径格式非法。", "UpgradeValidateHelper_17", "bos-mc-upgrade", new Object[0]));
            }
            try {
                
                // The -p flag makes an existing directory acceptable, and the path is
                // single-quoted so spaces or shell characters in it stay literal.
                String ssh = "mkdir -p " + shellQuote(path + "/validate_test/");
                SCPUtils.ShellResult shellResult = SCPUtils.execute(jschUtils, ssh);
                if (shellResult.getExist_status() != 0) {
                    String stdErr = shellResult.getStd_err();
                    // A permission failure's raw stderr is replaced by a localised message naming
                    // the path; any other stderr is passed through as it is.
                    if (stdErr.contains("Permission denied"))
                        stdErr = String.format(ResManager.loadKDString("权限被拒绝，无法在【%s】下创建目录。", "UpgradeValidateHelper_18", "bos-mc-upgrade", new Object[0]), new Object[] {path});
                    throw new ValidateException(stdErr);
                }
            } catch (Exception ex) {
                LOG.error(ERROR_MACHINE_VALIDATE_TITLE, typeNumber, ex);
                String message = getMessage(typeNumber, CommonUtils.getErrorMessage(ex.getMessage()));
                return new ErrorCode(ERROR_MACHINE_VALIDATE_CODE + (errorCodeNum), message);
            } finally {
            	deleteTempDir(jschUtils, path, typeNumber);
            	jschUtils.disConnect();
            }
            errorCodeNum += 1;
        } else {
        	// Skips the login and directory step numbers so the URL check keeps code n+2 on every
        	// server type.
        	errorCodeNum += 2;
        }

        // The static-resource machine has no URL in getUrl, so its validation ends after the SSH
        // checks.
        if (StringUtils.equals(typeNumber, "machine_rs"))
            return null;
        return validatePathAndUrl(context, typeNumber, errorCodeNum);
    }

    /**
     * Writes a unique line to a local temp file and uploads it into validate_test under the
     * configured path. It then fetches the file back through the configured URL and compares the
     * text. A mismatch is reported as an address/path mismatch. Local files and the server
     * operation are cleaned up in every case.
     */
    private static ErrorCode validatePathAndUrl(ValidateContext context, String typeNumber, int errorCodeNum) {

        // 创建测试文件并上传到服务器
        File textFile = null;
        File file = null;
        IServerOperation operation = null;
        try {
            // The dash-free UUID makes both the file name and its content unique per run, so a
            // file left from an earlier run cannot produce a match.
            String uuid = UUID.randomUUID().toString().replace("-", "");
            String testText = String.format("UpgradeValidateTest-%s-%s", new Object[] {typeNumber, uuid});
            String fileName = String.format("UpgradeValidateTest_%s_%s.txt", new Object[] {typeNumber, uuid});
            textFile = (new MCFile(CommonUtils.getFilePath(SystemParam.getJavaIoTmpDir() + File.separator + fileName))).getFile();
            // A failure to recreate the temp file is only logged; the FileWriter below then raises
            // any real I/O problem as an exception.
            if ((textFile.exists() && !textFile.delete()) || 
                !textFile.createNewFile()) {
                LOG.error("validate {} create textFile failed.", typeNumber);
            }
            try(FileWriter writer = new FileWriter(textFile)) {
                writer.write(testText);
                writer.flush();
            }

            Server serverType = context.getServerType();
            Machine machine = getMachine(context, typeNumber);
            operation = ServerOperation.getInstance(serverType, machine, context.getNginxServer());
            String path = getPath(context, typeNumber);
            String url = getUrl(context, typeNumber);
            // The remote directory is created only when it does not already exist.
            String remoteFileDir = CommonUtils.getDirPath(path + "validate_test/");
            if (!operation.existsDirectory(remoteFileDir))
                operation.mkdir(remoteFileDir);

            String res = operation.upload2Server(textFile, remoteFileDir);
            LOG.info("upload2Server result: {}", res);

            String src = CommonUtils.getUrlPath(url + "/validate_test/" + fileName);
            String localDir = CommonUtils.getDirPath(textFile.getParentFile().getAbsolutePath());
            String localPath = localDir + fileName;
            LOG.info("{} localTempFilePath:{}", typeNumber, localPath);

            // Linux fetches the file over HTTP(S) from the URL straight into localPath. Windows
            // converts the source with Windows.getTruePath and downloads into the local directory.
            // Any other type downloads to the full local path. Both non-Linux branches then reopen
            // the result from localPath.
            if (Server.LINUX.equals(serverType)) {
                HttpsHelper helper = new HttpsHelper(src);
                file = helper.download(localPath);
            } else {
                if (Server.WINDOWS.equals(serverType)) {
                    src = Windows.getTruePath(src);
                    operation.download(src, localDir);
                } else {
                    operation.download(src, localPath);
                }
                file = (new MCFile(localPath)).getFile();
            }

            // The uploaded file is removed before the content check, so a mismatch leaves nothing
            // behind on the server.
            operation.delete(remoteFileDir + fileName);

            // 下载到的内容须与上传时一致，否则地址与路径不匹配
            try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
                // Only the first line is compared; testText contains no line break, so this covers
                // the whole written content.
                String text = reader.readLine();
                if (!StringUtils.equals(testText, text)) {
                    throw new ValidateException(ResManager.loadKDString("地址与路径不匹配。", "UpgradeValidateHelper_19", "bos-mc-upgrade", new Object[0]));
                }
            }

            return null;
        } catch (Exception ex) {
            LOG.error("{} machine validate failed", typeNumber, ex);
            // A wrapped exception's cause message is used when it is non-blank, since it usually
            // carries the underlying reason.
            String msg = ex.getMessage();
            if (ex.getCause() != null && StringUtils.isNotBlank(ex.getCause().getMessage())) {
                msg = ex.getCause().getMessage();
            }
            String message = getMessage(typeNumber, CommonUtils.getErrorMessage(msg));
            // An HTTP protocol error, whether thrown directly or named in the message text, is
            // replaced by the address-configuration message.
            if (ex instanceof ClientProtocolException || message
                .contains("org.apache.http.client.ClientProtocolException"))
                message = getMessage(typeNumber, ResManager.loadKDString("地址配置异常。", "UpgradeValidateHelper_20", "bos-mc-upgrade", new Object[0]));
            return new ErrorCode(ERROR_MACHINE_VALIDATE_CODE + (errorCodeNum), message);
        } finally {
            // file stays null when the failure came before the download; deleteTestFile skips
            // null, so both calls are always safe to make.
            deleteTestFile(textFile, String.format("delete %s test uploadFile failed.", new Object[] {typeNumber}));
            deleteTestFile(file, String.format("delete %s test downloadFile failed.", new Object[] {typeNumber}));
            // A close failure is only logged, so it cannot replace the ErrorCode or null already
            // being returned.
            if (operation != null) {
                try {
                    operation.close();
                } catch (Exception e) {
                    LOG.error("close {} server operation failed.", typeNumber, e);
                }
            }
        }
    }

    /**
     * Prefixes the message with the localised name of the machine kind; an unknown typeNumber
     * returns the message unchanged.
     */
    private static String getMessage(String typeNumber, String message) {
        switch (typeNumber) {
            case "machine_patch":
                message = String.format(ResManager.loadKDString("补丁仓库机器%s", "UpgradeValidateHelper_13", "bos-mc-upgrade", new Object[0]), new Object[] {message});
                break;
            case "machine_appstore":
                message = String.format(ResManager.loadKDString("应用仓库机器%s", "UpgradeValidateHelper_14", "bos-mc-upgrade", new Object[0]), new Object[] {message});
                break;
            case "machine_rs":
                message = String.format(ResManager.loadKDString("静态资源机器%s", "UpgradeValidateHelper_15", "bos-mc-upgrade", new Object[0]), new Object[] {message});
                break;
        }
        
        return message;
    }

    /**
     * Only the patch and appstore machines have URLs; any other typeNumber, including
     * "machine_rs", yields "".
     */
    private static String getUrl(ValidateContext context, String typeNumber) {
        String url = "";
        switch (typeNumber) {
            case "machine_patch":
                url = context.getPatchUrl();
                break;
            case "machine_appstore":
                url = context.getAppStoreUrl();
                break;
        }
        
        return url;
    }

    private static String getPath(ValidateContext context, String typeNumber) {
        String path = "";
        switch (typeNumber) {
            case "machine_patch":
                path = context.getPatchPath();
                break;
            case "machine_appstore":
                path = context.getAppstorePath();
                break;
            case "machine_rs":
                path = context.getStaticRsPath();
                break;
        }
        
        return CommonUtils.getDirPath(path);
    }

    /**
     * Returns null for an unknown typeNumber, which validateMachine on Linux reports as missing
     * machine information.
     */
    private static Machine getMachine(ValidateContext context, String typeNumber) {
        Machine machine = null;
        switch (typeNumber) {
            case "machine_patch":
                machine = context.getPatchMachine();
                break;
            case "machine_appstore":
                machine = context.getAppstoreMachine();
                break;
            case "machine_rs":
                machine = context.getStaticRsMachine();
                break;
        }
        return machine;
    }

    /**
     * A non-zero exit status is only logged, so cleanup cannot turn a passed validation into a
     * failure.
     */
    private static void deleteTempDir(JschUtils jschUtils, String path, String typeNumber) {

        String cmd = "rm -rf " + shellQuote(path + "validate_test");
        SCPUtils.ShellResult result = SCPUtils.execShell(jschUtils, cmd);
        if (result.getExist_status() != 0) {
            LOG.error("server delete {} validate_test failed", typeNumber);
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"', which closes the
     * quote, adds a double-quoted quote and reopens it. For example, a'b becomes 'a'"'"'b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    /**
     * Deletes the file only when it is non-null and exists; a failed delete is logged with the
     * supplied message.
     */
    private static void deleteTestFile(File file, String errorMsg) {

        if (file != null && file.exists() && !file.delete()) {
            LOG.error(errorMsg);
        }
    }

    /**
     * Appends one line per product per data centre after the header. Each line gives the product,
     * the patch version, the data-centre id and the data-centre version, and ends with a newline.
     */
    private static void appendDcValidateMessage(Map<Long, List<JSONObject>> version, StringBuilder message) {

        for (Map.Entry<Long, List<JSONObject>> entry : version.entrySet()) {
            Long dcId = entry.getKey();
            List<JSONObject> info = entry.getValue();
            for (JSONObject item : info) {
                String product = item.getString("product");
                String patchVer = item.getString("patchVer");
                String dcVer = item.getString("dcVer");
                message.append(String.format(ResManager.loadKDString("产品：%1$s -> 补丁版本：%2$s，数据中心[%3$s]版本：%4$s", "UpgradeValidateHelper_11", "bos-mc-upgrade", new Object[0]), new Object[] {product, patchVer, dcId, dcVer})).append("\n");
            }
        }
    }

}
