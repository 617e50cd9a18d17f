/*
 * Talks to a KdCloud console HTTP API to list an environment's application pods, work out which
 * library lists each pod loads, restart services, and lock or unlock a cluster.
 * loadKdCloudOperationsInfo must run first. It builds one KdCloudOperationInfo per API name,
 * carrying the URL, HTTP method, credential headers and cluster identifiers, and the public calls
 * look these entries up by name in the returned map. Every request goes through
 * sendRequest2Kdcloud, which turns an &-joined parameter string into a POST form body or a GET
 * query and parses the JSON reply. fetchEnvApps follows each kept pod's env settings to domain and
 * libs XML files under its app store URL and merges the library names it finds there into its
 * result.
 */
package kd.bos.mc.upgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.mode.Environment;
import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;

/**
 * Has no instance fields; every per-environment value travels in the KdCloudOperationInfo map
 * passed to each call.
 */
public class KdCloudOperationService {

    /**
     * volatile so that the unsynchronized read in getKdCloudOperationService sees a fully
     * constructed instance once another thread has published it.
     */
    private static volatile KdCloudOperationService kdCloudOperationService;
    /**
     * Names of the APIs sent as POST. Each name is both the key in the map from
     * loadKdCloudOperationsInfo and the MCProperties.get4GPaas key for its URL, so the spelling
     * here must match exactly what the public methods look up.
     */
    private static final String[] POST_API_LIST = {"serviceRestart", "envRestart", "lockCluster", "unlockCLuster"};
    /**
     * Names of the APIs sent as GET, used the same way as POST_API_LIST.
     */
    private static final String[] GET_API_LIST = {"getEnvApps", "getServiceInfo", "getConfigMap"};
    /**
     * Domain files read from the app store root by getLibsByDomain; DOMAIN_BOS_FILE is consulted
     * first, and DOMAIN_BIZ_FILE only for domains it lacks.
     */
    public static final String DOMAIN_BIZ_FILE = "domain_biz.xml";
    public static final String DOMAIN_BOS_FILE = "domain_bos.xml";
    /**
     * Element names in the domain XML: root, then DOMAINS, then DOMAIN entries, each holding a KEY
     * (the domain) and a VALUE (comma-separated libs file names).
     */
    public static final String DOMAINS_UUPER_CASE = "DOMAINS";
    public static final String DOMAIN_UUPER_CASE = "DOMAIN";
    public static final String KEY = "KEY";
    public static final String VALUE = "VALUE";

    /**
     * Creates the shared instance lazily with double-checked locking; the second null test inside
     * the lock stops two threads that both saw null from each creating one.
     */
    public static KdCloudOperationService getKdCloudOperationService() {
        if(kdCloudOperationService == null) {
            synchronized (KdCloudOperationService.class) {
                if(kdCloudOperationService == null) {
                    kdCloudOperationService = new KdCloudOperationService();
                }
            }
        }
        return kdCloudOperationService;
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(KdCloudOperationService.class);

    /**
     * Pod status codes as they appear in the status field of getEnvApps data; fetchEnvApps
     * compares them as text, so code 6 matches the string "6".
     */
    public enum ServiceStatus{

        STOPPED(new MultiLangEnumBridge("已停止", "KdCloudOperationService_0", "bos-mc-upgrade"), 1),
        RUNNING(new MultiLangEnumBridge("运行中", "KdCloudOperationService_1", "bos-mc-upgrade"), 2),
        STARTING(new MultiLangEnumBridge("正在启动", "KdCloudOperationService_2", "bos-mc-upgrade"), 3),
        FAILED(new MultiLangEnumBridge("启动失败", "KdCloudOperationService_3", "bos-mc-upgrade"), 4),
        STOPPING(new MultiLangEnumBridge("正在停止", "KdCloudOperationService_4", "bos-mc-upgrade"), 5),
        DISABLE(new MultiLangEnumBridge("禁用", "KdCloudOperationService_5", "bos-mc-upgrade"), 6);

        private int code;

        private MultiLangEnumBridge bridge;

        ServiceStatus(MultiLangEnumBridge bridge, int code) {
            this.code = code;
            this.bridge = bridge;
        }

        /**
         * Linear scan over the six constants; returns null for a code outside 1 to 6 rather than
         * throwing.
         */
        public static String getStatus(int code) {
            for (ServiceStatus status : values()) {
                if (status.getCode() == code) {
                    return status.bridge.loadKDString();
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

        public String getStatus() {
            return this.bridge.loadKDString();
        }
    }

    /**
     * Builds the per-environment table of API calls. Throws a KDException with code 619 on a null
     * environment, and with code 626 when any of the seven KdCloud fields is empty. Otherwise it
     * returns seven entries keyed by API name: four POST and three GET.
     */
    public HashMap<String, KdCloudOperationInfo> loadKdCloudOperationsInfo(Environment env) throws KDException {
        if (env == null) {
            ErrorCode error = new ErrorCode(String.valueOf(619),
                    ResManager.loadKDString("无法获取环境信息。", "KdCloudOperationService_6", "bos-mc-upgrade"));
            throw new KDException(error);
        }
        String kdCloudAddress = env.getKdcloud_address();
        String region = env.getKdcloud_region();
        String pid = env.getKdcloud_pid();
        String cname = env.getKdcloud_cname();
        String X_Console_Ukey = env.getKdcloud_xconsoleukey();
        String X_Api_ClientID = env.getKdcloud_xapiclientid();
        String X_Api_ClientSecret = env.getKdcloud_xapiclientsecret();
        if (StringUtils.isEmpty(region) || StringUtils.isEmpty(pid) || StringUtils.isEmpty(cname)
                || StringUtils.isEmpty(X_Console_Ukey) || StringUtils.isEmpty(X_Api_ClientID)
                || StringUtils.isEmpty(X_Api_ClientSecret)
                || StringUtils.isEmpty(kdCloudAddress)
        ) {
            ErrorCode error = new ErrorCode(String.valueOf(626),
                    String.format(ResManager.loadKDString("请完善环境(envNumber=%s)相关的金蝶云平台信息。","KdCloudOperationService_7", "bos-mc-upgrade"), env.getEnvNumber()));
            throw new KDException(error);
        }
        // One header array holding the console key and the client credentials is shared by every
        // entry built below.
        BasicHeader[] headers = new BasicHeader[3];
        headers[0] = new BasicHeader("X-Console-Ukey", X_Console_Ukey);
        headers[1] = new BasicHeader("X-Api-ClientID", X_Api_ClientID);
        headers[2] = new BasicHeader("X-Api-ClientSecret", X_Api_ClientSecret);
        HashMap<String, KdCloudOperationInfo> result = new HashMap<>();
        // The boolean argument marks POST (true) or GET (false), which sendRequest2Kdcloud uses to
        // choose how to send parameters.
        for (String operation : POST_API_LIST) {
            KdCloudOperationInfo kdCloudOperationInfo = new KdCloudOperationInfo(
                    concatenateUrl(kdCloudAddress, operation),
                    true,
                    (Header[]) headers,
                    cname,
                    pid,
                    region,
                    operation,
                    env.getEnvNumber()
            );
            result.put(operation, kdCloudOperationInfo);
        }
        for (String operation : GET_API_LIST) {
            KdCloudOperationInfo kdCloudOperationInfo = new KdCloudOperationInfo(
                    concatenateUrl(kdCloudAddress, operation),
                    false,
                    (Header[]) headers,
                    cname,
                    pid,
                    region,
                    operation,
                    env.getEnvNumber()
            );
            result.put(operation, kdCloudOperationInfo);
        }
        return result;
    }

    /**
     * Keeps only the path of the configured URL and puts it after the environment's address. For a
     * configured value made of a scheme, "://", a host and then "/a/b", the search for "/" starts
     * three characters past "://", so the host is skipped and "/a/b" is appended to
     * kdCloudAddress. A value without "://", or without any path after the host, throws
     * KDException code 626.
     */
    private String concatenateUrl(String kdCloudAddress, String operation) {
        String oldUrl = MCProperties.get4GPaas(operation).trim();
        ErrorCode error = new ErrorCode(String.valueOf(626),ResManager.loadKDString("解析接口地址失败，请检查文件完整性！", "KdCloudOperationService_12", "bos-mc-upgrade"));
        int protocolEndIndex = oldUrl.indexOf("://");
        if (protocolEndIndex == -1) {
            throw new KDException(error);
        }
        int pathStartIndex = oldUrl.indexOf("/", protocolEndIndex + 3);
        if (pathStartIndex == -1) {
            throw new KDException(error);
        }
        String interfacePath = oldUrl.substring(pathStartIndex);
        StringBuilder stringBuilder = new StringBuilder();
        return stringBuilder.append(kdCloudAddress).append(interfacePath).toString();
    }

    /**
     * Retrying wrapper: nothing is repeated unless the first errcode is 5003, but once retrying
     * starts, any errcode other than 0 counts as a failure. With retryCount 5 the counter runs 1
     * through 6, so up to six more calls follow. Each failed call is followed by a wait of 1, 4,
     * 9, 16, 25 and then 36 seconds, blocking the calling thread. The last response is returned
     * whatever its errcode.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLogger loggerHelper, int retryCount) throws Exception {

        JSONObject response = sendRequest2Kdcloud(operationInfo, params, loggerHelper);
        int errCode = response.getInteger("errcode");
        // 5003: retry with a quadratically growing wait
        if (errCode == 5003) {
            int retryCurrentCount = 0;
            while (true) {
                if (retryCurrentCount <= retryCount) {
                    retryCurrentCount++;
                    response = sendRequest2Kdcloud(operationInfo, params, loggerHelper);
                    if (response.getInteger("errcode") == 0) {
                        return response;
                    } else {
                        // The wait in seconds is the square of the attempt number, so the third
                        // retry is followed by 9 seconds.
                        long retryInterval = (long) Math.pow(retryCurrentCount, 2);
                        LOGGER.info(String.format(ResManager.loadKDString("当前已重试%1$s次，等待%2$s秒后重试", "KdCloudOperationService_8", "bos-mc-upgrade"), retryCurrentCount, retryInterval));
                        Thread.sleep(retryInterval * 1000L);
                    }
                } else {
                    break;
                }
            }
        } else {
            return response;
        }
        return response;
    }

    /**
     * Single request with no retry. The caller's UpgradeLogger gets the request and response lines
     * when one is given; otherwise the class logger does.
     */
    private JSONObject sendRequest2Kdcloud(KdCloudOperationInfo operationInfo, String params, UpgradeLogger loggerHelper) throws Exception {

        String api_response;
        String url = operationInfo.getUrl();

        if (operationInfo.isPost()) {
            if (loggerHelper == null) {
                LOGGER.info(String.format("POST:url->%s, params->%s", url, params));
            } else {
                loggerHelper.info(String.format("POST:url->%s, params->%s", url, params));
            }
            // The POST body is rebuilt from the query-style string, so "region=r&sname=s" becomes
            // {region: r, sname: s}. A pair is kept only if splitting on "=" gives exactly two
            // parts, so an empty value, or one containing "=", is dropped.
            String[] param = params.split("&");
            Map<String, Object> body = new HashMap<>();
            for (String s : param) {
                String[] pair = s.split("=");
                if (pair.length == 2) {
                    body.put(pair[0], pair[1]);
                }
            }

            // Values go into the body as strings, including numbers such as the lock timeout.
            api_response = HttpsHelper.post(url, operationInfo.getHeaders(), body, HttpsHelper.getTimeoutDefault(),
                    HttpsHelper.getRetryTimeDefault());
        } else {
            // GET parameters are appended after "?" exactly as given, without encoding.
            String url_get = String.format("%s?%s", url, params);
            if (loggerHelper == null) {
                LOGGER.info(String.format("GET:url->%s", url_get));
            } else {
                loggerHelper.info(String.format("GET:url->%s", url_get));
            }
            api_response = HttpsHelper.get(url_get, operationInfo.getHeaders());
        }
        // Only errcode and description are copied into the logged line, so the data payload is not
        // logged.
        JSONObject result = JSONObject.parseObject(api_response);
        JSONObject response_log = new JSONObject();
        response_log.put("errcode", result.get("errcode"));
        response_log.put("description", result.get("description"));
        if (loggerHelper == null) {
            LOGGER.info(String.format("response->%s", response_log.toJSONString()));
        } else {
            loggerHelper.info(String.format("response->%s", response_log.toJSONString()));
        }
        return result;
    }

    /**
     * Lists the cluster's pods, one map per pod with name, status, appstoreUrl and comma-separated
     * bosLibs, bizLibs, trdLibs and cusLibs. Returns null rather than an empty list when
     * getEnvApps ends with a non-zero errcode or returns no data. An empty list means pods came
     * back but all were skipped.
     */
    public List<Map<String, String>> fetchEnvApps(Map<String, KdCloudOperationInfo> operations, UpgradeLogger loggerHelper) throws Exception {

        KdCloudOperationInfo operation = operations.get("getEnvApps");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper, 5);
        String errCode = response.getString("errcode");

        if (!"0".equals(errCode)) {
            return null;
        }
        JSONArray apps = response.getJSONArray("data");
        if (Objects.isNull(apps) || apps.isEmpty()) {
            return null;
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Object o : apps) {
            JSONObject json = (JSONObject) o;
            String status = json.getString("status");
            // Stopped, stopping and disabled pods are skipped; running, starting and failed pods,
            // and any unknown status, are kept.
            boolean isDisable = String.valueOf(ServiceStatus.DISABLE.getCode()).equals(status);
            boolean isStop = String.valueOf(ServiceStatus.STOPPED.getCode()).equals(status);
            boolean isStopping = String.valueOf(ServiceStatus.STOPPING.getCode()).equals(status);
            if (isDisable || isStop || isStopping) {
                continue;
            }
            // The envs field is itself a JSON string. Its env array holds k/v pairs, and its
            // env_map array may name config-map groups that supply values left empty in env.
            JSONArray envs = JSON.parseObject(json.getString("envs")).getJSONArray("env");
            JSONArray envMap = JSON.parseObject(json.getString("envs")).getJSONArray("env_map");
            JSONArray configData = new JSONArray();
            // Each named group triggers a getConfigMap call, and each successful reply replaces
            // configData. When several groups are listed, only the last successful one supplies
            // fallbacks. A failed lookup is logged and leaves earlier data in place.
            if (envMap != null && !envMap.isEmpty()) {
                for (Object _envMap : envMap) {
                    JSONObject _env = (JSONObject) _envMap;

                    String group = _env.getString("group");
                    if (StringUtils.isNotEmpty(group)) {
                        // From here operation holds the getConfigMap entry, and the clusterName
                        // check below reads getClusterName from whichever entry operation holds at
                        // that point.
                        operation = operations.get("getConfigMap");
                        String _params = "region=" + operation.getRegion() + "&name=" + group + "&pid=" + operation.getPid();

                        JSONObject configRes = sendRequest2Kdcloud(operation, _params, loggerHelper, 5);

                        String _errCode = configRes.getString("errcode");

                        if ("0".equals(_errCode)) {
                            configData = configRes.getJSONArray("data");
                        } else {
                            LOGGER.info(String.format("getConfigMap Api response: %s", configRes.toJSONString()));
                        }
                    }
                }
            }
            //是否是当前集群的bos
            boolean isSetClusterName = false;
            //是否是mc
            boolean isMc = false;
            String bosLibs = null;
            String bizLibs = null;
            String trdLibs = null;
            String cusLibs = null;
            String libs = null;
            String domain = null;
            String appstoreUrl = null;

            // For each recognised key, an empty v falls back to the config-map entry of the same
            // name. Unrecognised keys are ignored, and a library or URL key seen twice keeps its
            // last value.
            if (Objects.nonNull(envs) && !envs.isEmpty()) {
                for (Object _env : envs) {
                    JSONObject env = (JSONObject) _env;
                    String key = env.getString("k");
                    String value = env.getString("v");
                    switch (key) {
                        case "clusterName":
                            if (StringUtils.isEmpty(value)) {
                                value = getConfigMapValue(configData, "clusterName");
                            }
                            // A pod counts as part of this cluster only when its clusterName
                            // equals the one held by operation; once set, the flag stays true.
                            if (StringUtils.isNotEmpty(value) && value.equals(operation.getClusterName())) {
                                isSetClusterName = true;
                            }
                            break;
                        case "isMC":
                            String v = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "isMC");
                            if ("true".equals(v)) {
                                isMc = true;
                            }
                            break;
                        case "BOSLIBS":
                            bosLibs = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "BOSLIBS");
                            break;
                        case "BIZLIBS":
                            bizLibs = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "BIZLIBS");
                            break;
                        case "TRDLIBS":
                            trdLibs = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "TRDLIBS");
                            break;
                        case "CUSLIBS":
                            cusLibs = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "CUSLIBS");
                            break;
                        case "libs":
                            libs = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "libs");
                            break;
                        case "domain":
                            domain = StringUtils.isNotEmpty(value) ? value : getConfigMapValue(configData, "domain");
                            break;
                        case "APPSTORE_URL":
                            if (StringUtils.isNotEmpty(value)) {
                                appstoreUrl = value;
                            } else {
                                appstoreUrl = getConfigMapValue(configData, "APPSTORE_URL");
                            }
                            break;
                    }
                }
            }

            // A pod is kept only when it has an app store URL, a matching clusterName and an isMC
            // that is not "true"; any other pod is logged by name and skipped.
            if (StringUtils.isEmpty(appstoreUrl) || !isSetClusterName || isMc) {
                loggerHelper.info(String.format(ResManager.loadKDString("忽略pod(name=%s),因其不属于此集群的苍穹pod", "KdCloudOperationService_9", "bos-mc-upgrade"),
                        json.getString("name")));
                continue;
            }
            // Library files come from two sources: the files mapped from the pod's domains, and
            // those listed directly in libs. parseLibs reads all of them and groups the declared
            // names by directory.
            Set<String> libsByDomains = getLibsByDomain(domain, appstoreUrl);
            HashMap<String, Set<String>> libsMap = parseLibs(libsByDomains, libs, appstoreUrl);
            // Only bos and trd get a default file name; bizLibs and cusLibs may stay null unless
            // mergeLibsMap adds names for them.
            if (StringUtils.isEmpty(bosLibs)) {
                bosLibs = "bos.xml";//默认值
            }
            if (StringUtils.isEmpty(trdLibs)) {
                trdLibs = "trd.xml";//默认值
            }
            HashMap<String, String> app = new HashMap<>();
            app.put("name", json.getString("name"));
            app.put("status", status);
            app.put("bosLibs", bosLibs);
            app.put("bizLibs", bizLibs);
            app.put("trdLibs", trdLibs);
            app.put("cusLibs", cusLibs);
            app.put("appstoreUrl", appstoreUrl);
            // Merging after the defaults means bos.xml and trd.xml stay in the list alongside any
            // names found in the libs files.
            mergeLibsMap(app, libsMap);
            result.add(app);
        }
        return result;

    }

    /**
     * For each of the bos, biz, trd and cus directories found in the libs files, unions their
     * names with the pod's own comma list and writes the result back. For bosLibs "bos.xml" and a
     * bos set {a.xml, bos.xml}, the result holds bos.xml and a.xml once each, in HashSet iteration
     * order rather than input order. A directory absent from libsMap leaves its value untouched,
     * even when that value is null.
     */
    private void mergeLibsMap(HashMap<String, String> app, HashMap<String, Set<String>> libsMap) {
        Set<String> boss = libsMap.get("bos");
        Set<String> bizs = libsMap.get("biz");
        Set<String> trds = libsMap.get("trd");
        Set<String> cuss = libsMap.get("cus");
        if (Objects.nonNull(boss)) {
            Set<String> bosLibs = splitByStr(app.get("bosLibs"));
            bosLibs.addAll(boss);
            app.put("bosLibs", String.join(",", bosLibs));
        }
        if (Objects.nonNull(bizs)) {
            Set<String> bizLibs = splitByStr(app.get("bizLibs"));
            bizLibs.addAll(bizs);
            app.put("bizLibs", String.join(",", bizLibs));
        }
        if (Objects.nonNull(trds)) {
            Set<String> trdLibs = splitByStr(app.get("trdLibs"));
            trdLibs.addAll(trds);
            app.put("trdLibs", String.join(",", trdLibs));
        }
        if (Objects.nonNull(cuss)) {
            Set<String> cusLibs = splitByStr(app.get("cusLibs"));
            cusLibs.addAll(cuss);
            app.put("cusLibs", String.join(",", cusLibs));
        }
    }

    /**
     * 解析libs文件获取zip压缩包列表
     *
     * @param libsByDomains 域对应的libs文件
     * @param libs          非域对应的libs文件
     * @param appstoreUrl   仓库地址
     * @return libs文件中声明的zip压缩包
     */
    private HashMap<String, Set<String>> parseLibs(Set<String> libsByDomains, String libs, String appstoreUrl) {
        // Adds the libs names into the caller's set itself, then reads each file at appstoreUrl
        // plus "/" plus the name. Every file fills the same result map, so names from several
        // files under one directory end up in one set.
        HashMap<String, Set<String>> result = new HashMap<>(8);
        if (StringUtils.isNotEmpty(libs)) {
            libsByDomains.addAll(splitByStr(libs));
        }
        libsByDomains.forEach(p -> parseLibsUrl(result,CommonUtils.getUrlPath(appstoreUrl + "/" + p)));
        return result;
    }

    /**
     * 解析单个libs文件获取zip文件列表
     *
     * @param map      zip文件名称
     * @param libsUrl libs文件地址
     */
    private static void parseLibsUrl(HashMap<String, Set<String>> map, String libsUrl) {
        // When readXMLConf returns null the file adds nothing. Lib texts are gathered in a set
        // first, so a line repeated in one file is parsed only once.
        Set<String> zipTexts = new HashSet<>();
        Document doc = UpgradeUtil.readXMLConf(libsUrl);
        if (doc != null) {
            Element root = doc.getRootElement();
            List<Element> libsElements = root.elements("libs");
            for (Element libsElement : libsElements) {
                List<Element> libElements = libsElement.elements("lib");
                for (Element libElement : libElements) {
                    zipTexts.add(libElement.getTextTrim());
                }
            }
        }
        zipTexts.forEach(p->parseZipText(map,libsUrl,p));
    }

    /**
     * 解析zip列表获取名称
     * @param map 文件名称
     * @param libsUrl libs文件地址
     * @param zipTexts zip列表
     */
    private static void parseZipText(Map<String,Set<String>> map, String libsUrl, String zipTexts) {
        // Each lib text is a directory, a "/", and comma-separated names, so "biz/x.xml,y.xml"
        // adds x.xml and y.xml under biz. Anything after a second "/" is ignored. Text with no
        // name part after a "/" is logged and skipped.
        if (StringUtils.isNotEmpty(zipTexts)) {
            String[] paths = zipTexts.split("/");
            if (paths.length < 2) {
                LOGGER.warn(String.format(ResManager.loadKDString("解析应用仓库libs文件【%s】获取zip包信息异常，libs文件格式有误【%s】。", "KdCloudOperationService_10", "bos-mc-upgrade"), libsUrl, zipTexts));
                return;
            }
            String dirName = paths[0];
            String xmlName = paths[1];
            // Creates the directory's set on first use so that later files add to the same set.
            Set<String> source = map.get(dirName);
            if (Objects.isNull(source)) {
                source = new HashSet<>();
                map.put(dirName, source);
            }
            source.addAll(splitByStr(xmlName));
        }
    }

    /**
     * 根据domain和仓库地址获取libs文件
     *
     * @param domain      域
     * @param appstoreUrl 仓库地址
     * @return domain对应的libs文件名称列表
     */
    private static Set<String> getLibsByDomain(String domain, String appstoreUrl) {
        // Resolves each domain in the comma list against domain_bos.xml first, and fetches
        // domain_biz.xml only when some domain is missing there. With domain "a,b", where the bos
        // file maps a and the biz file maps b, both libs sets are unioned. A domain found in
        // neither file is logged and adds nothing. An empty domain returns an empty set without
        // reading either file.
        Set<String> result = new HashSet<>();
        if (StringUtils.isEmpty(domain)) {
            return result;
        }
        Set<String> domains = splitByStr(domain);
        String domainBosUrl = CommonUtils.getUrlPath(appstoreUrl + "/" + DOMAIN_BOS_FILE);
        Map<String, Set<String>> domainBosMap = getDomainMapByUrl(domainBosUrl);
        Set<String> notFoundDomains = new HashSet<>();
        for (String s : domains) {
            Set<String> libs = domainBosMap.get(s);
            if (Objects.isNull(libs)) {
                notFoundDomains.add(s);
            } else {
                result.addAll(libs);
            }
        }
        if (!notFoundDomains.isEmpty()) {
            String domainBizUrl = CommonUtils.getUrlPath(appstoreUrl + "/" + DOMAIN_BIZ_FILE);
            Map<String, Set<String>> domainBizMap = getDomainMapByUrl(domainBizUrl);
            for (String s : notFoundDomains) {
                Set<String> libs = domainBizMap.get(s);
                if (Objects.isNull(libs)) {
                    LOGGER.warn(String.format(ResManager.loadKDString("应用仓库【%s】%s、%s文件未找到【%s】匹配项。", "KdCloudOperationService_11", "bos-mc-upgrade"), appstoreUrl, DOMAIN_BOS_FILE, DOMAIN_BIZ_FILE, s));
                } else {
                    result.addAll(libs);
                }
            }
        }
        return result;
    }

    /**
     * 读取域文件Map，key:domain,值:set集合
     *
     * @param domainUrl 域文件url
     * @return 域文件Map
     */
    private static Map<String, Set<String>> getDomainMapByUrl(String domainUrl) {
        // Maps each DOMAIN's KEY text to its comma-split VALUE. A repeated KEY keeps the later
        // entry, and a null document or a missing DOMAINS element gives an empty map.
        Map<String, Set<String>> result = new HashMap<>();
        Document doc = UpgradeUtil.readXMLConf(domainUrl);
        if (doc != null) {
            Element root = doc.getRootElement();
            Element domainsElement = root.element(DOMAINS_UUPER_CASE);
            if (!Objects.isNull(domainsElement)) {
                List<Element> domainElements = domainsElement.elements(DOMAIN_UUPER_CASE);
                for (Element domainElement : domainElements) {
                    String key = domainElement.element(KEY).getTextTrim();
                    String value = domainElement.element(VALUE).getTextTrim();
                    result.put(key, splitByStr(value));
                }
            }
        }
        return result;
    }

    /**
     * 根据逗号将字符串分割成集合
     *
     * @param str 目标字符串
     * @return 集合
     */
    private static Set<String> splitByStr(String str) {
        // Trims the whole string once, splits on commas and drops empty parts: "a,,b" gives {a,
        // b}. Inner parts keep their spaces, so " a, b " gives {a, " b"}. Empty input gives an
        // empty set.
        Set<String> result = new HashSet<>();
        if (StringUtils.isNotEmpty(str)) {
            result = Arrays.stream(str.trim().split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        }
        return result;
    }

    /**
     * Returns the value of the first entry whose name equals key, and StringUtils.getEmpty()
     * rather than null when no entry matches.
     */
    private String getConfigMapValue(JSONArray confMap, String key) {
        for (Object o : confMap) {
            JSONObject object = (JSONObject) o;
            if (key.equals(object.getString("name"))) {
                return object.getString("value");
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * Sends one serviceRestart per app name, each through the retrying path with a count of 5. It
     * keeps going after a failure so that every app is tried. Returns false if any restart ended
     * with a non-zero errcode; an empty list returns true without sending a request.
     */
    public boolean restartApps(Map<String, KdCloudOperationInfo> operations, List<String> apps, UpgradeLogger loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("serviceRestart");
        boolean isAllSuccess = true;
        for (String appName : apps) {
            String params = "region=" + operation.getRegion() + "&sname=" + appName + "&pid=" + operation.getPid();
            JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper, 5);
            int errCode = response.getInteger("errcode");
            if (errCode != 0) {
                loggerHelper.error(String.format("The service restart failed. [name=%s,cluster=%s]", appName, operation.getCname()));
                isAllSuccess = false;
            }
        }

        return isAllSuccess;
    }

    /**
     * Asks KdCloud to lock the cluster for at most maxLockSeconds, sent as the timeout parameter.
     * Uses the non-retrying request, so a single non-zero errcode, including 5003, returns false.
     */
    public boolean lockCluster(Map<String, KdCloudOperationInfo> operations, int maxLockSeconds, UpgradeLogger loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("lockCluster");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid() + "&timeout=" + maxLockSeconds;
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper);
        int status = response.getInteger("errcode");
        return status == 0;
    }

    /**
     * Releases the lock with a single non-retrying request and returns true only for errcode 0.
     * The map key must match its spelling in POST_API_LIST exactly, because the entry is looked up
     * by that string.
     */
    public boolean unlockCluster(Map<String, KdCloudOperationInfo> operations, UpgradeLogger loggerHelper) throws Exception {
        KdCloudOperationInfo operation = operations.get("unlockCLuster");
        String params = "region=" + operation.getRegion() + "&cname=" + operation.getCname() + "&pid=" + operation.getPid();
        JSONObject response = sendRequest2Kdcloud(operation, params, loggerHelper);
        int status = response.getInteger("errcode");
        return status == 0;
    }
}
