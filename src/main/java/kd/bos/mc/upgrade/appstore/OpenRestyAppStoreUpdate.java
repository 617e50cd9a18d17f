/*
 * Upgrades an app store served from an OpenResty machine by supplying AbstractAppStoreUpdate with
 * three workers: a cleaner that moves removed files into a per-update backup directory, an updater
 * that backs up each jar and then replaces it, and a digester that hashes the updated jars and
 * publishes a JSON digest back to the store. copyProfile separately copies kdpkgs.xml from the
 * chosen patch warehouse version directory into the backup directory. Remote file work goes
 * through PatchUpload or OpenRestyOperation connections built from the shared uploadInfo. The
 * update id from upgradeLogger() names every backup and temp directory, so each upgrade run keeps
 * its own copies.
 */
package kd.bos.mc.upgrade.appstore;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.Hash;
import kd.bos.mc.mode.Jar;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.operation.OpenRestyOperation;
import kd.bos.mc.pojo.digest.AppstoreDigest;
import kd.bos.mc.pojo.digest.AppstoreFile;
import kd.bos.mc.pojo.digest.Digest;
import kd.bos.mc.service.UpdateService;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.FileUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class OpenRestyAppStoreUpdate extends AbstractAppStoreUpdate {

    private static final Logger logger = LoggerBuilder.getLogger(OpenRestyAppStoreUpdate.class);

    public OpenRestyAppStoreUpdate(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String name() {
        return "appstore update for OpenResty";
    }

    @Override
    protected void copyProfile() {
        // Builds the source directory from the warehouse path plus a version directory, and the
        // target as <appstore machine path>/../upgrade-bak/<updateId>. Example: warehouse path
        // "/pw/" with no xmlPath in the status log gives "/pw/ierpV1.x-latest/".
        String path = environment.getAppstore_machine_path();
        String pwPath = uploadInfo.getPatchWarehousePath();
        // 默认升级版本，此版本一定对应版本仓库 最新目录的xml
        String xmlPath = "ierpV1.x-latest";
        String fileName = "kdpkgs.xml";
        String bakDirPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();
        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
            JSONObject statusLog = UpdateService.getStatusLog(upgradeLogger().getUpdateId());
            // A non-empty xmlPath recorded in the update's status log replaces the default version
            // directory.
            if (statusLog != null && StringUtils.isNotEmpty(statusLog.getString("xmlPath"))) {
                xmlPath = statusLog.getString("xmlPath");
            }
            // 决策完成后本次升级版本
            pwPath = pwPath + xmlPath +"/";
            patchUpload.copy(fileName, pwPath, bakDirPath);
        } catch (Exception e) {
            logger.error("copy profile error.", e);
            upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    protected AppStoreCleaner appStoreCleaner() {
        return new OpenRestyAppStoreCleaner();
    }

    @Override
    protected AppStoreUpdater appStoreUpdater() {
        return new OpenRestyAppStoreUpdater();
    }

    @Override
    protected AppstoreDigester appstoreDigester() {
        return new OpenRestyAppstoreDigester();
    }

    /**
     * The constructor opens one PatchUpload connection and creates the backup directory.
     * afterClean closes that connection, so clean and uploadCleanFile must run between
     * construction and afterClean.
     */
    private class OpenRestyAppStoreCleaner extends AppStoreCleaner {

        private final PatchUpload patchUpload;
        private static final String ID = "OpenRestyAppStoreCleaner";

        private final String backupPath;

        OpenRestyAppStoreCleaner() {
            super();
            this.patchUpload = PatchUpload.create(uploadInfo);
            // The "-r" suffix keeps removed files apart from the updater's backup directory for
            // the same update id.
            this.backupPath = appstorePath + "/../upgrade-bak/" + upgradeLogger().getUpdateId() + "-r";
            // If the directory cannot be created, createBackupDir closes the connection and
            // throws, so the cleaner is never built.
            createBackupDir();
        }

        public String id() {
            return ID;
        }

        public String name() {
            return ResManager.loadKDString("应用仓库清理(OpenResty)","OpenRestyAppStoreUpdate_0","bos-mc-upgrade");
        }

        @Override
        protected void clean(String outputPath, String name) {
            try {
                // Example: appstorePath "/store", outputPath "biz" and name "a.jar" give
                // "/store/biz/a.jar". The file is moved into the backup directory rather than
                // deleted, so it can be restored.
                String removeFile = appstorePath + "/" + outputPath + "/" + name;
                upgradeLogger().info("backup file:" + removeFile);
                patchUpload.mv("", removeFile, backupPath);
            } catch (Exception e) {
                // Any failure becomes an UpdateException carrying only the message, which aborts
                // cleaning.
                throw new UpdateException(e.getMessage());
            }
        }

        @Override
        protected void uploadCleanFile(String filePath, String outputPath) throws Exception {
            // The local file is uploaded into the directory <appstorePath>/<outputPath>.
            String removeFile = appstorePath + "/" + outputPath;
            patchUpload.upload2Server(new MCFile(filePath).getFile(), removeFile);
        }

        @Override
        protected void afterClean() {
            super.afterClean();
            // Runs after the superclass step, because the shared connection cannot be used once it
            // is closed.
            closeQuietly();
        }

        private void createBackupDir() {
            try {
                upgradeLogger().info(String.format("create backup directory if not exist %s", backupPath));
                patchUpload.mkdir(backupPath);
            } catch (Exception e) {
                upgradeLogger().error("create backup directory error. cause by:" + e.getMessage());
                logger.error("create backup directory error. ", e);
                closeQuietly();
                throw new UpdateException("create backup directory error.", e);
            }
        }

        private void closeQuietly() {
            if (patchUpload != null) {
                patchUpload.close();
            }
        }
    }

    /**
     * Offers two paths. update copies jars already in the patch warehouse on the server.
     * incrementUpdate builds each jar locally and uploads it. Both back up the current jar before
     * overwriting it.
     */
    private class OpenRestyAppStoreUpdater extends AppStoreUpdater {
        private static final String ID = "OpenRestyAppStoreUpdater";

        public String id() {
            return ID;
        }

        public String name() {
            return ResManager.loadKDString("应用仓库更新(OpenResty)","OpenRestyAppStoreUpdate_1","bos-mc-upgrade");
        }

        @Override
        public boolean incrementUpdate(List<Jar> updateItems) {
            String path = uploadInfo.getAppstorePath();
            String url = uploadInfo.getAppStoreUrl();
            if (!org.apache.commons.lang.StringUtils.isBlank(path) && !org.apache.commons.lang.StringUtils.isBlank(url)) {
                // The local temp directory is keyed by update id. It is emptied before the loop
                // and again in finally, so leftovers from an earlier attempt are not uploaded.
                String tempPath = "increment_patch_temp" + File.separator + upgradeLogger().getUpdateId();
                try {
                    deleteLocaleTempPath(tempPath);
                    for (Jar jar : updateItems) {
                        // Builds the jar into tempPath, from which it is later read at
                        // tempPath/appstore/<jarName>.
                        UpgradeUtil.increment(jar, url, tempPath, false, upgradeLogger());
                        String jarName = jar.getName();
                        String remotePath = path + "/" + jar.getOutPath();
                        String bakPath = path + "/../upgrade-bak/" + upgradeLogger().getUpdateId();
                        // Each jar opens and closes its own connection. The backup copy is made
                        // before the upload overwrites the remote jar.
                        try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
                            upgradeLogger().info(String.format("create bakPath if not exist %s", bakPath));
                            patchUpload.mkdir(bakPath);
                            upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s", jarName, remotePath, bakPath));
                            patchUpload.copy(jarName, remotePath, bakPath);

                            String localPath = CommonUtils.getFilePath(tempPath + File.separator + "appstore" + File.separator + jarName);
                            upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s",jarName,localPath,remotePath));
                            patchUpload.upload2Server(new MCFile(localPath).getFile(), remotePath);
                        }
                    }
                    // Reached only after every jar is done. The first exception stops the loop and
                    // returns false, leaving earlier jars replaced and their originals in the
                    // backup directory.
                    return true;
                } catch (Exception e) {
                    upgradeLogger().error("increment update error：" + e.getMessage());
                    return false;
                } finally {
                    deleteLocaleTempPath(tempPath);
                }
            } else {
                upgradeLogger().error(ResManager.loadKDString("环境中应用仓库相关信息不足,请完善环境配置信息.","OpenRestyAppStoreUpdate_2","bos-mc-upgrade"));
                return false;
            }
        }

        @Override
        public boolean update(List<Jar> updateItems) {
            String path = uploadInfo.getAppstorePath();
            upgradeLogger().info(String.format("appstore path: %s", path));
            try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
                for (Jar jar : updateItems) {
                    backupFile(jar, patchUpload);
                    updateFile(jar, patchUpload);
                }
                return true;
            } catch (Exception e) {
                upgradeLogger().error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("appStore update error.", e);
                return false;
            }
        }

        private void backupFile(Jar jar, PatchUpload patchUpload) throws Exception {
            String path = uploadInfo.getAppstorePath();
            String jarName = jar.getName();
            // The paths are joined directly without inserting "/", so any separators must already
            // be in the stored path and outPath values.
            String outPath = path + jar.getOutPath();
            String bakPath = path + "../upgrade-bak/" + upgradeLogger().getUpdateId();
            upgradeLogger().info(String.format("create bakPath if not exist %s", bakPath));
            patchUpload.mkdir(bakPath);
            upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s", jarName, outPath, bakPath));
            patchUpload.copy(jarName, outPath, bakPath);
        }

        private void updateFile(Jar jar, PatchUpload patchUpload) throws Exception {
            String path = uploadInfo.getAppstorePath();
            String jarName = jar.getName();
            String downUrlPath = jar.getDownUrlPath();
            String outPath = path + jar.getOutPath();
            // 将补丁仓库地址换成补丁仓库路径
            String jarDir = downUrlPath.replace(uploadInfo.getPatchWarehouseUrl(), uploadInfo.getPatchWarehousePath());
            // do copy
            upgradeLogger().info(String.format("copy filename: %s from: %s --> to: %s", jarName, jarDir, outPath));
            // Copies straight from the warehouse directory on the server into the jar's output
            // directory.
            patchUpload.copy(jarName, jarDir, outPath);
        }

        @Override
        public void beforeUpdate() {
            upgradeLogger().info(ResManager.loadKDString("当前正在使用nginx服务器升级","OpenRestyAppStoreUpdate_3","bos-mc-upgrade"));
        }

        @Override
        public void deleteLocaleTempPath(String tempPath) {
            try {
                File file = new MCFile(tempPath).getFile();
                UpgradeUtil.deleteFile(file);
            } catch (Exception e) {
                LOG.error("deleteLocaleTempPath openResty error", e);
            }
        }
    }

    private class OpenRestyAppstoreDigester extends AppstoreDigester {
        private static final String ID = "WindowsAppstoreDigester";

        /**
         * Remote directory, on the server, that receives the uploaded digest file.
         */
        private final String digestDirPath = new StringBuilder()
                .append(appstorePath)
                .append("/")
                .append("digest")
                .toString();

        /**
         * The same digest file, read over HTTP, which gives the starting state merged into by
         * digest().
         */
        private final String digestFileUrl = new StringBuilder()
                .append(appstoreUrl)
                .append("/")
                .append("digest")
                .append("/")
                .append("appstoreDigest.json")
                .toString();


        private final String localTempPath;


        OpenRestyAppstoreDigester() {
            super();
            // The local working directory is named by cluster id and update id, so concurrent
            // upgrades of different clusters do not share files.
            this.localTempPath = CommonUtils.getDirPath("digestAppstore_" + uploadInfo.getClusterId() + "_" + upgradeLogger().getUpdateId());
        }

        public String id() {
            return ID;
        }

        public String name() {
            return "appstore digest for OpenResty";
        }

        @Override
        public void beforeExecute() {
            upgradeLogger().info(ResManager.loadKDString("当前正在OpenResty环境执行应用仓库摘要信息创建","OpenRestyAppStoreUpdate_4","bos-mc-upgrade"));
        }

        @Override
        public void afterExecute() {
            // Removes the downloaded jars and the local digest file once digesting ends.
            File tempDir = new MCFile(localTempPath).getFile();
            if (tempDir.exists() && tempDir.isDirectory()) {
                UpgradeUtil.deleteFile(tempDir);
            }
        }

        @Override
        public boolean digest() {
            AppstoreDigest appstoreDigest = getAppstoreDigest();
            if (appstoreDigest == null) {
                return false;
            }

            boolean result = true;
            try {
                FileUtils.createDir(localTempPath);
                for (Jar jar : updateItems()) {
                    String name = jar.getName();
                    upgradeLogger().info(String.format("is creating [%s] digest info", name));
                    String outPath = jar.getOutPath();
                    // 下载(从自己集群的地址)
                    String remoteFileUrl = appstoreUrl + "/" + outPath + "/" + name;
                    // 本地文件存储路径
                    String desFilePath = CommonUtils.getFilePath(localTempPath + File.separator + name);
                    // 下载到本地文件
                    File file = new HttpsHelper(remoteFileUrl).download(desFilePath);
                    AppstoreFile appstoreFile = new AppstoreFile();
                    appstoreFile.setName(file.getName());
                    // This is the modification time of the downloaded local copy, not of the file
                    // on the server.
                    appstoreFile.setLastModified(file.lastModified());
                    appstoreFile.setSize(Files.size(file.toPath()));
                    // 计算sha256
                    appstoreFile.setDigest(Hash.sha256Hex(file));
                    // Entries are replaced per outPath, so jars not in this update keep their
                    // earlier entries.
                    appstoreDigest.modifyAppstoreFile(outPath, appstoreFile);
                }

                String digestData = new Digest(appstoreDigest).toJSONString();
                // The try-with-resources block closes the OpenResty connection after the upload.
                try (OpenRestyOperation operation = new OpenRestyOperation(uploadInfo.getNginxServer())) {
                    // 创建目录文件,向文件写入摘要信息
                    upgradeLogger().info(String.format("create digestPath if not exist %s", digestDirPath));
                    operation.mkdir(digestDirPath);
                    File localDigestFile = new MCFile(CommonUtils.getFilePath(localTempPath + File.separator + "appstoreDigest.json")).getFile();
                    // The local file is closed before upload2Server reads it.
                    try (OutputStream stream = Files.newOutputStream(localDigestFile.toPath())) {
                        stream.write(digestData.getBytes(StandardCharsets.UTF_8));
                        stream.flush();
                    }
                    upgradeLogger().info(String.format("update %s", "appstoreDigest.json"));
                    operation.upload2Server(localDigestFile, digestDirPath);
                }

            } catch (Exception e) {
                LOG.error("appstoreDigest failed", e);
                upgradeLogger().error("create appstoreDigestFile failed: " + e.getMessage());
                result = false;
            }
            return result;
        }

        /**
         * Empty content, as when no digest exists yet, yields a fresh empty digest. Non-empty
         * content is parsed by the overload taking a String. A read or parse failure returns null,
         * which digest() treats as failure.
         */
        private AppstoreDigest getAppstoreDigest() {
            AppstoreDigest appstoreDigest = null;
            try {
                String content = new HttpsHelper(digestFileUrl).read();
                if (org.apache.commons.lang.StringUtils.isEmpty(content)) {
                    appstoreDigest = new AppstoreDigest();
                } else {
                    appstoreDigest = getAppstoreDigest(content);
                }

            } catch (Exception e) {
                upgradeLogger().error("initialize appstoreDigestFile failed: " + e.getMessage());
            }
            return appstoreDigest;
        }
    }
}
