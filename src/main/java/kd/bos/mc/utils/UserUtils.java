/*
 * Reports the current request's user id and tests the user's type; each type check queries
 * bos_user by that id for usertype, so every call makes a fresh lookup.
 */
package kd.bos.mc.utils;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 当前用户信息。用户类型取自用户（bos_user）的 usertype：admin 管理员，normal 普通用户，guest 游客。
 */
public class UserUtils {

    private static final String GUEST = "guest";
    private static final String NORMAL = "normal";

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    private static String getUserType() {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "usertype",
                new QFilter[]{new QFilter("id", "=", getUserId())});
        // With no matching user the type is "", so both isGuestUser and isNormalUser return false.
        return Objects.isNull(user) ? "" : user.getString("usertype");
    }

    public static boolean isGuestUser() {
        // The comparison ignores case, so "Guest" also counts.
        return GUEST.equalsIgnoreCase(getUserType());
    }

    public static boolean isNormalUser() {
        return NORMAL.equalsIgnoreCase(getUserType());
    }
}
