/*
 * Keeps per-environment rows of app group and app id in the mc_premainappgroup entity and
 * publishes them as one string through the deploy sender. add and remove change rows through the
 * nested DAO. doDeploy reads every row for the environment, groups app ids by group, and sends the
 * joined text under the sender's common property path plus "preMainAppGroup". Callers change rows
 * first and then call doDeploy, so the published value reflects those changes. doReport returns an
 * empty string.
 */
package kd.bos.mc.upgrade.gray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.AbstractMcDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class PreMainAppGroupProcessor extends AbstractMcDeployer {

    private static final Logger logger = LoggerBuilder.getLogger(PreMainAppGroupProcessor.class);

    /**
     * Suffix of the published property key, and one of the keys returned by initCustomKeys.
     */
    public static final String KEY_PRE_MAIN_APP_GROUP = "preMainAppGroup";

    /**
     * App ids inside one group are joined with "#", group entries with ","; ReleaseGrayWorker also
     * splits its comma-separated app id text with SEPARATOR_APP_GROUP.
     */
    public static final String SEPARATOR_APP = "#";
    public static final String SEPARATOR_APP_GROUP = ",";

    /**
     * 所在环境id
     */
    private long envId;

    /**
     * Supplies the environment id and common property path, and receives the published value in
     * doDeploy.
     */
    private McDeploySender sender;

    private PreMainAppGroupDAO preMainAppGroupDAO;

    /**
     * envId comes from the sender, so the DAO's rows and the publish target belong to the same
     * environment.
     */
    public PreMainAppGroupProcessor(McDeploySender sender) {
        this.envId = sender.getEnvId();
        this.preMainAppGroupDAO = new PreMainAppGroupDAO(envId);
        this.sender = sender;
    }

    public String getPreMainAppGroupFromDB() {
        return this.preMainAppGroupDAO.getPreMainAppGroup();
    }

    /**
     * Inserts one row per app id without checking for existing rows; duplicates collapse when read
     * back because app ids are gathered into a TreeSet.
     */
    public void add(String appGroup, List<String> appIds) {
        this.preMainAppGroupDAO.insert(appGroup, appIds);
    }

    public void add(String appGroup, String appId) {
        this.preMainAppGroupDAO.insert(appGroup, appId);
    }

    /**
     * Deletes rows for these app ids in every group of this environment, not just one group.
     */
    public void remove(List<String> appIds) {
        this.preMainAppGroupDAO.delete(appIds);
    }

    /**
     * Deletes only rows matching both the group and the app id.
     */
    public void remove(String appGroup, String appId) {
        this.preMainAppGroupDAO.delete(appGroup, appId);
    }

    /**
     * Returns a new mutable set each call: GrayAppUtils.DEPLOY_KEYS plus this processor's key and
     * the two graying keys.
     */
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>(Arrays.asList(GrayAppUtils.DEPLOY_KEYS));
        keys.add(KEY_PRE_MAIN_APP_GROUP);
        keys.add("grayingAppGroup");
        keys.add("grayingGroupWithAccount");
        return keys;
    }

    /**
     * Builds the key by plain concatenation with no separator added; a send failure is only
     * logged, so callers carry on as if it succeeded.
     */
    public void doDeploy() {
        String preMainAppGroup = getPreMainAppGroupFromDB();
        String key = sender.getCommonPropPath() + KEY_PRE_MAIN_APP_GROUP;
        try {
            sender.setData(key, preMainAppGroup);
        } catch (Exception e) {
            logger.error("send preMainAppGroup error {}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    public String doReport() {
        return StringUtils.getEmpty();
    }

    /**
     * Every query, insert and delete is scoped to the envId given at construction.
     */
    private static class PreMainAppGroupDAO {

        private static final String ENTITY_NAME = "mc_premainappgroup";

        private static final String ID = "id";
        private static final String ENV_ID = "envid";
        private static final String APP_GROUP = "appgroup";
        private static final String APP_ID = "appid";
        private static final String MODIFY_TIME = "modifytime";

        private long envId;

        PreMainAppGroupDAO(long envId) {
            this.envId = envId;
        }

        /**
         * Yields "" when the environment has no rows, because joining an empty list gives an empty
         * string.
         */
        String getPreMainAppGroup() {
            return String.join(SEPARATOR_APP_GROUP, listPreMainAppGroup());
        }

        /**
         * Rows (g1,b), (g1,a), (g2,c) become ["g1=a#b", "g2=c"]; app ids are sorted by the
         * TreeSet, while group order follows HashMap iteration and is not fixed. A null query
         * result returns the empty list.
         */
        List<String> listPreMainAppGroup() {
            List<String> res = new LinkedList<>();
            String selectFields = APP_GROUP + "," + APP_ID;
            DynamicObjectCollection query = QueryServiceHelper.query(
                    ENTITY_NAME,
                    selectFields,
                    new QFilter[] {
                            new QFilter(ENV_ID, "=", envId),
                    });
            if (query != null) {
                Map<String, TreeSet<String>> elements = new HashMap<>();
                for (DynamicObject object : query) {
                    String group = object.getString(APP_GROUP);
                    // putIfAbsent keeps the set created for the group's first row, so later rows
                    // of that group add to it.
                    elements.putIfAbsent(group, new TreeSet<String>());
                    TreeSet<String> appIdSet = elements.get(group);
                    appIdSet.add(object.getString(APP_ID));
                }
                return elements.entrySet().stream().map(
                        e -> e.getKey() + "=" + String.join(SEPARATOR_APP, e.getValue())
                ).collect(Collectors.toList());
            } else {
                return res;
            }
        }

        /**
         * Stamps modifytime with the current time and saves the single row at once.
         */
        void insert(String appGroup, String appId) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            object.set(ENV_ID, envId);
            object.set(APP_GROUP, appGroup);
            object.set(APP_ID, appId);
            object.set(MODIFY_TIME, new Date());
            SaveServiceHelper.save(new DynamicObject[] { object });
        }

        /**
         * Builds every row first and saves them in one call; an empty list saves an empty array.
         */
        void insert(String appGroup, List<String> appIds) {
            List<DynamicObject> saveList = new ArrayList<>(appIds.size());
            for (String appId : appIds) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
                object.set(ENV_ID, envId);
                object.set(APP_GROUP, appGroup);
                object.set(APP_ID, appId);
                object.set(MODIFY_TIME, new Date());
                saveList.add(object);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
        }

        /**
         * Returns the count reported by DeleteServiceHelper, using an "in" filter over the given
         * app ids.
         */
        int delete(List<String> appIds) {
            return DeleteServiceHelper.delete(ENTITY_NAME,
                    new QFilter[]{
                            new QFilter(ENV_ID, "=", envId),
                            new QFilter(APP_ID, "in", appIds),
                    });
        }

        int delete(String appGroup, String appId) {
            return DeleteServiceHelper.delete(ENTITY_NAME,
                    new QFilter[]{
                            new QFilter(ENV_ID, "=", envId),
                            new QFilter(APP_GROUP, "=", appGroup),
                            new QFilter(APP_ID, "=", appId)
                    });
        }
    }

}
