package kd.bos.mc.core.env.version;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Format types a patch product can declare (format/@type of its descriptor).
 */
public class ProductType {

    /**
     * Every type a patch may declare: version, r, emergency, language, customer, ptc, ptcm.
     */
    public static final List<String> SUPPORT_PATCH_TYPE = Collections.unmodifiableList(
            Arrays.asList("v", "r", "eme", "lang", "cp", "ptc", "ptcm"));

    /**
     * Types whose packs inside a whole split patch are exclusive packs.
     */
    public static final List<String> SUPPORT_WHOLE_SEP_PATCH_TYPE = Collections.unmodifiableList(
            Arrays.asList("cp", "ptc", "ptcm"));

    /**
     * Types whose back-record list is checked before an upgrade (the same kinds as the format
     * versions 3.1, 4.1 and 4.2).
     */
    public static final List<String> NEED_CHECK_BACK_RECORD_TYPE = Collections.unmodifiableList(
            Arrays.asList("eme", "cp", "ptc"));

    private ProductType() {
    }
}
