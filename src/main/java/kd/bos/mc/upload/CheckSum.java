/*
 * Wraps a JSON object of checksum data: three string entries named after XML files, and four maps
 * (jar, dm, webapp, configuration) whose relative path keys are rewritten to the local file
 * separator once, in the constructor.
 */
package kd.bos.mc.upload;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public class CheckSum {
    private final JSONObject files;
    private final String checkSum;
    private final String backRecord;
    private final String ptc;
    private final Map<String, String> jar;
    private final Map<String, String> dm;
    private final Map<String, String> webapp;
    private final Map<String, String> configuration;

    public CheckSum(JSONObject files) {
        this.files = files;
        this.checkSum = files.getString("kdpkgs.xml");
        this.backRecord = files.getString("backRecordList.xml");
        this.ptc = files.getString("ptcList.xml");
        this.jar = parseFiles("jar");
        this.dm = parseFiles("dm");
        this.webapp = parseFiles("webapp");
        this.configuration = parseFiles("configuration");
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getBackRecord() {
        return backRecord;
    }

    public String getPtc() {
        return ptc;
    }

    public Map<String, String> getJar() {
        return jar;
    }

    public Map<String, String> getDm() {
        return dm;
    }

    public Map<String, String> getWebapp() {
        return webapp;
    }

    public Map<String, String> getConfiguration() {
        return configuration;
    }

    /**
     * A missing or empty entry yields an immutable empty map. The entry must be a Map of strings;
     * Collectors.toMap throws when two keys become equal after normalization, such as 'a/b' and
     * 'a\b', or when a value is null.
     */
    private Map<String, String> parseFiles(String key) {
        Object v = files.get(key);
        if (v == null) {
            return Collections.emptyMap();
        }
        Map<String, String> map = (Map<String, String>) v;
        return map.isEmpty() ? Collections.emptyMap() :
                map.entrySet().stream().collect(Collectors.toMap(e -> replaceSeparator(e.getKey()), Map.Entry::getValue));
    }

    private String replaceSeparator(String string) {
        // Collapses each run of slashes or backslashes into one separator, so 'lib\x//y.jar'
        // becomes 'lib/x/y.jar' on Linux; quoteReplacement stops a Windows backslash from being
        // read as an escape in the replacement.
        return string.replaceAll("[\\\\/]+", Matcher.quoteReplacement(File.separator));
    }
}
