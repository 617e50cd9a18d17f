/*
 * Fetches the release file from the patch warehouse into a per-cluster local temp directory and
 * uploads a release file back, with one fetch strategy per server kind held as public lambda
 * fields of a lazily created singleton. Each fetch strategy first calls getTempDirPath, which
 * empties that cluster's temp directory, then downloads into it and returns a File for temp path
 * plus file name. The upload consumers hand a local file to the operation's upload2Server with the
 * warehouse location as target, and ReleaseServiceProxy picks among all of them by server type.
 */
package kd.bos.mc.upload.assist;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.operation.IServerOperation;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.utils.FileUtils;

import org.slf4j.Logger;

/**
 * release文件的读取与上传
 */
public class ReleaseService {

    private static final Logger LOG = LoggerBuilder.getLogger(ReleaseService.class);

    /**
     * Joined with the cluster id in getTempDirPath, so cluster 42 uses release-file-temp, the
     * platform separator, then 42.
     */
    public static final String RELEASE_FILE_TEMP_DIR = "release-file-temp";

    /**
     * A dedicated interface is needed because java.util.function.Function cannot declare the
     * checked IOException that strategies such as openResty let escape.
     */
    @FunctionalInterface
    interface ReleaseFunction<C extends UploadContext, O extends IServerOperation, R> {
        /**
         * 从补丁仓库获取release文件
         *
         * @param context              上传上下文
         * @param operation            服务器操作
         * @param releaseFileShortName release文件名
         * @return release文件
         * @throws IOException 读取失败时
         */
        R apply(C context, O operation, String releaseFileShortName) throws IOException;
    }

    @FunctionalInterface
    interface ReleaseConsumer<C extends UploadContext, O extends IServerOperation, F> {
        /**
         * 将release文件上传到补丁仓库
         *
         * @param context     上传上下文
         * @param operation   服务器操作
         * @param releaseFile release文件
         * @throws IOException 上传失败时
         */
        void accept(C context, O operation, F releaseFile) throws IOException;
    }

    /**
     * The JVM initializes this holder only on the first getInstance call, so the single instance
     * is created lazily without any locking.
     */
    private static final class ServiceHolder {
        static final ReleaseService service = new ReleaseService();
    }

    public static ReleaseService getInstance() {
        return ServiceHolder.service;
    }

    /**
     * Linux：从补丁仓库路径下载到临时目录
     */
    public ReleaseFunction<UploadContext, IServerOperation, File> linuxReleaseFile = (context, operation, releaseFileName) -> {

        // The directory is emptied before the download, so a file left by an earlier run is not
        // returned as if it had just been fetched.
        String tempDirPath = getTempDirPath(context.getClusterId());
        try {
            String remoteFilePath = context.getPatchWarehousePath() + releaseFileName;
            operation.download(remoteFilePath, tempDirPath);
        } catch (Exception ex) {
            String title = context.isGrayPatch() ? "Linux read grayReleaseFile failed" : "Linux read releaseFile failed";
            LOG.error(title, ex);
        }
        // The file name is appended straight to the temp path, matching where download placed it.
        return new MCFile(tempDirPath + releaseFileName).getFile();
    };

    /**
     * Windows：从共享目录下载到临时目录，不支持灰度补丁
     */
    public ReleaseFunction<UploadContext, IServerOperation, File> windowsReleaseFile = (context, operation, releaseFileName) -> {

        // Gray patches are rejected before the temp directory is touched.
        if (context.isGrayPatch()) {
            throw new UnsupportedOperationException("unsupported gray operation in windows model.");
        }

        String releaseFilePath = CommonUtils.getDirPath(context.getPatchWarehousePath()) + releaseFileName;
        String tempDirPath = getTempDirPath(context.getClusterId());
        try {
            operation.download(releaseFilePath, tempDirPath);
        } catch (Exception ex) {
            LOG.error("Windows read releaseFile Fail", ex);
        }
        return new MCFile(tempDirPath + releaseFileName).getFile();
    };

    /**
     * OpenResty：通过补丁仓库URL下载
     */
    public ReleaseFunction<UploadContext, IServerOperation, File> openRestyReleaseFile = (context, operation, releaseFileName) -> {

        // The download target here is the full file path, and download errors propagate instead of
        // being logged.
        String dstPath = getTempDirPath(context.getClusterId()) + releaseFileName;
        operation.download(context.getPatchWarehouseUrl() + releaseFileName, dstPath);
        File releaseFile = new MCFile(dstPath).getFile();
        if (releaseFile.exists()) {
            // 首行为xml声明时才是有效的release文件，否则删除下载的内容
            try (BufferedReader br = new BufferedReader(new FileReader(releaseFile))) {
                // An empty download makes readLine return null, so startsWith throws and the catch
                // below reports it as a warehouse address error.
                String line1 = br.readLine();
                if (line1.startsWith("<?xml")) {
                    return releaseFile;
                }
            } catch (Exception exception) {
                throw new IllegalArgumentException(ResManager.loadKDString("补丁仓库地址配置错误", "ReleaseService_0", "bos-mc-upgrade", new Object[0]), exception);
            }
            // Reached when the first line is not an XML declaration, for example an HTML error
            // page; the reader is already closed, and the File returned below then does not exist.
            releaseFile.delete();
        }
        return releaseFile;
    };

    /**
     * Shared by Linux and OpenResty; the target is the warehouse path exactly as stored in the
     * context.
     */
    public ReleaseConsumer<UploadContext, IServerOperation, File> uploadReleaseFile = (context, operation, releaseFile) -> {
        String patchWarehousePath = context.getPatchWarehousePath();
        operation.upload2Server(releaseFile, patchWarehousePath);
    };

    public ReleaseConsumer<UploadContext, IServerOperation, File> uploadWindowsReleaseFile = (context, operation, releaseFile) -> {
        if (context.isGrayPatch()) {
            throw new UnsupportedOperationException("unsupported operation in windows.");
        }
        // The target is normalized with getDirPath, the same way windowsReleaseFile builds its
        // source path.
        operation.upload2Server(releaseFile, CommonUtils.getDirPath(context.getPatchWarehousePath()));
    };

    /**
     * 获取临时目录路径，已存在时清空其中的文件
     */
    public String getTempDirPath(long clusterId) {
        String path = CommonUtils.getDirPath(RELEASE_FILE_TEMP_DIR + File.separator + clusterId);
        File file = new MCFile(path).getFile();
        try {
            // A missing directory is not created here; its path is still returned.
            if (file.exists()) {
                FileUtils.delAllFile(path);
            }
            return path;
        } catch (Exception ex) {
            LOG.error("create patch temp dir error. path: {}", path, ex);
            // Only the message is kept in the UploadException; the full stack trace is in the log
            // line above.
            throw new UploadException(ex.getMessage());
        }
    }

}
