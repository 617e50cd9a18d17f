/*
 * Hot-deploys jars to a data center through its microservice API. setArgs builds the jar list from
 * the app store URL, deploy sends that list to deploy.do, and init posts an empty body to init.do.
 * Calling deploy before setArgs sends an empty array. Each call throws KDException with code 609
 * unless the reply reports success.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.mode.Jar;

/**
 * 数据中心的jar热部署：向 {mserviceUrl}api/mc/hotswap/deploy.do 发送 {"args":[{"name","outPath","url"}]}，
 * 再调用 init.do；应答 {"success":true,...}，否则抛出KDException
 */
public class HotSwapHelper {

    private static final String API = "api/mc/hotswap/";

    private final Invocation invocation;

    private JSONArray args = new JSONArray();

    public HotSwapHelper(Invocation invocation) {
        this.invocation = invocation;
    }

    public String getApi() {
        return invocation.getMserviceUrl() + API;
    }

    /**
     * 每个jar在应用仓库中的下载地址：appstoreUrl/outPath/name
     */
    public JSONArray setArgs(String appstoreUrl, List<Jar> jars) {
        // A slash is added only when missing: base "store", outPath "lib" and name "a.jar" give
        // "store/lib/a.jar".
        String base = appstoreUrl.endsWith("/") ? appstoreUrl : appstoreUrl + "/";
        JSONArray array = new JSONArray();
        for (Jar jar : jars) {
            JSONObject arg = new JSONObject();
            arg.put("name", jar.getName());
            arg.put("outPath", jar.getOutPath());
            arg.put("url", base + jar.getOutPath() + "/" + jar.getName());
            array.add(arg);
        }
        // Replaces the earlier args instead of appending to them, so the last setArgs call decides
        // what deploy sends.
        this.args = array;
        return array;
    }

    public void deploy() throws IOException {
        JSONObject body = new JSONObject();
        body.put("args", args);
        call("deploy.do", body);
    }

    public void init() throws IOException {
        call("init.do", new JSONObject());
    }

    private void call(String operation, JSONObject body) throws IOException {
        // The path joins API and operation, for example api/mc/hotswap/deploy.do, and is sent with
        // the data center's token and tenant alias.
        String resp = MserviceApiUtil.postMservcieAPI(invocation.getMserviceUrl(), API + operation,
                invocation.getAccessToken(), invocation.getTenantAlias(), body.toJSONString());
        JSONObject json = MserviceApiUtil.getJsonObject(resp);
        // success is compared as text, so a boolean true or the string "true" passes. A missing
        // field, any other value or a null parse result fails.
        if (json == null || !"true".equals(json.getString("success"))) {
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString(
                    "热部署接口%1$s返回异常：%2$s", "HotSwapHelper_0", "bos-mc-upgrade"), operation, resp)));
        }
    }
}
