/*
 * Carries out patch-deployment file operations on a remote service reached over HTTP at the
 * configured nginxServer base address. Unzip, copy, move, mkdir and clear each post a small JSON
 * body to a path appended to that base. upload2Server sends files as multipart posts through one
 * static HTTP client shared by every instance. Release lists are downloaded from the warehouse
 * URLs into the temp directory and checked for an XML declaration on their first line. Most remote
 * failures are logged and turned into empty strings; upload, download and release-list errors are
 * rethrown.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.Tools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class PatchUpload4Nginx extends PatchUpload implements ServerOperation {

    private static final Logger LOGGER = LoggerBuilder.getLogger(PatchUpload4Nginx.class);

    /**
     * JSON keys of the request bodies built by postJOSN, mkdir and clearTempDir.
     */
    private static final String FILE_NAME = "filename";
    private static final String SRC_PATH = "srcpath";
    private static final String DST_PATH = "dstpath";

    /**
     * Base address for every endpoint; endpoint names are appended to it by plain concatenation,
     * so any separator has to be part of this value.
     */
    protected String nginxServer;
    protected String serverRootPath;

    private static final int STATUS_CODE_SUCCESS =200;

    /**
     * One client for all instances and uploads; close() leaves it open, so it lives as long as the
     * class.
     */
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    public PatchUpload4Nginx(UploadInfo uploadInfo) {
        super(uploadInfo);
        this.nginxServer = uploadInfo.getNginxServer();
        this.serverRootPath = uploadInfo.getServerRootPath();
    }

    @Override
    public String unzip(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "unzip/", fileName, srcPath, dstPath);
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "copy/", fileName, srcPath, dstPath);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "mv/", fileName, srcPath, dstPath);
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        Map<String, String> parma = new HashMap<>();
        parma.put("path", dstPath);
        // A single file is posted with the target directory as the "path" query parameter, and the
        // server's reply is returned. Any failure is rethrown as IOException.
        if (file.isFile()) {
            try {
                return postFileWithParams(file, this.nginxServer + "upload/", parma);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        // A null listing (not a directory, or unreadable) and an empty directory both end here
        // with "".
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return "";
        }
        // Recurses depth-first and discards each child's reply, so a directory upload always
        // returns "" even when every post succeeded.
        for (File subFile : files) {
            if (subFile.isFile()) {
                // Files inside the directory keep the same target directory, with backslashes
                // turned into forward slashes.
                upload2Server(subFile, dstPath.replaceAll("\\\\", "/"));
                continue;
            }
            // Each subdirectory gets its own name appended to the target, e.g. "p" plus child
            // "lib" becomes "p/lib/".
            upload2Server(subFile, dstPath + "/" + subFile.getName() + "/");
        }
        return "";
    }

    /**
     * Shared by unzip, copy and mv; exceptions are logged with their stack trace instead of
     * propagating.
     */
    private String postJOSN(String url, String fileName, String srcPath, String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(FILE_NAME, fileName);
        params.put(SRC_PATH, srcPath);
        params.put(DST_PATH, dstPath);
        try {
            return HttpClientUtils.postjson(url, null, JSON.toJSONString(params));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return "";
        }
    }

    @Override
    public void mkdir(String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);
        try {
            HttpClientUtils.postjson(this.nginxServer + "mkdir/", null, JSON.toJSONString(params));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void clearTempDir(String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);
        try {
            // The log shows the temp subfolder, but only dstPath itself is sent; the server
            // decides what is cleared.
            LOGGER.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
            HttpClientUtils.postjson(this.nginxServer + "clear/", null, JSON.toJSONString(params));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void uploadReleaseList(File releaseFile) throws IOException {
        // Uploads the release list into the patch warehouse directory, through the same recursive
        // logic as any other upload.
        upload2Server(releaseFile, uploadInfo().getPatchWarehousePath());
    }

    @Override
    public void uploadGrayReleaseList(File releaseFile) throws IOException {
        upload2Server(releaseFile, uploadInfo().getGrayWarehousePath());
    }

    @Override
    public File getReleaseFile(String releaseFileName) throws IOException {
        // The file name is appended to the warehouse URL with no separator added, unlike the gray
        // variant, which inserts "/".
        final File releaseFile = new HttpsHelper(uploadInfo().getPatchWarehouseUrl() + releaseFileName)
                .download(new MCFile(getTempDirPath() + releaseFileName).getFile().getAbsolutePath());
        try (BufferedReader br = new BufferedReader(new FileReader(releaseFile))) {
          final String readLine = br.readLine();
          // An empty file makes readLine return null, so startsWith throws and the catch below
          // reports a configuration error.
          if (readLine.startsWith("<?xml")) {
            return releaseFile;
          }
        } catch (Exception e) {
            // Read failures and non-XML content that throws are all reported as a wrong warehouse
            // address, with a localized message.
            throw new IllegalArgumentException(
                ResManager.loadKDString("补丁仓库地址配置错误", "PatchUpload4Nginx_0", "bos-mc-upgrade", new Object[0]), e);
        }
        // The first line exists but is not XML, for example an HTML error page. The download is
        // deleted, and the returned File then points to a path that no longer exists.
        releaseFile.delete();
        return releaseFile;
    }

    /**
     * Same download and XML-check rules as getReleaseFile, using getGrayWarehouseUrl().
     */
    @Override
    public File getGrayReleaseFile(String releaseFileName) throws IOException {
        // The warehouse URL and file name are joined with "/".
        final File releaseFile = new HttpsHelper(uploadInfo().getGrayWarehouseUrl() + "/" + releaseFileName)
            .download(new MCFile(getTempDirPath() + releaseFileName).getFile().getAbsolutePath());
        try (BufferedReader br = new BufferedReader(new FileReader(releaseFile))) {
            final String readLine = br.readLine();
            if (readLine.startsWith("<?xml")) {
                return releaseFile;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(
                ResManager.loadKDString("补丁仓库地址配置错误", "PatchUpload4Nginx_0", "bos-mc-upgrade", new Object[0]), e);
        }
        releaseFile.delete();
        return releaseFile;
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Reports every path as existing, without contacting the server.
        return true;
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            // srcPath is a full URL. A failed download becomes an IllegalArgumentException with a
            // localized address-configuration message.
            new HttpsHelper(srcPath).download(new MCFile(dstPath).getFile().getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("地址配置错误", "PatchUpload4Nginx_1",
                            "bos-mc-upgrade", new Object[0]), e);
        }
    }

    @Override
    public void close() {

    }


    /**
     * Returns the response body only for status 200. Any other status is logged with its body, and
     * an empty string is returned. The response is closed by try-with-resources.
     */
    private String postFileWithParams(File file, String url, Map<String, String> params) throws IOException {
        try (CloseableHttpResponse closeableHttpResponse = postFile(file, url, params)){
            if (closeableHttpResponse.getStatusLine().getStatusCode() == STATUS_CODE_SUCCESS) {
                return EntityUtils.toString(closeableHttpResponse.getEntity());
            }
            LOGGER.error("post file response status code not success. response is{}",
                    EntityUtils.toString(closeableHttpResponse.getEntity()));
        }
        return StringUtils.getEmpty();
    }

    private CloseableHttpResponse postFile(File file, String url, Map<String, String> params) throws IOException {
        // The query string from parseParams is appended after the normalized URL.
        HttpPost post = new HttpPost(Tools.getPathString(url) + parseParams(params));
        FileBody fileBody = new FileBody(file);
        // The file is sent as the single multipart part named "file"; the parameters travel only
        // in the query string.
        HttpEntity entity = MultipartEntityBuilder.create().addPart("file", fileBody).build();
        post.setEntity(entity);
        return HTTP_CLIENT.execute(post);
    }

    /**
     * Builds a query string with keys and values appended as given, without encoding. For example,
     * {"path":"a/b"} becomes "?path=a/b", and null or empty input gives "".
     */
    private String parseParams(Map<String, String> params) {
        if (Objects.isNull(params) || params.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            stringBuilder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        // Drops the trailing '&' left after the last pair.
        return stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1);
    }

}
