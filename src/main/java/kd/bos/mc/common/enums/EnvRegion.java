package kd.bos.mc.common.enums;

/**
 * Region of a data center: OEM, or standard.
 */
public enum EnvRegion {
    OEM,
    STANDARD
}
