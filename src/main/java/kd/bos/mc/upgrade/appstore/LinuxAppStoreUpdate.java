/*
 * Runs the app-store stage of an upgrade on a Linux app-store machine, using SSH shell commands
 * and SFTP through JSch. Before a file is replaced or removed, the cleaner and the updater move
 * the old copy into a backup directory beside the app-store path, named after the update id. The
 * updater then either fetches each jar on the remote side with wget or builds an incremental jar
 * locally and uploads it. The digester reads each updated file over SFTP, records its size,
 * modification time and SHA-256 hash, and merges them into a JSON manifest under the app-store's
 * digest directory. The three inner classes are non-static, so they share the outer object's
 * environment, upload info and upgrade logger.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.Hash;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.pojo.digest.AppstoreDigest;
import kd.bos.mc.pojo.digest.AppstoreFile;
import kd.bos.mc.pojo.digest.Digest;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.service.SelfConfService;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * Linux variant of the app-store update; it supplies the copy-profile step and the Linux cleaner,
 * updater and digester, while the steps that call them are inherited.
 */
public class LinuxAppStoreUpdate extends AbstractAppStoreUpdate {

    private static final Logger logger = LoggerBuilder.getLogger(LinuxAppStoreUpdate.class);
    public static final String NAME = "appstore update for linux";

    public LinuxAppStoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    /**
     * Wraps the value in single quotes so the shell treats it as one literal word. Each embedded
     * quote becomes '\'' (close quote, escaped quote, reopen), so ab'c becomes 'ab'\''c'. A null
     * value becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected void copyProfile() {
        String path = environment.getAppstore_machine_path();
        String pwPath = uploadInfo.getPatchWarehousePath();
        // Default profile folder; it is replaced below when the update's status log records a
        // non-empty xmlPath.
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        // Backup directory is a sibling of the app-store path, one per update id, and is the same
        // directory the updater moves replaced jars into.
        String bakDirPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();

        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            if (statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                xmlPath = statusLog.getString("xmlPath");
            }
            // The folder is appended with no separator in front, so the patch-warehouse path has
            // to end with one. For example, "/pw/" plus "ierpV1.x-latest/" gives
            // "/pw/ierpV1.x-latest/".
            pwPath += xmlPath + "/";
            patchUpload.copy(fileName, pwPath, bakDirPath);
        } catch (Exception e) {
            logger.error("copy profile error.", e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new LinuxAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new LinuxAppStoreUpdater();
    }

    @Override
    protected AppstoreDigester appstoreDigester() {
        return new LinuxAppstoreDigester();
    }

    private class LinuxAppStoreCleaner extends AppStoreCleaner {

        /**
         * Creates the backup directory, then moves the file only if it exists. When the file is
         * missing, the if-block still exits with status 0, so the chain counts as successful.
         */
        private static final String FMT_SHELL = "mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;)";
        private static final String ID = "LinuxAppStoreCleaner";

        private final JschUtils client;

        private final String backupPath;

        LinuxAppStoreCleaner() {
            client = JschFactory.getJschUtils(appstoreMachine);
            // The "-r" suffix keeps files removed by cleaning apart from the updater's backups for
            // the same update id.
            backupPath = appstorePath + "/../upgrade-bak/" + upgradeLogger().getUpdateId() + "-r";
        }

        public String id() {
            return ID;
        }

        public String name() {
            return ResManager.loadKDString("应用仓库清理", "LinuxAppStoreUpdate_0", "bos-mc-upgrade");
        }

        @Override
        protected void clean(String outputPath, String name) {
            // The result of the shell call is not checked, so a failed move does not stop cleaning
            // of the other files.
            String removeFile = appstorePath + "/" + outputPath + "/" + name;
            String cmd = String.format(FMT_SHELL, shellQuote(backupPath), shellQuote(removeFile), shellQuote(removeFile), shellQuote(backupPath));
            LinuxAppStoreUpdate.logger.info("cmd is {}", cmd);
            SCPUtils.execShell(client, cmd, upgradeLogger());
        }


        @Override
        protected void uploadCleanFile(String filePath, String outputPath) throws Exception {
            String remotePath = appstorePath + "/" + outputPath;
            Tools.uploadLocalFile2RemoteDirectory(appstoreMachine, filePath, remotePath);
        }

        @Override
        protected void afterClean() {
            // Closes the SSH client that this cleaner's constructor opened; each cleaner instance
            // holds its own connection.
            JschUtils.closeQuietly(client);
        }
    }

    private class LinuxAppStoreUpdater extends AppStoreUpdater {
        private static final String ID = "LinuxAppStoreUpdater";

        private LinuxAppStoreUpdater() {
        }

        public String id() {
            return ID;
        }

        public String name() {
            return ResManager.loadKDString("应用仓库更新", "LinuxAppStoreUpdate_1", "bos-mc-upgrade");
        }

        /**
         * @param updateItems
         * @return true:更新成功 false:更新失败
         */
        @Override
        public boolean update(List<Jar> updateItems) {
            Machine appstoreMachine = environment.getAppstore_machine();
            String path = environment.getAppstore_machine_path().trim();

            // The update needs valid machine details and a non-blank app-store path; otherwise it
            // logs an error and reports failure without connecting.
            if (MachineService.checkMachineInform(appstoreMachine) && !(org.apache.commons.lang3.StringUtils.isBlank(path))) {
                JschUtils client = JschFactory.getJschUtils(appstoreMachine);
                String patchWarehousePath = SelfConfService.getPatchWarehousePath();
                // With a Windows-style warehouse path, the download URL is the jar's raw down path
                // plus its name. Otherwise the down path is first passed through
                // CommonUtils.getUrlPath.
                boolean isWindows = Tools.isWindowsLoaclPath(patchWarehousePath);
                try {
                    for (Jar jar : updateItems) {
                        String jarName = jar.getName();
                        String downUrl = jar.getDownUrlPath() + "/" + jarName;
                        if (!isWindows) {
                            downUrl = CommonUtils.getUrlPath(jar.getDownUrlPath()) + "/" + jarName;
                        }

                        String jarOutputPath = path + "/" + jar.getOutPath();
                        String jarOldFullPath = jarOutputPath + "/" + jarName;
                        String bakPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();
                        // Because of the &&, wget runs only after the backup directory exists and
                        // any old jar has been moved aside. The -P option makes wget save into the
                        // jar's output directory, and -nv keeps its output short.
                        String cmd = String.format("mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;) && wget -nv %s -P %s", shellQuote(bakPath), shellQuote(jarOldFullPath),
                                shellQuote(jarOldFullPath), shellQuote(bakPath), shellQuote(downUrl), shellQuote(jarOutputPath));

                        upgradeLogger().info(ResManager.loadKDString("正在连接当前环境所在应用仓库机器，并获取补丁文件...", "LinuxAppStoreUpdate_3", "bos-mc-upgrade"));
                        SCPUtils.ShellResult shellResponse = SCPUtils.execShell(client, cmd, upgradeLogger());
                        // The first jar whose command fails, or returns no result, ends the loop
                        // with false. Jars already handled stay replaced, with their old copies in
                        // bakPath. The finally block still closes the client.
                        if (shellResponse == null || shellResponse.getExist_status() != 0) {
                            return false;
                        }
                    }
                } finally {
                    JschUtils.closeQuietly(client);
                }
                return true;
            } else {
                upgradeLogger().error(ResManager.loadKDString("环境中应用仓库相关信息不足,请完善环境配置信息.", "LinuxAppStoreUpdate_2", "bos-mc-upgrade"));
                return false;
            }
        }

        /**
         * @param updateItems 增量更新补丁
         */
        @Override
        public boolean incrementUpdate(List<Jar> updateItems) {
            Machine appstoreMachine = environment.getAppstore_machine();
            String path = environment.getAppstore_machine_path().trim();
            String url = environment.getAppstore_machine_url();
            // Unlike the full update, the increment path also needs the app-store URL, because it
            // is passed to UpgradeUtil.increment for each jar.
            if (!MachineService.checkMachineInform(appstoreMachine) || (org.apache.commons.lang3.StringUtils.isBlank(path)) || (org.apache.commons.lang3.StringUtils.isBlank(url))) {
                upgradeLogger().error(ResManager.loadKDString("环境中应用仓库相关信息不足,请完善环境配置信息.", "LinuxAppStoreUpdate_2", "bos-mc-upgrade"));
                return false;
            }
            String patchWarehousePath = SelfConfService.getPatchWarehousePath();
            boolean isWindow = Tools.isWindowsLoaclPath(patchWarehousePath);
            JschUtils client = JschFactory.getJschUtils(appstoreMachine);
            // A relative local directory keyed by update id, so concurrent updates with different
            // ids do not share temp files.
            String tempPath = "increment_patch_temp" + File.separator + upgradeLogger().getUpdateId();
            try {
                // Clears leftovers from an earlier run with the same update id before any jar is
                // prepared.
                deleteLocaleTempPath(tempPath);
                for (Jar jar : updateItems) {
                    // Prepares the jar locally under tempPath; the upload below expects the result
                    // at tempPath/appstore/<jar name>.
                    UpgradeUtil.increment(jar, url, tempPath, isWindow, upgradeLogger());

                    String jarName = jar.getName();
                    String remotePath = path + "/" + jar.getOutPath();
                    String jarOutPath = remotePath + "/" + jarName;

                    String bakPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();
                    // Only backs up the old jar on the remote side; the replacement is uploaded
                    // afterwards instead of being downloaded there.
                    String cmd = String.format("mkdir -p %s && (if [ -f %s ]; then mv -f %s %s; fi;)", shellQuote(bakPath), shellQuote(jarOutPath), shellQuote(jarOutPath), shellQuote(bakPath));

                    upgradeLogger().info(ResManager.loadKDString("正在连接当前环境所在应用仓库机器，并获取补丁文件...",
                            "LinuxAppStoreUpdate_3", "bos-mc-upgrade"));
                    SCPUtils.ShellResult shellResponse = SCPUtils.execShell(client, cmd, upgradeLogger());
                    if (shellResponse == null || shellResponse.getExist_status() != 0) {
                        return false;
                    }
                    // 上传增量补丁
                    String localPath = CommonUtils.getFilePath(tempPath + File.separator + "appstore" + File.separator + jarName);
                    Tools.uploadLocalFile2RemoteDirectory(appstoreMachine, localPath, remotePath);
                }
                return true;
            } catch (Exception ex) {
                // Any exception is reduced to its message in the upgrade log and reported as
                // false; the finally block still removes the temp directory and closes the SSH
                // client.
                upgradeLogger().error("increment update error：" + ex.getMessage());
                return false;
            } finally {
                deleteLocaleTempPath(tempPath);
                JschUtils.closeQuietly(client);
            }
        }

        @Override
        public void beforeUpdate() {
            upgradeLogger().info(ResManager.loadKDString("当前正在Linux环境执行升级", "LinuxAppStoreUpdate_4", "bos-mc-upgrade"));
        }

        @Override
        public void deleteLocaleTempPath(String tempPath) {
            upgradeLogger().info(String.format(ResManager.loadKDString("清除本地应用仓库临时文件目录:%s", "LinuxAppStoreUpdate_5", "bos-mc-upgrade"), tempPath));
            // Runs rm with the path as a separate argument, with no shell involved, so no quoting
            // is needed. A failure here is only logged.
            ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", tempPath});
            if (!processHelper.execute()) {
                LOG.error("deleteLocaleTempPath Linux error:" + processHelper.getMessage());
            }
        }
    }

    private class LinuxAppstoreDigester extends AppstoreDigester {

        private static final String ID = "LinuxAppstoreDigester";

        private final JschUtils client;

        private final String digestDirPath;

        private final String digestFilePath;


        LinuxAppstoreDigester() {
            client = JschFactory.getJschUtils(appstoreMachine);
            digestDirPath = appstorePath + "/" + "digest";
            // The manifest lives at <appstore>/digest/appstoreDigest.json. It is read at the start
            // of digest() and rewritten whole at the end.
            digestFilePath = digestDirPath + "/" + "appstoreDigest.json";
        }

        public String id() {
            return ID;
        }

        public String name() {
            return ResManager.loadKDString("应用仓库摘要信息创建", "LinuxAppStoreUpdate_6", "bos-mc-upgrade");
        }

        @Override
        public void beforeExecute() {
            upgradeLogger().info(ResManager.loadKDString("当前正在Linux环境执行应用仓库摘要信息创建", "LinuxAppStoreUpdate_7", "bos-mc-upgrade"));
        }

        @Override
        public void afterExecute() {
            JschUtils.closeQuietly(client);
        }

        @Override
        public boolean digest() {
            boolean result = true;
            ChannelSftp channelSftp = null;
            try {
                // One SFTP channel is used for reading the manifest, inspecting and hashing each
                // updated file, and writing the manifest back. The finally block disconnects it.
                channelSftp = client.getChannelSftp();
                AppstoreDigest appstoreDigest = getAppstoreDigest(channelSftp);
                // A null result means the existing manifest could not be read or parsed. The
                // method stops before hashing, so the stored manifest is not overwritten.
                if (appstoreDigest == null) {
                    return false;
                }
                for (Jar jar : LinuxAppStoreUpdate.this.updateItems()) {
                    String name = jar.getName();
                    upgradeLogger().info(String.format(ResManager.loadKDString("正在生成文件[%s]摘要信息", "LinuxAppStoreUpdate_8", "bos-mc-upgrade"), name));
                    String outPath = jar.getOutPath();
                    String remoteFilePath = appstorePath + "/" + outPath + "/" + name;
                    // If a file is missing, lstat throws, which aborts the whole digest with false
                    // before anything is written.
                    SftpATTRS attrs = channelSftp.lstat(remoteFilePath);
                    AppstoreFile appstoreFile = new AppstoreFile();
                    appstoreFile.setName(name);
                    // JSch reports the modification time in whole seconds since the epoch.
                    appstoreFile.setLastModified(attrs.getMTime());
                    appstoreFile.setSize(attrs.getSize());
                    // The file is streamed straight into the SHA-256 hash, so it is never held in
                    // memory whole.
                    try (InputStream stream = channelSftp.get(remoteFilePath)) {
                        appstoreFile.setDigest(Hash.sha256Hex(stream));
                    }
                    // The entry is stored under the jar's output path, so files with the same name
                    // in different directories stay separate.
                    appstoreDigest.modifyAppstoreFile(outPath, appstoreFile);
                    upgradeLogger().info(String.format(ResManager.loadKDString("文件[%s]摘要信息生成成功", "LinuxAppStoreUpdate_9", "bos-mc-upgrade"), name));
                }
                String digestData = new Digest(appstoreDigest).toJSONString();
                upgradeLogger().info(String.format(ResManager.loadKDString("正在生成摘要清单[%s]", "LinuxAppStoreUpdate_10", "bos-mc-upgrade"), digestFilePath));
                // put replaces any existing manifest with the full merged content, encoded as
                // UTF-8.
                try (OutputStream stream = channelSftp.put(digestFilePath)) {
                    stream.write(digestData.getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                }
                upgradeLogger().info(String.format(ResManager.loadKDString("摘要清单[%s]生成成功", "LinuxAppStoreUpdate_11", "bos-mc-upgrade"), digestFilePath));
            } catch (Exception ex) {
                LOG.error("appstoreDigest failed", ex);
                upgradeLogger().error(String.format(ResManager.loadKDString("摘要信息生成失败，原因：%s", "LinuxAppStoreUpdate_12", "bos-mc-upgrade"), ex.getMessage()));
                result = false;
            } finally {
                if (channelSftp != null) {
                    channelSftp.disconnect();
                }
            }
            return result;
        }

        private AppstoreDigest getAppstoreDigest(ChannelSftp channelSftp) {
            AppstoreDigest appstoreDigest = null;
            try {
                upgradeLogger().info(String.format("create path %s if not exist", digestDirPath));
                String content = JschUtils.getRemoteFileContent(channelSftp, digestDirPath, "appstoreDigest.json");
                // A missing or empty manifest starts a new, empty digest, so a first run still
                // produces a file.
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(content)) {
                    appstoreDigest = getAppstoreDigest(content);
                } else {
                    appstoreDigest = new AppstoreDigest();
                }
            } catch (Exception ex) {
                upgradeLogger().error(String.format(ResManager.loadKDString("初始化摘要清单异常，原因：%s", "LinuxAppStoreUpdate_13", "bos-mc-upgrade"), ex.getMessage()));
            }
            return appstoreDigest;
        }
    }
}
