/*
 * Kinds of patch package, with checks for which ones count as separated packages and which support
 * gray release.
 */
package kd.bos.mc.upload;

public enum PatchType {
    //错误
    ERROR,
    NORMAL,
    THIRD,
    //语言包
    LANG,
    //分离式包
    WHOLE_SEP,
    //早期的单包整分
    SINGLE_SEP,
    EMERGENCY_SEP,
    LANG_SEP,
    //整分V5.0
    WHOLE_SEP_5_0,
    EXCLUSIVE,
    //v
    V,
    EXCLUSIVE_V,
    //r
    R,
    //eme
    EME,
    //有lang单包
    EXCLUSIVE_LANG_SEP,
    //cp
    CP,
    //ptc
    PTC,
    PTCM;

    /**
     * Ten constants count here; WHOLE_SEP, SINGLE_SEP and WHOLE_SEP_5_0 do not, and WHOLE_SEP has
     * its own check below.
     */
    public boolean isSepPatch() {
        return this == PatchType.V || this == PatchType.R || this == PatchType.EME || this == PatchType.LANG_SEP
                || this == PatchType.CP || this == PatchType.PTC || this == PatchType.PTCM
                || this == PatchType.EXCLUSIVE_V || this == PatchType.EXCLUSIVE_LANG_SEP || this == PatchType.EMERGENCY_SEP;
    }

    public boolean isWholeSepPatch() {
        return this == PatchType.WHOLE_SEP;
    }

    /**
     * Only THIRD and NORMAL may be gray released; a null argument returns false.
     */
    public static boolean isGraySupportedType(PatchType patchType) {
        return patchType == PatchType.THIRD || patchType == PatchType.NORMAL;
    }
}
