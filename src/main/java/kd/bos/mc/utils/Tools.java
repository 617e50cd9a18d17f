/*
 * Static helpers with no shared state beyond the logger: ordering of dotted version strings, path
 * normalization and Windows-path detection, unique random digit strings, file download, SFTP
 * upload and an operation-log line. download writes to a sibling ".part" file and renames it onto
 * the target only after the whole copy succeeds, so callers see either the full file or nothing.
 * uploadLocalFile2RemoteDirectory obtains an SFTP client from JschFactory and always releases it.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;

import org.slf4j.Logger;

/**
 * 通用工具：版本比较、路径处理、文件下载与上传、操作日志
 */
public class Tools {

    private static final Logger LOGGER = LoggerBuilder.getLogger(Tools.class);

    private Tools() {
    }

    /**
     * 比较两个以"."分隔的版本号，数字段按数值比较，其余按字符串比较，缺少的段视为0。
     *
     * @return v1大于v2为1，相等为0，小于为-1；空版本小于任何非空版本
     */
    public static int compareVersion(String v1, String v2) {
        boolean empty1 = v1 == null || v1.trim().isEmpty();
        boolean empty2 = v2 == null || v2.trim().isEmpty();
        if (empty1 || empty2) {
            // Both empty gives 0; only v1 empty gives -1, e.g. (null, "1.0") returns -1 and ("2",
            // " ") returns 1.
            return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
        }
        String[] s1 = v1.trim().split("\\.");
        String[] s2 = v2.trim().split("\\.");
        int len = Math.max(s1.length, s2.length);
        for (int i = 0; i < len; i++) {
            // Missing segments count as "0", so "1.0" and "1" compare equal.
            String p1 = i < s1.length ? s1[i].trim() : "0";
            String p2 = i < s2.length ? s2[i].trim() : "0";
            int c;
            // BigInteger keeps segments longer than a long from overflowing; numeric comparison
            // makes "1.10" greater than "1.9", where string comparison would put "10" before "9".
            if (p1.matches("\\d+") && p2.matches("\\d+")) {
                c = new BigInteger(p1).compareTo(new BigInteger(p2));
            } else {
                // Mixed segments fall back to string order, e.g. "a" against "10" gives 1 because
                // 'a' sorts after '1'.
                c = p1.compareTo(p2);
            }
            if (c != 0) {
                return c > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    /**
     * 保证路径以"/"结尾；空路径返回空串
     */
    public static String getPathString(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // A trailing backslash is also accepted as a separator and returned unchanged.
        if (path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }
        return path + "/";
    }

    /**
     * 是否Windows本地（共享）路径：file:前缀、盘符路径或UNC路径
     */
    public static boolean isWindowsLoaclPath(String path) {
        if (path == null) {
            return false;
        }
        String p = path.trim();
        // The regex accepts a drive letter followed by either slash, e.g. "D:\patch" or
        // "d:/patch"; a UNC path starts with two backslashes.
        return p.startsWith("file:") || p.matches("^[a-zA-Z]:[\\\\/].*") || p.startsWith("\\\\");
    }

    /**
     * 生成count个互不相同、长度为digits位的随机数字串
     */
    public static List<String> getDistinctRandom(int digits, int count) {
        // For digits 3, min is 100 and max is 1000 (exclusive), so every value has exactly three
        // digits.
        long min = (long) Math.pow(10, digits - 1);
        long max = (long) Math.pow(10, digits);
        // The set drops duplicate draws and keeps first-drawn order for the returned list.
        Set<String> values = new LinkedHashSet<>(count);
        while (values.size() < count) {
            values.add(String.valueOf(ThreadLocalRandom.current().nextLong(min, max)));
        }
        return new ArrayList<>(values);
    }

    /**
     * 下载文件（http(s)、file://或本地路径）到localDir/name。
     *
     * @param overwrite 为false且本地文件已存在时不再下载
     * @return 文件字节数；源不存在或下载失败时返回-1，且不留下本地文件
     */
    public static long download(String url, String localDir, String name, boolean overwrite) {
        File target = new File(getPathString(localDir) + name);
        if (!overwrite && target.exists()) {
            // The length of the existing file is returned without contacting the source.
            return target.length();
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LOGGER.error("download: cannot create directory {}", dir);
            return -1;
        }
        // The ".part" name keeps an interrupted copy away from the target path.
        File temp = new File(target.getPath() + ".part");
        try (InputStream in = HttpsHelper.openStream(url)) {
            Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.length();
        } catch (FileNotFoundException e) {
            LOGGER.warn("download: source not found {}", url);
        } catch (IOException e) {
            LOGGER.error("download {} failed: {}", url, e.getMessage());
        }
        // Runs on both failure paths to remove any partial ".part" file.
        if (temp.exists() && !temp.delete()) {
            LOGGER.warn("download: cannot delete {}", temp);
        }
        return -1;
    }

    /**
     * 通过SFTP将本地文件上传到机器的远程目录（目录不存在时创建）
     */
    public static void uploadLocalFile2RemoteDirectory(Machine machine, String localFile, String remoteDir) throws Exception {
        JschUtils client = JschFactory.getJschUtils(machine);
        try {
            SCPUtils.scpPutFile(client, localFile, remoteDir);
        } finally {
            // Runs even when the upload throws, so the client is never left open.
            JschUtils.closeQuietly(client);
        }
    }

    /**
     * 记录操作日志
     *
     * @param entity 业务对象标识
     * @param operation 操作名称
     * @param message 操作描述
     */
    public static void addLog(String entity, String operation, String message) {
        LOGGER.info("[oplog] entity={}, operation={}, message={}", entity, operation, message);
    }
}
