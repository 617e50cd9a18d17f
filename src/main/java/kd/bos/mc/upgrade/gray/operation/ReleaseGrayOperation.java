package kd.bos.mc.upgrade.gray.operation;

import kd.bos.mc.upgrade.gray.GrayInvokeResult;

/**
 * Releases (finishes) a gray version on the cluster's data centers.
 */
public interface ReleaseGrayOperation {

    GrayInvokeResult releaseGray() throws Exception;
}
