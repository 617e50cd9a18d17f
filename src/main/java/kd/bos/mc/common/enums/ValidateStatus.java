package kd.bos.mc.common.enums;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * State of a pre-upgrade validation task or item, as stored in its state column.
 */
public enum ValidateStatus {
    SUCCESS("A"),
    FAILED("B"),
    WAITING("C"),
    RUNNING("D"),
    WARNING("E"),
    ERROR("F");

    /**
     * Codes of the final states.
     */
    public static final List<String> COMPLETE_STATUS = Collections.unmodifiableList(Arrays.asList(
            SUCCESS.getCode(), FAILED.getCode(), WARNING.getCode(), ERROR.getCode()));

    private final String code;

    ValidateStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
