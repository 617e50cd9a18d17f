/*
 * Publishes the main app group mapping of an environment as one property under the sender's common
 * property path, and saves new mappings through MainAppGroupService. doDeploy reads the stored
 * pairs and joins them as appid=appgroup entries separated by commas; when nothing is stored the
 * value is an empty string. Both save methods split comma-separated app id strings and store every
 * id under one app group.
 */
package kd.bos.mc.upgrade.gray;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.AbstractMcDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class MainAppGroupUtil extends AbstractMcDeployer {

    private static final Logger logger = LoggerBuilder.getLogger(MainAppGroupUtil.class);

    private long envId;

    private McDeploySender sender;

    public MainAppGroupUtil(long envId) {
        this(new McDeploySender(envId));
    }

    public MainAppGroupUtil(McDeploySender sender) {
        this.sender = sender;
        this.envId = sender.getEnvId();
    }

    @Override
    public Set<String> initCustomKeys() {
        return Collections.emptySet();
    }

    @Override
    public void doDeploy() {
        // Full property key: the sender's common path with "mainAppGroup" appended.
        String key = sender.getCommonPropPath() + "mainAppGroup";
        // The query runs outside the try block, so only a failure while sending is logged; a
        // failure while reading propagates to the caller.
        String value = getMainAppGroup();
        try {
            sender.setData(key, value);
        } catch (Exception e) {
            logger.error("deployMainAppGroup error ", e);
        }
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    public String getMainAppGroup() {
        DynamicObjectCollection mainAppGroup = MainAppGroupService.queryMainAppGroup(envId);
        if (mainAppGroup.isEmpty()) {
            return StringUtils.getEmpty();
        }

        return composeMainAppGroup(mainAppGroup);
    }


    private String composeMainAppGroup(DynamicObjectCollection mainAppGroup) {
        // Example: rows (a1, g1) and (a2, g2) give "a1=g1,a2=g2".
        return mainAppGroup.stream()
                .map(o -> o.getString("appid") + "=" + o.getString("appgroup"))
                .collect(Collectors.joining(","));
    }

    public void saveMainAppGroup(String appIds, String appGroup) {
        String[] appIdArr = appIds.split(",");
        MainAppGroupService.save(this.envId, appIdArr, appGroup);
    }

    public void saveMainAppGroupBatch(List<String> appIdsList, String appGroup) {
        // Flattens several comma lists into one array; duplicates are kept and passed on as they
        // are.
        List<String> appIdList = new LinkedList<>();
        for (String appIds : appIdsList) {
            appIdList.addAll(Arrays.asList(appIds.split(",")));
        }
        MainAppGroupService.save(this.envId, appIdList.toArray(new String[0]), appGroup);
    }
}
