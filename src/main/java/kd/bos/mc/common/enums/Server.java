package kd.bos.mc.common.enums;

/**
 * Kind of server holding the patch warehouse.
 */
public enum Server {
    LINUX,
    WINDOWS,
    OPENRESTY
}
