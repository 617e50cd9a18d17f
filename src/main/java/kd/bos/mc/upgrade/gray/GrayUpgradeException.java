package kd.bos.mc.upgrade.gray;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * A gray operation refused or failed; the message is shown to the user.
 */
public class GrayUpgradeException extends KDException {

    private static final long serialVersionUID = 1L;

    public GrayUpgradeException(String msg) {
        super(new ErrorCode(String.valueOf(640), msg));
    }
}
