/*
 * File operations on a target server behind one interface, so callers can work with Linux, Windows
 * or OpenResty servers alike; as an AutoCloseable it can be used in try-with-resources, and close
 * declares no checked exception.
 */
package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;

/**
 * 目标服务器（补丁仓库、应用仓库、静态资源）上的文件操作
 */
public interface IServerOperation extends AutoCloseable {

    boolean existsDirectory(String path);

    void mkdir(String path) throws IOException;

    /**
     * 移动srcPath下的fileName（fileName为空时为srcPath本身）到dstPath
     */
    String mv(String fileName, String srcPath, String dstPath) throws IOException;

    /**
     * 上传文件到目录dstPath；file为目录时上传其下内容
     */
    String upload2Server(File file, String dstPath) throws IOException;

    /**
     * 取回srcPath指向的文件到本地dstPath
     */
    void download(String srcPath, String dstPath) throws IOException;

    void delete(String path) throws IOException;

    @Override
    void close();
}
