/*
 * Performs the server file operations on a Linux host over one SSH client obtained from
 * JschFactory when the instance is created and released by close. Directory checks, moves and
 * deletes run shell commands built from single-quoted paths, and check turns a failed result into
 * IOException carrying the command's input and error text. Uploads and downloads go through
 * SCPUtils transfer helpers; upload2Server always returns an empty string.
 */
package kd.bos.mc.operation;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.mode.Machine;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;

/**
 * Linux服务器：经SSH执行命令，经SFTP传输文件；一个实例持有一个会话，close释放
 */
public class LinuxOperation implements IServerOperation {

    private final JschUtils client;

    private LinuxOperation(Machine machine) {
        this.client = JschFactory.getJschUtils(machine);
    }

    public static LinuxOperation getInstance(Machine machine) {
        return new LinuxOperation(machine);
    }

    @Override
    public boolean existsDirectory(String path) {
        return SCPUtils.isResultOk(SCPUtils.execShell(client, "test -d " + shellQuote(path)));
    }

    @Override
    public void mkdir(String path) throws IOException {
        SCPUtils.createRemoteDir(client, path);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws IOException {
        // Empty or null fileName moves srcPath itself; e.g. ("a.jar", "/lib", "/bak") runs mv
        // '/lib/a.jar' '/bak'.
        String src = fileName == null || fileName.isEmpty() ? srcPath : join(srcPath, fileName);
        return check(SCPUtils.execShell(client, String.format("mv %s %s", shellQuote(src), shellQuote(dstPath))));
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        SCPUtils.uploadLocalPath2RemoteDirectory(client, file.getAbsolutePath(), dstPath);
        return "";
    }

    /**
     * srcPath为远程文件，dstPath为本地目录
     */
    @Override
    public void download(String srcPath, String dstPath) throws IOException {
        // scpGetFile takes the local path first and the remote one second.
        SCPUtils.scpGetFile(client, dstPath, srcPath);
    }

    @Override
    public void delete(String path) throws IOException {
        check(SCPUtils.execShell(client, "rm -rf " + shellQuote(path)));
    }

    @Override
    public void close() {
        JschUtils.closeQuietly(client);
    }

    private static String check(SCPUtils.ShellResult result) throws IOException {
        if (!SCPUtils.isResultOk(result)) {
            throw new IOException(result.getStd_in() + ": " + result.getStd_err());
        }
        return result.getStd_out();
    }

    private static String join(String dir, String name) {
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private static String shellQuote(String value) {
        // Each ' becomes '"'"' so the value stays one shell word, e.g. it's becomes 'it'"'"'s'.
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }
}
