package kd.bos.mc.permit;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permission checks of the management center. A user holds a permission item when a row of
 * entity mc_user_permission names both.
 */
public class PermissionServiceHelper {

    private static final String ENTITY = "mc_user_permission";
    public static final String CLUSTER_UPDATE = "cluster_update";

    private PermissionServiceHelper() {
    }

    /**
     * Whether the current user may upgrade clusters.
     */
    public static boolean clusterUpdate() {
        long userId = RequestContext.get().getCurrUserId();
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{
                new QFilter("userid", "=", userId), new QFilter("permitem", "=", CLUSTER_UPDATE)});
    }
}
