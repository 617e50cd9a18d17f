/*
 * Implements the server file operations directly on the local file system. Every path is first
 * turned into a File through MCFile, so each method works on whatever file MCFile yields for that
 * path. Each call stands alone: the class keeps no state, and close has nothing to do. mv and
 * upload2Server always return an empty string.
 */
package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import kd.bos.mc.mode.MCFile;

import org.apache.commons.io.FileUtils;

/**
 * Windows（共享目录）服务器：直接操作本机文件系统，路径可带file://前缀
 */
public class WindowsOperation implements IServerOperation {

    private WindowsOperation() {
    }

    /**
     * Hands out a new instance on every call; since there are no fields, one instance is as good
     * as another.
     */
    public static WindowsOperation getInstance() {
        return new WindowsOperation();
    }

    @Override
    public boolean existsDirectory(String path) {
        return file(path).isDirectory();
    }

    @Override
    public void mkdir(String path) throws IOException {
        FileUtils.forceMkdir(file(path));
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        // A null or empty fileName means srcPath itself is moved; otherwise only that child of
        // srcPath is moved.
        File src = fileName == null || fileName.isEmpty() ? file(srcPath) : new File(file(srcPath), fileName);
        File dst = file(dstPath);
        // An existing destination directory receives the source inside it, and createDestDir is
        // false because the directory is known to exist; otherwise a directory source is renamed
        // to dstPath and a file source becomes the file dstPath.
        if (dst.isDirectory()) {
            FileUtils.moveToDirectory(src, dst, false);
        } else if (src.isDirectory()) {
            FileUtils.moveDirectory(src, dst);
        } else {
            FileUtils.moveFile(src, dst);
        }
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        File dst = file(dstPath);
        // For a directory, its children are copied into dstPath but the directory itself is not:
        // uploading /tmp/a holding x.jar and lib/ yields dst/x.jar and dst/lib/. listFiles returns
        // null when the directory can't be read, and requireNonNull then throws.
        if (file.isDirectory()) {
            for (File sub : Objects.requireNonNull(file.listFiles())) {
                if (sub.isDirectory()) {
                    FileUtils.copyDirectoryToDirectory(sub, dst);
                } else {
                    FileUtils.copyFileToDirectory(sub, dst);
                }
            }
        } else {
            FileUtils.copyFileToDirectory(file, dst);
        }
        return "";
    }

    /**
     * dstPath为已存在的目录或以分隔符结尾时复制到该目录下，否则复制为该文件；源不存在时不复制
     */
    @Override
    public void download(String srcPath, String dstPath) throws IOException {
        File src = file(srcPath);
        if (!src.isFile()) {
            return;
        }
        File dst = file(dstPath);
        // The trailing separator is tested on the raw dstPath string, because a path such as
        // "out/" that does not exist yet is not a directory on disk.
        if (dst.isDirectory() || dstPath.endsWith("/") || dstPath.endsWith("\\")) {
            FileUtils.copyFileToDirectory(src, dst);
        } else {
            FileUtils.copyFile(src, dst);
        }
    }

    @Override
    public void delete(String path) throws IOException {
        File target = file(path);
        // FileUtils.forceDelete throws when the target does not exist, so this check makes
        // deleting a missing path a no-op.
        if (target.exists()) {
            FileUtils.forceDelete(target);
        }
    }

    @Override
    public void close() {
        // 无需释放资源
    }

    private static File file(String path) {
        return new MCFile(path).getFile();
    }
}
