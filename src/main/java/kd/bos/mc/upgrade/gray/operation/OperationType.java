package kd.bos.mc.upgrade.gray.operation;

/**
 * The gray operations a user can start: for one product's app group, or for every app of an
 * all-app gray group.
 */
public enum OperationType {
    RELEASE,
    CANCEL,
    ALL_APP_GRAY_RELEASE,
    ALL_APP_GRAY_CANCEL
}
