/*
 * Updates an application repository as one upgrade segment, in up to three steps run in order: a
 * cleaner that removes deleted items, an updater that uploads new jars, and an optional digester.
 * execute runs preProcess (segment status plus version checks), then each step, stopping at the
 * first one that returns false or throws. It records the end time and calls postProcess on every
 * path. The inner step classes read the enclosing instance's patchInfo, uploadInfo and
 * upgradeLogger. patchInfo.isFullPatch() decides whether the cleaner and updater work on whole
 * files or incrementally. Subclasses supply the concrete steps and copyProfile.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.core.upgrade.Step;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.Environment;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.mode.ProductInfo;
import kd.bos.mc.mode.RemoveClass;
import kd.bos.mc.mode.RemoveItem;
import kd.bos.mc.pojo.digest.AppstoreDigest;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.MainUpgradeContext;
import kd.bos.mc.upgrade.PatchInfo;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.upgrade.ProgressiveStep;
import kd.bos.mc.upgrade.StepProgressRecord;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.sep.UpgradeVersionsComparator;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.JarUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.ZipUtils;

import org.apache.xmlbeans.impl.common.JarHelper;
import org.slf4j.Logger;

/**
 * 更新应用仓库
 */
public abstract class AbstractAppStoreUpdate implements AppStoreUpdate {

    private static final Logger logger = LoggerBuilder.getLogger(AbstractAppStoreUpdate.class);

    /**
     * Set when execute starts; both this and endTime stay 0 until execute has run.
     */
    private long startTime;

    private long endTime;

    /**
     * Taken from the upgrade context; supplies the jars to upload, the items to remove, the
     * product versions to compare and the full-or-incremental flag.
     */
    final PatchInfo patchInfo;

    protected final UpgradeLogger upgradeLogger;

    final Environment environment;

    final UploadInfo uploadInfo;
    final MainUpgradeContext cxt;

    private List<Step> steps;

    /**
     * MainUpgradeContext.get() must already hold the current upgrade, because the environment,
     * patch info and update id are read from it here. The logger is keyed by environment id,
     * update id and processCode().
     */
    public AbstractAppStoreUpdate(UploadInfo uploadInfo) {
        this.uploadInfo = uploadInfo;
        this.cxt = MainUpgradeContext.get();
        this.environment = cxt.environment();
        this.patchInfo = cxt.patchInfo();
        this.upgradeLogger = new UpgradeLoggerHelper(environment.getId(), cxt.updateId(), processCode());
    }

    @Override
    public UpgradeLogger upgradeLogger() {
        return upgradeLogger;
    }

    /**
     * Built once and cached, so the digest switch is read only on the first call. Cleaning comes
     * before updating so that removed files are gone before new jars are uploaded.
     */
    public List<Step> steps() {
        if (this.steps == null) {
            List<Step> res = new LinkedList<>();
            res.add(appStoreCleaner());
            res.add(appStoreUpdater());
            if (SystemParam.isEnableAppstoreDigest()) {
                res.add(appstoreDigester());
            }
            this.steps = res;
        }
        return this.steps;
    }

    @Override
    public List<Jar> updateItems() {
        return patchInfo.getJarZips();
    }

    @Override
    public List<RemoveItem> removeItems() {
        return patchInfo.getRemoveItems();
    }

    @Override
    public ProcessCode processCode() {
        return ProcessCode.APPSTORE_UPDATE;
    }

    /**
     * A preProcess failure, such as a version mismatch, is logged and returns false without
     * running any step. A step that returns false or throws ends the loop, and the remaining steps
     * are skipped.
     */
    @Override
    public boolean execute() {
        startTime = System.currentTimeMillis();
        try {
            preProcess();
        } catch (Exception ex) {
            upgradeLogger().error(ex.getMessage());
            endTime = System.currentTimeMillis();
            postProcess();
            return false;
        }
        boolean res = true;
        for (Step step : steps()) {
            try {
                res = step.execute();
                if (!res) {
                    break;
                }
            } catch (Throwable e) {
                // A throwable is written to the upgrade log with the step's display name and to
                // the system log with the step id and stack trace.
                upgradeLogger().error(String.format(ResManager.loadKDString("%1$s执行异常,%2$s", "AbstractAppStoreUpdate_0", "bos-mc-upgrade", new Object[0]), step.name(), e.getMessage()));
                logger.error("step {} execute error.", step.id(), e);
                res = false;
                break;
            }
        }
        endTime = System.currentTimeMillis();
        postProcess();
        return res;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    /**
     * 升级前置处理
     */
    @Override
    public void preProcess() {
        // Marks this segment as running before the checks, so a failed check still shows up
        // against this segment.
        initLog();
        long envId = environment.getId();
        // An MC environment skips both version comparisons.
        if (CommonUtils.isMCEnv(envId)) {
            return;
        }
        Map<String, ProductInfo> productInfo = patchInfo.getProductInfo();
        // Application versions are compared first and patch versions second. A non-blank result is
        // the error text; it is thrown here and turned into a logged failure by execute.
        UpgradeVersionsComparator comparator = new UpgradeVersionsComparator(envId, new HashSet<>(), productInfo);
        String result = comparator.compareAppVersion();
        if (StringUtils.isNotBlank(result)) {
            throw new RuntimeException(result);
        }
        result = comparator.comparePtcAppVersion();
        if (StringUtils.isNotBlank(result)) {
            throw new RuntimeException(result);
        }
    }

    /**
     * 升级后置处理
     */
    @Override
    public void postProcess() {
        // 如果任务已终止，输出日志
        if (Objects.nonNull(cxt) && cxt.upgradeStatus().isUnlock()) {
            upgradeLogger.error(ResManager.loadKDString("升级终止，任务已被终止。", "AbstractAppStoreUpdate_10", "bos-mc-upgrade", new Object[0]));
        }
    }

    /**
     * 删除临时文件，忽略异常
     *
     * @param file 文件
     */
    protected void delTempFile(File file) {
        // Exceptions are swallowed so that a failed temp cleanup never replaces the step's own
        // result.
        try {
            UpgradeUtil.deleteFile(file);
        } catch (Exception ignored) {
        }
    }

    /**
     * cleaner
     */
    protected abstract AppStoreCleaner appStoreCleaner();

    /**
     * return updater
     */
    protected abstract AppStoreUpdater appStoreUpdater();

    /**
     * return digester
     */
    protected abstract AppstoreDigester appstoreDigester();

    /**
     * copy profile
     */
    protected abstract void copyProfile();

    /**
     * appstore clean
     */
    protected abstract class AppStoreCleaner extends ProgressiveStep {

        /**
         * Progress record for the clean child step, returned by stepProgressRecord.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.CLEAN_APPSTORE);

        protected final Machine appstoreMachine;

        protected final String appstorePath;

        protected final String appstoreUrl;

        protected final String tempPath;

        protected final File tempFile;

        AppStoreCleaner() {
            this.appstoreUrl = uploadInfo.getAppStoreUrl();
            this.appstorePath = uploadInfo.getAppstorePath();
            this.appstoreMachine = uploadInfo.getAppStoreMachine();
            // Relative working directory per update, for example increment_clean_temp/<updateId>,
            // so different updates do not share temp files.
            this.tempPath = "increment_clean_temp" + File.separator + upgradeLogger().getUpdateId();
            this.tempFile = new MCFile(tempPath).getFile();
        }

        /**
         * Classes are pulled out of the remote zip without deleting the zip itself. Items with a
         * blank name are skipped. Non-class items are only logged, not deleted. Items with no
         * class map have their whole file removed. Otherwise the zip is downloaded, the listed
         * classes stripped, the remote original removed and the rebuilt zip uploaded. The
         * original zip is uploaded again if that upload fails.
         */
        protected void incrementClean(List<RemoveItem> removeItems) throws Exception {
            for (RemoveItem removeItem : removeItems) {
                String name = removeItem.getName();
                if (StringUtils.isBlank(name)) {
                    continue;
                }
                String outputPath = removeItem.getOutputPath();
                if (!StringUtils.equals(removeItem.getType(), "class")) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("删除节点[%s]的类型非class，无法进行增量删除", "AbstractAppStoreUpdate_1", "bos-mc-upgrade", new Object[0]), name));
                    continue;
                }
                Map<String, List<RemoveClass>> classes = removeItem.getClasses();
                if (classes == null || classes.isEmpty()) {
                    clean(outputPath, name);
                    continue;
                }
                // download the zip
                long size = downloadCleanFile(outputPath, name);
                // A size of 0 or less is treated as the file not being in the repository, and the
                // item is skipped.
                if (size <= 0) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("%s文件不存在，无需清理", "AbstractAppStoreUpdate_8", "bos-mc-upgrade", new Object[0]), name));
                    continue;
                }
                // clean files
                String dirPath = CommonUtils.getDirPath(tempPath + File.separator + name.substring(0, name.lastIndexOf(".")));
                for (Map.Entry<String, List<RemoveClass>> entry : classes.entrySet()) {
                    String jarName = entry.getKey();
                    if (StringUtils.isBlank(jarName)) {
                        continue;
                    }
                    incrementCleanFile(dirPath, jarName, entry.getValue());
                }
                // create the zip
                String filePath = CommonUtils.getFilePath(tempPath + File.separator + name);
                // The downloaded original is copied aside before patchZip overwrites filePath, so
                // the unchanged zip can still be restored.
                String backupPath = CommonUtils.getFilePath(tempPath + File.separator + "origin_backup" + File.separator + name);
                File backup = new MCFile(backupPath).getFile();
                Files.createDirectories(backup.toPath().getParent());
                Files.copy(new MCFile(filePath).getFile().toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
                File dir = new MCFile(dirPath).getFile();
                // Rebuilds the zip at filePath from the cleaned folder.
                ZipUtils.patchZip(dir, filePath);
                // clean the original file
                clean(outputPath, name);
                // upload the zip
                try {
                    uploadCleanFile(filePath, outputPath);
                } catch (Exception ex) {
                    uploadCleanFile(backupPath, outputPath);
                    throw ex;
                }
                upgradeLogger().info(String.format(ResManager.loadKDString("%s文件清理成功", "AbstractAppStoreUpdate_6", "bos-mc-upgrade", new Object[0]), name));
            }
        }

        /**
         * Removes each item's whole remote file, with no download or class-level handling; the
         * full-patch path uses it.
         */
        protected void clean(List<RemoveItem> removeItems) {
            for (RemoveItem removeItem : removeItems) {
                String outputPath = removeItem.getOutputPath();
                String name = removeItem.getName();
                clean(outputPath, name);
            }
        }

        /**
         * must implement the operation
         *
         * @param outputPath
         * @param name
         */
        protected abstract void clean(String outputPath, String name);

        /**
         * must implement the operation
         *
         * @param filePath
         * @param outputPath
         */
        protected abstract void uploadCleanFile(String filePath, String outputPath) throws Exception;

        /**
         * Wipes any leftovers in the temp directory before downloading.
         */
        protected void beforeClean() throws Exception {
            delTempFile(tempFile);
        }

        protected void afterClean() {
            delTempFile(tempFile);
        }

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        /**
         * Full patches remove whole files; incremental patches strip classes inside zipped jars.
         * Any throwable is logged and reported as false rather than propagated. The finally block
         * runs afterClean on every path, including the early return for an empty list.
         */
        public boolean doExecute() {
            try {
                List<RemoveItem> removeItems = removeItems();
                if (removeItems == null || removeItems.isEmpty()) {
                    upgradeLogger.info(ResManager.loadKDString("无需进行应用仓库文件清理", "AbstractAppStoreUpdate_2", "bos-mc-upgrade", new Object[0]));
                    return true;
                }
                beforeClean();
                if (patchInfo.isFullPatch()) {
                    clean(removeItems);
                } else {
                    incrementClean(removeItems);
                }
            } catch (Throwable throwable) {
                upgradeLogger().error(ResManager.loadKDString("清理应用仓库文件异常，%s", "AbstractAppStoreUpdate_3", "bos-mc-upgrade", throwable.getMessage()));
                return false;
            } finally {
                afterClean();
            }
            return true;
        }

        public UpgradeLogger upgradeLogger() {
            return upgradeLogger;
        }

        /**
         * Fetches appstoreUrl/outputPath/name into tempPath and unpacks it there if the file
         * arrived. It returns the size that the log line reports in KB.
         */
        private long downloadCleanFile(String outputPath, String name) throws Exception {
            String downUrl = CommonUtils.getUrlPath(appstoreUrl + "/" + outputPath + "/" + name);
            upgradeLogger().info(String.format("Remove File：%s，downloadUrl：%s", name, downUrl));
            long size = Tools.download(downUrl, tempPath, name, true);
            upgradeLogger().info(String.format("%s size: %d（KB）", name, size));
            // unzip the zip
            String filePath = CommonUtils.getFilePath(tempPath + File.separator + name);
            File file = new MCFile(filePath).getFile();
            if (file.exists()) {
                ZipUtils.unzip(file, tempPath, false);
            }
            return size;
        }

        /**
         * A missing jar is logged and skipped. Any other failure is wrapped in an UpdateException
         * naming the jar, which stops incrementClean.
         */
        private void incrementCleanFile(String dirPath, String jarName, List<RemoveClass> removeClasses) {
            upgradeLogger().info(String.format(ResManager.loadKDString("正在清理%s文件...", "AbstractAppStoreUpdate_4", "bos-mc-upgrade", new Object[0]), jarName));
            try {
                String jarPath = CommonUtils.getFilePath(dirPath + File.separator + jarName);
                File jar = new MCFile(jarPath).getFile();
                if (!jar.exists()) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("%s文件不存在，无需清理", "AbstractAppStoreUpdate_8", "bos-mc-upgrade", new Object[0]), jarPath));
                    return;
                }
                // 如果目标类移除后没有剩余 则直接删除此包
                if (removeClasses == null || removeClasses.isEmpty() || removeClasses.stream().anyMatch(x -> StringUtils.isBlank(x.getClassName()) && StringUtils.isBlank(x.getClassPath()))) {
                    Files.deleteIfExists(jar.toPath());
                } else {
                    // Otherwise the jar is unpacked into a folder named after it without its
                    // extension (lib.jar gives dirPath/lib). The listed classes are removed, the
                    // folder is re-jarred over the original jar file, and the folder is deleted.
                    String jarDirName = jarName.substring(0, jarName.lastIndexOf("."));
                    JarUtils.unJar(jar, dirPath + File.separator + jarDirName);
                    for (RemoveClass removeClass : removeClasses) {
                        String className = removeClass.getClassName();
                        String classPath = removeClass.getClassPath();
                        String path = dirPath + File.separator + jarDirName + File.separator + classPath;
                        // A blank classPath points at the root of the unpacked jar.
                        if (StringUtils.isBlank(classPath)) {
                            path = dirPath + File.separator + jarDirName;
                        }
                        removeClass(path, classPath, className);
                    }
                    File jarDir = new MCFile(CommonUtils.getDirPath(dirPath + jarDirName)).getFile();
                    new JarHelper().jarDir(jarDir, jar);
                    UpgradeUtil.deleteFile(jarDir);
                }
                upgradeLogger().info(String.format(ResManager.loadKDString("%s文件清理成功", "AbstractAppStoreUpdate_6", "bos-mc-upgrade", new Object[0]), jarName));
            } catch (Exception ex) {
                throw new UpdateException(String.format(ResManager.loadKDString("%1$s文件清理失败：%2$s", "AbstractAppStoreUpdate_7", "bos-mc-upgrade", new Object[0]), jarName, ex.getMessage()));
            }
        }

        /**
         * With a className, one file is deleted: classPath kd/x with className A.class removes
         * <jarDir>/kd/x/A.class. With a blank className, the whole classPath directory is deleted.
         * Targets that are not present are logged and skipped without failing.
         */
        private void removeClass(String path, String classPath, String className) throws IOException {
            if (StringUtils.isNotBlank(className)) {
                path = CommonUtils.getFilePath(path + File.separator + className);
                File file = new MCFile(path).getFile();
                if (!file.exists()) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("%s文件不存在，无需清理", "AbstractAppStoreUpdate_8", "bos-mc-upgrade", new Object[0]), classPath + "/" + className));
                    return;
                }
                Files.deleteIfExists(file.toPath());
                upgradeLogger().info(String.format(ResManager.loadKDString("%s已清理", "AbstractAppStoreUpdate_5", "bos-mc-upgrade", new Object[0]), classPath + "/" + className));
            } else {
                String folderPath = CommonUtils.getDirPath(path);
                File file = new MCFile(folderPath).getFile();
                if (!file.exists()) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("%s目录不存在，无需清理", "AbstractAppStoreUpdate_9", "bos-mc-upgrade", new Object[0]), classPath));
                    return;
                }
                UpgradeUtil.deleteFile(file);
                upgradeLogger().info(String.format(ResManager.loadKDString("%s已清理", "AbstractAppStoreUpdate_5", "bos-mc-upgrade", new Object[0]), classPath));
            }
        }
    }

    /**
     * appstore update
     */
    protected abstract class AppStoreUpdater extends ProgressiveStep {

        /**
         * Progress record for the update child step.
         */
        private final StepProgressRecord record = new StepProgressRecord(ChildStep.UPDATE_APPSTORE);

        protected final Logger LOG = LoggerBuilder.getLogger(AppStoreUpdater.class);

        public abstract boolean incrementUpdate(List<Jar> updateFiles);

        public abstract void beforeUpdate();

        public abstract boolean update(List<Jar> updateFiles);

        public abstract void deleteLocaleTempPath(String tempPath);

        @Override
        public StepProgressRecord stepProgressRecord() {
            return record;
        }

        /**
         * beforeUpdate runs even when there is nothing to upload. A null or empty jar list counts
         * as success, and full patches call update while incremental ones call incrementUpdate.
         */
        public boolean doExecute() {
            beforeUpdate();
            List<Jar> updateItems = updateItems();
            if (Objects.isNull(updateItems) || updateItems.isEmpty()) {
                return true;
            }
            return patchInfo.isFullPatch() ? update(updateItems) : incrementUpdate(updateItems);
        }

        public UpgradeLogger upgradeLogger() {
            return upgradeLogger;
        }

        @Override
        public void postProcess() {
            // 仓库更新成功后拷贝配置并记录升级
            if (success()) {
                // Profile copying and the upgrade record happen only after a successful repository
                // update. Progress post-processing runs either way.
                copyProfile();
                UpgradeUtil.addAppUpgradeRecord(environment.getId(), patchInfo);
            }
            postProcessProgress();
        }
    }

    /**
     * appstore digest
     */
    protected abstract class AppstoreDigester extends ProgressiveStep {

        protected final Logger LOG = LoggerBuilder.getLogger(AppstoreDigester.class);
        private final StepProgressRecord RECORD = new StepProgressRecord(ChildStep.DIGEST_APPSTORE);
        /**
         * Name of the digest file; subclasses use it together with DIGEST_DIR_NAME.
         */
        protected static final String APPSTORE_DIGEST_FILE_NAME = "appstoreDigest.json";
        protected static final String DIGEST_DIR_NAME = "digest";
        protected final Machine appstoreMachine;
        protected final String appstorePath;
        protected final String appstoreUrl;

        AppstoreDigester() {
            this.appstoreUrl = uploadInfo.getAppStoreUrl();
            this.appstorePath = uploadInfo.getAppstorePath();
            this.appstoreMachine = uploadInfo.getAppStoreMachine();
        }

        @Override
        public StepProgressRecord stepProgressRecord() {
            return RECORD;
        }

        /**
         * beforeExecute runs outside the lock. digest and afterExecute run while holding a
         * distributed lock keyed by repository URL, so digests of one repository never overlap.
         * The lock is closed by try-with-resources. If digest throws, afterExecute is skipped and
         * the exception reaches execute.
         */
        public boolean doExecute() throws Exception {
            beforeExecute();
            try (DLock lock = DLock.create(getDLockKey())) {
                lock.lock();
                boolean result = digest();
                afterExecute();
                return result;
            }
        }

        public UpgradeLogger upgradeLogger() {
            return upgradeLogger;
        }

        public abstract void beforeExecute();

        public abstract boolean digest();

        public void afterExecute() {
            // ignore
        }

        /**
         * The input is JSON whose content field is RSA-encrypted and whose puk field carries the
         * public key to decrypt it. The decrypted text is parsed into an AppstoreDigest. Any
         * decrypt or parse failure is logged and rethrown as an UpdateException saying the content
         * may have been tampered with. Malformed outer JSON throws before the try.
         */
        protected AppstoreDigest getAppstoreDigest(String data) throws Exception {
            JSONObject digest = JSON.parseObject(data);
            try {
                String content = RSAEncrypterUtil.decrypt(digest.getString("content"), RSAEncrypterUtil.getPublicKey(digest.getString("puk")));
                return JSON.parseObject(content, AppstoreDigest.class);
            } catch (Exception ex) {
                LOG.error("decrypt digest content failed.", ex);
                throw new UpdateException(ResManager.loadKDString("摘要文件内容可能被篡改，无法正常解析。", "AbstractAppStoreUpdate_11", "bos-mc-upgrade", new Object[0]));
            }
        }

        private String getDLockKey() {
            // A trailing slash is added when missing, so host/appstore and host/appstore/ both map
            // to AppstoreDigester_host/appstore/ and share one lock.
            return "AppstoreDigester_" + (this.appstoreUrl.endsWith("/") ? appstoreUrl : appstoreUrl + "/");
        }

    }
}
