/*
 * Declares the file operations on the server that holds the patch warehouse: unzip, copy, move,
 * upload, folder creation and checks, download, and optional digest and temp-folder cleanup.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;

/**
 * 补丁仓库所在服务器上的文件操作（PatchUpload各实现）
 */
public interface ServerOperation extends AutoCloseable {

    String unzip(String fileName, String srcPath, String dstPath) throws IOException;

    String copy(String fileName, String srcPath, String dstPath) throws IOException;

    String mv(String fileName, String srcPath, String dstPath) throws IOException;

    String upload2Server(File file, String dstPath) throws IOException;

    void mkdir(String dstPath) throws IOException;

    boolean existsDirectory(String dstPath);

    void download(String srcPath, String dstPath);

    /**
     * 计算文件摘要，仅远程命令方式支持
     */
    default String md5sum(String filePaths) {
        throw new UnsupportedOperationException("md5sum");
    }

    /**
     * 清理dstPath下的临时目录，默认无需清理
     */
    default void clearTempDir(String dstPath) {
    }

    /**
     * Narrows AutoCloseable.close so that it throws no checked exception, so try-with-resources on
     * an implementation needs no catch for closing.
     */
    @Override
    void close();
}
