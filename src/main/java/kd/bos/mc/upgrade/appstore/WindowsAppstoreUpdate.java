/*
 * Applies an appstore update on a Windows machine by plugging Windows-specific updater, cleaner
 * and digester objects into the base update flow, and by copying kdpkgs.xml from the patch
 * warehouse. The updater copies each jar into the appstore folder named by its output path. If a
 * file with the same name already exists there, it first copies that file to an upgrade-bak folder
 * named after the update id. The incremental variant pulls files into a local temp folder first.
 * The cleaner moves files out to a backup folder ending in "-r". The digester rewrites a JSON
 * manifest holding the size, modification time and SHA-256 of each updated jar. All three share
 * the outer object's environment, appstore path and update logger.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.Hash;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.pojo.digest.AppstoreDigest;
import kd.bos.mc.pojo.digest.AppstoreFile;
import kd.bos.mc.pojo.digest.Digest;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.Windows;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Windows系统appstore仓库更新
 *
 */
public class WindowsAppstoreUpdate extends AbstractAppStoreUpdate {

    private static final Logger logger = LoggerBuilder
            .getLogger(WindowsAppstoreUpdate.class);

    public WindowsAppstoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String name() {
        return "appstore update for Windows";
    }

    @Override
    protected void copyProfile()
    {

        // The warehouse subfolder defaults to ierpV1.x-latest, but a non-empty xmlPath in this
        // update's status log overrides it. For example, warehouse path /pw/ with no override
        // gives /pw/ierpV1.x-latest/, so the warehouse path is expected to end with a separator.
        String path = environment.getAppstore_machine_path();
        String pwPath = uploadInfo.getPatchWarehousePath();
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        // The PatchUpload is closed by try-with-resources. Any failure is logged to both loggers
        // and swallowed, so copyProfile never throws.
        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            String bakDirPath = String.format("%s..\\upgrade-bak\\%s", path, upgradeLogger().getUpdateId());
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            if(statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))){
                xmlPath = statusLog.getString("xmlPath");
            }
            pwPath = pwPath+xmlPath+"/";
            patchUpload.copy(fileName,pwPath,bakDirPath);

        } catch (Exception e) {
            logger.error("copy profile error.",e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new WindowsAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new WindowsAppStoreUpdater();
    }

    @Override
    protected AppstoreDigester appstoreDigester() {
        return new WindowsAppstoreDigester();
    }

    /**
     * 仓库中文件的备份规则:
     *      1. 新文件直接拷贝到仓库指定位置
     *      2. 已存在的文件先备份到仓库下  upgrade-bak 目录中
     */
    private class WindowsAppStoreUpdater extends AppStoreUpdater {

        private static final String ID = "WindowsAppStoreUpdater";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return ResManager.loadKDString("应用仓库更新(windows)",
                    "WindowsAppstoreUpdate_2", "bos-mc-upgrade", new Object[0]);
        }

        /**
         * Returns false before touching any file if either the appstore path or the pull URL is
         * blank. The path is trimmed here, unlike in update().
         */
        @Override
        public boolean incrementUpdate(List<Jar> updateItems) {
            String appstorePath = CommonUtils
                    .getDirPath(environment.getAppstore_machine_path().trim());
            //获取应用仓库拉取地址
            String appstore_machine_url = environment.getAppstore_machine_url();
            //如果没有配置有效的应用仓仓库地址，则不处理
            if (StringUtils.isBlank(appstorePath)
                    || StringUtils.isBlank(appstore_machine_url)) {
                upgradeLogger().error(ResManager.loadKDString(
                        "环境中应用仓库相关信息不足,请完善环境配置信息.",
                        "WindowsAppstoreUpdate_3",
                        "bos-mc-upgrade", new Object[0]));
                return false;
            }

            //本地临时目录，拉取增量文件到本地
            String tempPath =
                    "increment_patch_temp" + File.separator + environment.getId();
            // The temp folder is relative to the working directory and keyed by environment id, so
            // different environments pull into different folders. It is deleted before the loop
            // and again in finally, so each run starts empty and leaves nothing behind.
            try {
                //清空之前的临时目录，防止残留文件影响本次增量更新
                deleteLocaleTempPath(tempPath);
                // The jars are handled one at a time: pull, back up the old file if present, then
                // copy. The first exception ends the loop, and jars already copied stay replaced.
                for (Jar j : updateItems) {
                    //根据集成体的名字增量拉取集成体的最新文件到本地目录下
                    UpgradeUtil.increment(j, appstore_machine_url,
                            tempPath, true, upgradeLogger());
                    String jarName = j.getName();
                    //本地仓库压缩包所在文件夹位置
                    String AppstoreZipPath = appstorePath + "\\" + j.getOutPath();
                    //本地仓库压缩包所在绝对位置 : 路径+文件名+后缀
                    String fullAppstorePath = AppstoreZipPath + "\\" + jarName;
                    // Every jar in one run shares the same backup folder, named by the update id.
                    String bakDirPath = String.format("%s..\\upgrade-bak\\%s", appstorePath,
                            upgradeLogger().getUpdateId());

                    //判断仓库路径下是否有当前更新的文件，如果有，则先备份再覆盖，如果没有则直接拷贝
                    File oldFile = new MCFile(fullAppstorePath).getFile();
                    if (oldFile.exists()) {
                        upgradeLogger().info(ResManager.loadKDString("正在备份旧版本文件...",
                                "WindowsAppstoreUpdate_4",
                                "bos-mc-upgrade", new Object[0]));
                        upgradeLogger().info(String.format(ResManager
                                        .loadKDString("源路径：%1$s。备份目录路径：%2$s。",
                                                "WindowsAppstoreUpdate_5",
                                                "bos-mc-upgrade", new Object[0]),
                                fullAppstorePath, bakDirPath));
                        // The old file is copied, not moved, into the backup folder; the copy
                        // below then overwrites it in the appstore.
                        Windows.copyFile(fullAppstorePath, bakDirPath);
                    }
                    //拷贝拉取到本地的补丁文件到仓库路径
                    String patchCabPath = CommonUtils.getFilePath(tempPath
                            + File.separator + "appstore" + File.separator + jarName);
                    upgradeLogger().info(ResManager
                            .loadKDString("复制补丁文件中，请稍候。",
                                    "WindowsAppstoreUpdate_6",
                                    "bos-mc-upgrade", new Object[0]));
                    upgradeLogger().info(String.format(ResManager
                                    .loadKDString("仓库路径：%1$s，目标路径：%2$s",
                                            "WindowsAppstoreUpdate_7",
                                            "bos-mc-upgrade", new Object[0]),
                            patchCabPath, AppstoreZipPath));
                    // The target is the output folder, not the full file path, so the file keeps
                    // its own name there.
                    Windows.copyFile(patchCabPath, AppstoreZipPath);
                }
            } catch (Exception e) {
                // Only the exception message is logged here, not the stack trace. The finally
                // block still removes the temp folder before false is returned.
                upgradeLogger().error("increment update error："+e.getMessage());
                return false;
            } finally {
                deleteLocaleTempPath(tempPath);
            }
            return true;
        }

        /**
         * Full update: unlike incrementUpdate(), each jar is copied straight from its download
         * path, with no temp folder and no check for a blank appstore path or URL.
         */
        @Override
        public boolean update(List<Jar> updateItems) {

            String appstorePath = CommonUtils
                    .getDirPath(environment.getAppstore_machine_path());
            for (Jar j : updateItems) {
                String jarName = j.getName();
                //集成体文件的远程存放路径
                String jarPath = j.getDownUrlPath()+ "\\" + jarName;
                //本地仓库压缩包所在文件夹位置
                String AppstoreZipPath = appstorePath + "\\" + j.getOutPath();
                //本地仓库压缩包所在绝对位置 : 路径+文件名+后缀
                String fullAppstorePath = AppstoreZipPath + "\\" + jarName;

                //备份路径
                String bakDirPath = String.format("%s..\\upgrade-bak\\%s", appstorePath,
                        upgradeLogger().getUpdateId());

                //判断仓库路径下是否有当前更新的文件，如果有，则先备份再覆盖，如果没有则直接拷贝
                try {
                    // This builds the same path as fullAppstorePath: the existing file that is
                    // backed up before being overwritten.
                    File oldFile = new MCFile(AppstoreZipPath + "\\" + jarName).getFile();
                    if (oldFile.exists()) {
                        upgradeLogger().info(ResManager.loadKDString("正在备份旧版本文件...",
                                "WindowsAppstoreUpdate_4",
                                "bos-mc-upgrade", new Object[0]));
                        upgradeLogger().info(String.format(ResManager
                                        .loadKDString("源路径：%1$s。备份目录路径：%2$s。",
                                                "WindowsAppstoreUpdate_5",
                                                "bos-mc-upgrade", new Object[0]),
                                fullAppstorePath, bakDirPath));
                        Windows.copyFile(fullAppstorePath, bakDirPath);
                    }

                    upgradeLogger().info(ResManager
                            .loadKDString("复制补丁文件中，请稍候。",
                                    "WindowsAppstoreUpdate_6",
                                    "bos-mc-upgrade", new Object[0]));
                    upgradeLogger().info(String.format(ResManager
                                    .loadKDString("仓库路径：%1$s，目标路径：%2$s",
                                            "WindowsAppstoreUpdate_7",
                                            "bos-mc-upgrade", new Object[0]),
                            jarPath, AppstoreZipPath));
                    // A failure on any jar returns false at once. Jars copied earlier, and their
                    // backups, are left as they are.
                    Windows.copyFile(jarPath, AppstoreZipPath);
                } catch (Exception e) {
                    upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    logger.error("appStore update error.", e);
                    return false;
                }
            }
            return true;
        }

        @Override
        public void beforeUpdate() {
            upgradeLogger().info(
                    ResManager.loadKDString("当前正在Windows环境执行升级",
                            "WindowsAppstoreUpdate_8", "bos-mc-upgrade",
                            new Object[0]));
        }

        /**
         * Errors are only logged, so a failed delete in incrementUpdate()'s finally block cannot
         * replace its return value or hide the real exception.
         */
        @Override
        public void deleteLocaleTempPath(String tempPath) {
            try {
                File file = new MCFile(tempPath).getFile();
                org.apache.commons.io.FileUtils.deleteDirectory(file);
            } catch (Exception ex) {
                LOG.error("deleteLocaleTempPath windows error",ex);
            }

        }
    }

    /**
     * Removes files from the appstore by moving them into a dedicated backup folder rather than
     * deleting them.
     */
    private class WindowsAppStoreCleaner extends AppStoreCleaner {

        private static final String ID = "WindowsAppStoreCleaner";

        /**
         * Both fields are computed when the cleaner is constructed, so the appstore path and the
         * update id must already be available at that point.
         */
        private final String appStorePath = CommonUtils.getDirPath(appstorePath);
        /**
         * The "-r" suffix keeps files moved out by cleaning apart from the updater's backups of
         * the same update id inside upgrade-bak.
         */
        private final String backupPath = appStorePath + "..\\upgrade-bak\\" + upgradeLogger().getUpdateId() + "-r";

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return ResManager.loadKDString("应用仓库清理(windows)",
                    "WindowsAppstoreUpdate_0",
                    "bos-mc-upgrade", new Object[0]);
        }

        @Override
        protected void clean(String outputPath, String name) {
            try {
                // The path is concatenated with no separators added here. For example,
                // "D:\appstore\" + "lib\" + "a.zip" relies on both parts already ending in a
                // separator.
                String sourceFile = appStorePath + CommonUtils.getDirPath(outputPath) + name;
                MCFile mcFile = new MCFile(sourceFile);
                // A file that does not exist is skipped silently, so cleaning an already-removed
                // entry is not an error.
                if (mcFile.getFile().exists()) {
                    upgradeLogger().info(String.format(ResManager.loadKDString("正在备份文件%s","WindowsAppstoreUpdate_1",
                            "bos-mc-upgrade",new Object[0]), sourceFile));
                    // A move, not a copy: the file disappears from the appstore and survives only
                    // in backupPath.
                    Windows.move(sourceFile, backupPath);
                }
            } catch (Exception e) {
                // Unlike the updater, which returns false, the cleaner rethrows any failure as
                // UpdateException. Only the message is kept.
                throw new UpdateException(e.getMessage());
            }
            return;
        }

        @Override
        protected void uploadCleanFile(String filePath, String outputPath) throws Exception {
            // This uses the raw appstorePath with an explicit backslash, not the normalized
            // appStorePath field, and copies into the output folder.
            String remotePath = appstorePath + "\\" + outputPath;
            Windows.copyFile(filePath, remotePath);
        }
    }

    private class WindowsAppstoreDigester extends AppstoreDigester {

        private static final String ID = "WindowsAppstoreDigester";

        /**
         * The manifest lives in a digest subfolder of the appstore, as appstoreDigest.json.
         */
        private final String digestDirPath = CommonUtils.getDirPath(appstorePath + File.separator + "digest");
        private final String digestFilePath = CommonUtils.getFilePath(digestDirPath + File.separator + "appstoreDigest.json");

        @Override
        public String id() {
            return ID;
        }

        @Override
        public String name() {
            return ResManager.loadKDString("应用仓库摘要信息创建(windows)",
                    "WindowsAppstoreUpdate_9",
                    "bos-mc-upgrade", new Object[0]);
        }

        @Override
        public void beforeExecute() {
            upgradeLogger().info(ResManager.loadKDString("当前正在Windows环境执行应用仓库摘要信息创建",
                    "WindowsAppstoreUpdate_10",
                    "bos-mc-upgrade", new Object[0]));
        }

        /**
         * A null manifest means reading or parsing failed. In that case the method returns false
         * without hashing anything or writing the file.
         */
        @Override
        public boolean digest() {
            //1、获取摘要信息清单
            AppstoreDigest appstoreDigest = getAppstoreDigest();
            if (appstoreDigest == null) {
                return false;
            }
            //2、摘要信息更新
            boolean isSuccess = true;
            try {
                // Iterates the outer object's updateItems(), so the entries cover exactly the jars
                // of this update. Entries for other files in the loaded manifest are kept
                // unchanged.
                for (Jar jar : WindowsAppstoreUpdate.this.updateItems()) {
                    String name = jar.getName();
                    upgradeLogger().info(String.format(ResManager.loadKDString("正在生成文件[%s]摘要信息","WindowsAppstoreUpdate_11",
                            "bos-mc-upgrade", new Object[0]), name));
                    String outPath = jar.getOutPath();
                    // Each entry describes the file as it now sits in the appstore, so this must
                    // run after the updater has copied the jars.
                    String remoteFilePath = CommonUtils.getFilePath(appstorePath + File.separator + outPath + File.separator + name);
                    File file = new MCFile(remoteFilePath).getFile();
                    AppstoreFile appstoreFile = new AppstoreFile();
                    appstoreFile.setName(file.getName());
                    appstoreFile.setLastModified(file.lastModified());
                    // Files.size throws if a jar is missing. That exception is caught below, the
                    // method returns false, and the manifest file is not rewritten.
                    appstoreFile.setSize(Files.size(file.toPath()));
                    appstoreFile.setDigest(Hash.sha256Hex(file));
                    // The entry is stored under the jar's output path, so the same file name in
                    // two output folders gives two separate entries.
                    appstoreDigest.modifyAppstoreFile(outPath, appstoreFile);
                    upgradeLogger().info(String.format(ResManager.loadKDString("文件[%s]摘要信息生成成功","WindowsAppstoreUpdate_12",
                            "bos-mc-upgrade", new Object[0]),name));
                }
                //3、摘要清单更新
                String digestData = new Digest(appstoreDigest).toJSONString();
                upgradeLogger().info(String.format(ResManager.loadKDString("正在生成摘要清单[%s]","WindowsAppstoreUpdate_13",
                        "bos-mc-upgrade", new Object[0]), digestFilePath));

                // The whole manifest is rewritten only after every jar has been hashed.
                // Files.newOutputStream with no options truncates any existing content.
                try (OutputStream out = Files.newOutputStream(Paths.get(digestFilePath))) {
                    out.write(digestData.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                upgradeLogger().info(String.format(ResManager.loadKDString("摘要清单[%s]生成成功","WindowsAppstoreUpdate_14",
                        "bos-mc-upgrade", new Object[0]), digestFilePath));
            } catch (Exception e) {
                // Any failure while hashing or writing sets the result to false instead of
                // throwing, so the caller decides how to react.
                LOG.error("appstoreDigest failed",e);
                upgradeLogger().error(String.format(ResManager.loadKDString("摘要信息生成失败，原因：%s","WindowsAppstoreUpdate_15",
                        "bos-mc-upgrade", new Object[0]), e.getMessage()));
                isSuccess = false;
            }
            return isSuccess;
        }

        /**
         * Loads the manifest to be updated. It handles three cases: a missing folder is created
         * and gives an empty manifest, a folder without the file gives an empty manifest, and an
         * existing file is read and parsed.
         */
        private AppstoreDigest getAppstoreDigest() {
            File digestDir = new MCFile(digestDirPath).getFile();
            // isDirectory() is already false for a missing path, so a plain file occupying this
            // name also falls through to the create branch.
            if (digestDir.isDirectory() && digestDir.exists()) {
                File digestFile = new MCFile(digestFilePath).getFile();
                if (!digestFile.exists()) {
                    return new AppstoreDigest();
                } else {
                    AppstoreDigest appstoreDigest = null;
                    StringBuilder digestData = new StringBuilder();
                    try (FileInputStream input = new FileInputStream(digestFile);
                         BufferedReader br = new BufferedReader(
                                 new InputStreamReader(input, StandardCharsets.UTF_8))) {
                        String line;
                        // Lines are joined without line breaks; the JSON text is parsed as one
                        // string by the overloaded getAppstoreDigest(String).
                        while ((line = br.readLine()) != null) {
                            digestData.append(line);
                        }
                        appstoreDigest = getAppstoreDigest(digestData.toString());

                    } catch (Exception e) {
                        upgradeLogger().error(String.format(ResManager.loadKDString("初始化摘要清单异常，原因：%s",
                                "WindowsAppstoreUpdate_17",
                                "bos-mc-upgrade", new Object[0]), e.getMessage()));
                    }
                    // Stays null if reading or parsing threw, which makes digest() return false.
                    return appstoreDigest;
                }
            } else {
                upgradeLogger().info(String.format(ResManager.loadKDString("正在创建摘要目录[%s]","WindowsAppstoreUpdate_16",
                        "bos-mc-upgrade", new Object[0]), digestDirPath));
                // A freshly created folder can hold no manifest yet, so an empty one is returned
                // and filled by digest().
                FileUtils.createDir(digestDirPath);
                return new AppstoreDigest();
            }
        }
    }

}
