package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stands in for the platform's HTTP client helper: plain HTTP calls with the JDK client. A reply
 * with status 400 or above is an IOException; otherwise the body comes back as UTF-8 text.
 */
public class HttpClientUtils {

    private static final int DEFAULT_TIMEOUT = 30000;

    private HttpClientUtils() {
    }

    /**
     * GET url, with params (if any) added to the query string.
     */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params,
                             int connectTimeout, int readTimeout) throws IOException {
        StringBuilder target = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> param : params.entrySet()) {
                target.append(sep).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                sep = '&';
            }
        }
        HttpURLConnection conn = open(target.toString(), "GET", headers, connectTimeout, readTimeout);
        return read(conn);
    }

    /**
     * POST a JSON body to url.
     */
    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        HttpURLConnection conn = open(url, "POST", headers, DEFAULT_TIMEOUT, DEFAULT_TIMEOUT);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8));
        }
        return read(conn);
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers,
                                          int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException {
        try {
            int status = conn.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " from " + conn.getURL());
            }
            try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            conn.disconnect();
        }
    }
}
