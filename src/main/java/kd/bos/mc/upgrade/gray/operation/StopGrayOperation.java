package kd.bos.mc.upgrade.gray.operation;

import kd.bos.mc.upgrade.gray.GrayInvokeResult;

/**
 * Stops (cancels) a gray version on the cluster's data centers.
 */
public interface StopGrayOperation {

    GrayInvokeResult stopGray() throws Exception;
}
