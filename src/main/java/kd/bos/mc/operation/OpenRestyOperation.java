/*
 * Implements the server file operations against an OpenResty file proxy using one Apache
 * HttpClient owned by the instance and closed by close. mkdir, mv and the clear step of delete
 * post a JSON map through postJson, which logs a failure and returns an empty string instead of
 * throwing; upload2Server posts multipart bodies directly and can throw. execute returns the body
 * only for status 200. download bypasses the proxy and fetches a URL through HttpsHelper.
 */
package kd.bos.mc.operation;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * OpenResty文件代理：每个操作是向nginxServer（以"/"结尾）加操作路径的POST。
 * copy/、mv/、unzip/ 发送 {"filename","srcpath","dstpath"}，mkdir/、clear/ 发送 {"dstpath"}，
 * upload/?path=目录 以multipart的"file"部分上传文件。clear/ 清空 dstpath 下的 temp 目录。
 */
public class OpenRestyOperation implements IServerOperation {

    private static final Logger LOGGER = LoggerBuilder.getLogger(OpenRestyOperation.class);

    private static final String FILE_NAME = "filename";
    private static final String SRC_PATH = "srcpath";
    private static final String DST_PATH = "dstpath";

    private final String nginxServer;

    /**
     * Each operation's response is closed after reading, but the client itself lives until close.
     */
    private final CloseableHttpClient client = HttpClients.createDefault();

    public OpenRestyOperation(String nginxServer) {
        this.nginxServer = nginxServer.endsWith("/") ? nginxServer : nginxServer + "/";
    }

    public static OpenRestyOperation getInstance(String nginxServer) {
        return new OpenRestyOperation(nginxServer);
    }

    /**
     * 代理无目录查询接口，总是视为存在
     */
    @Override
    public boolean existsDirectory(String path) {
        return true;
    }

    @Override
    public void mkdir(String path) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, path);
        postJson("mkdir/", params);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(FILE_NAME, fileName);
        params.put(SRC_PATH, srcPath);
        params.put(DST_PATH, dstPath);
        return postJson("mv/", params);
    }

    /**
     * 目录时逐个上传其下文件，子目录对应远程子目录
     */
    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        if (file.isFile()) {
            // The target directory travels URL-encoded in the query, e.g. /a b/ becomes %2Fa+b%2F.
            HttpPost post = new HttpPost(nginxServer + "upload/?path="
                    + URLEncoder.encode(dstPath, StandardCharsets.UTF_8.name()));
            HttpEntity entity = MultipartEntityBuilder.create().addBinaryBody("file", file).build();
            post.setEntity(entity);
            return execute(post);
        }
        File[] files = file.listFiles();
        // listFiles returns null for a missing or unreadable path, which is treated as nothing to
        // upload.
        if (files == null) {
            return "";
        }
        String dir = dstPath.replace('\\', '/');
        for (File sub : files) {
            // Files keep the current directory and subdirectories append their name, e.g.
            // uploading dir x holding y into /app sends x's files to /app and y's files to
            // /app/y/.
            upload2Server(sub, sub.isFile() ? dir : (dir.endsWith("/") ? dir : dir + "/") + sub.getName() + "/");
        }
        return "";
    }

    /**
     * srcPath为文件URL，dstPath为本地文件路径；远程文件不存在时不生成本地文件
     */
    @Override
    public void download(String srcPath, String dstPath) throws IOException {
        try {
            new HttpsHelper(srcPath).download(dstPath);
        } catch (FileNotFoundException e) {
            LOGGER.warn("remote file not found: {}", srcPath);
        }
    }

    /**
     * 先把目标移入其所在目录的temp子目录，再清空该temp目录
     */
    @Override
    public void delete(String path) {
        String p = path.replace('\\', '/');
        if (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        int idx = p.lastIndexOf('/');
        // e.g. /data/app/a.jar gives parent /data/app and name a.jar, then moves into
        // /data/app/temp; /data/app/ first loses its slash and gives parent /data, name app.
        String parent = idx <= 0 ? "/" : p.substring(0, idx);
        mv(p.substring(idx + 1), parent, parent + "/temp");
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, parent);
        // clear/ receives the parent, not the temp path, since the proxy empties the temp
        // directory under dstpath.
        postJson("clear/", params);
    }

    @Override
    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            LOGGER.warn("close http client failed: {}", e.getMessage());
        }
    }

    /**
     * 失败只记录日志并返回空串
     */
    private String postJson(String operation, Map<String, String> params) {
        HttpPost post = new HttpPost(nginxServer + operation);
        post.setEntity(new StringEntity(JSON.toJSONString(params), ContentType.APPLICATION_JSON));
        try {
            return execute(post);
        } catch (IOException e) {
            LOGGER.error("{} {} failed: {}", operation, params, e.getMessage());
            return "";
        }
    }

    private String execute(HttpPost post) throws IOException {
        try (CloseableHttpResponse response = client.execute(post)) {
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // A non-200 answer is logged with its body and reported as an empty string, the same
            // result as an empty successful body.
            if (response.getStatusLine().getStatusCode() != 200) {
                LOGGER.error("{} answered {}: {}", post.getURI(), response.getStatusLine().getStatusCode(), body);
                return "";
            }
            return body;
        }
    }
}
