/*
 * Carries out the same patch-deployment operations as the HTTP variant, but directly on the local
 * or mounted file system. Paths are resolved through MCFile, and copies and moves are delegated to
 * Commons IO. The release list is read by copying it from the patch warehouse into the temp
 * directory. Gray-release operations are not supported and throw UnsupportedOperationException.
 * Every string-returning operation returns "" and reports failure only by exception.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PatchUpload4Windows extends PatchUpload {

    private static final Logger LOGGER = LoggerBuilder.getLogger(PatchUpload4Windows.class);

    public PatchUpload4Windows(UploadInfo uploadInfo) {
        super(uploadInfo);
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws IOException {
        ZipUtils.unzip(new MCFile(filePath + fileName).getFile(), dstPath, false);
        return "";
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws IOException {
        // An empty or null fileName copies the whole contents of srcPath into dstPath. Otherwise
        // that one file is copied into the dstPath directory.
        if (StringUtils.isEmpty(fileName)) {
            FileUtils.copyDirectory(new MCFile(srcPath).getFile(), new MCFile(dstPath).getFile());
        } else {
            FileUtils.copyFileToDirectory(new MCFile(srcPath + fileName).getFile(), new MCFile(dstPath).getFile());
        }
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        // srcPath is expected to end with a separator, since the file name is appended directly.
        srcPath = srcPath + fileName;
        // The true flag lets moveToDirectory create dstPath if it is missing.
        FileUtils.moveToDirectory(new MCFile(srcPath).getFile(), new MCFile(dstPath).getFile(), true);
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        // For a directory, its children are copied into dstPath, so the directory itself is not
        // recreated there. Subdirectories arrive as dstPath/<name>.
        if (file.isDirectory()) {
            // A null listing throws NullPointerException here.
            for (File subFile : Objects.requireNonNull(file.listFiles())) {
                if (subFile.isFile()) {
                    FileUtils.copyFileToDirectory(subFile, new MCFile(dstPath).getFile());
                }
                if (subFile.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(subFile, new MCFile(dstPath).getFile());
                }
            }
        } else {
            FileUtils.copyFileToDirectory(file, new MCFile(dstPath).getFile());
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        FileUtils.forceMkdir(new MCFile(dstPath).getFile());
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // True for any existing path, whether file or directory.
        return new MCFile(dstPath).getFile().exists();
    }

    @Override
    public void uploadReleaseList(File releaseFile) throws IOException {
        // Copies the list into the directory derived by CommonUtils.getDirPath from the patch
        // warehouse path.
        FileUtils.copyFileToDirectory(releaseFile,
                new MCFile(CommonUtils.getDirPath(uploadInfo().getPatchWarehousePath())).getFile());
    }

    @Override
    public void uploadGrayReleaseList(File releaseFile) throws IOException {
        throw new UnsupportedOperationException("unsupported operation in windows.");
    }

    @Override
    public File getReleaseFile(String releaseFileName) throws IOException {
        final String releaseFilePath = CommonUtils.getDirPath(uploadInfo().getPatchWarehousePath()) + releaseFileName;
        final String tempDirPath = getTempDirPath();
        final File releaseFile = new MCFile(releaseFilePath).getFile();
        // A missing source or a failed copy (which is only logged) still falls through to return
        // the temp path. The returned File may therefore not exist.
        if (releaseFile.exists()) {
            try {
                Windows.copyFile(releaseFilePath, tempDirPath);
            } catch (Exception e) {
                LOGGER.error("Windows read releaseFile Fail", e);
            }
        }
        return new MCFile(tempDirPath + releaseFileName).getFile();
    }

    @Override
    public File getGrayReleaseFile(String releaseFileName) throws IOException {
        throw new UnsupportedOperationException("unsupported gray operation in windows model.");
    }

    @Override
    public void download(String srcPath, String dstPath) {
        File releaseFile = new MCFile(srcPath).getFile();
        // Copies only when the source exists; copy errors are logged, not thrown.
        if (releaseFile.exists()) {
            try {
                Windows.copyFile(srcPath, dstPath);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
    }

    @Override
    public void close() {
    }
}
