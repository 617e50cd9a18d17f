/*
 * Chooses the asynchronous or synchronous release and stop implementations by a system parameter,
 * passing the environment id, app group and data center ids straight to the chosen constructor.
 */
package kd.bos.mc.upgrade.gray.operation;

import java.util.List;

import kd.bos.mc.common.utils.SystemParam;

public class GrayOperationFactory {

    /**
     * Read once when the class is initialized; later changes to the parameter are not seen by
     * these factory methods.
     */
    private static boolean ASYNC = SystemParam.isAsyncGray();

    public static ReleaseGrayOperation releaseGray(long envId, String appGroup, List<String> dcIds) {
        return ASYNC ? new AsyncReleaseGray(envId, appGroup, dcIds)
                : new ReleaseGray(envId, appGroup, dcIds);
    }

    public static StopGrayOperation stopGray(long envId, String appGroup, List<String> dcIds) {
        return ASYNC ? new AsyncStopGray(envId, appGroup, dcIds) : new StopGray(envId, appGroup, dcIds);
    }

}
