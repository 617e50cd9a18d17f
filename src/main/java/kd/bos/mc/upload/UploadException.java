/*
 * Upload failure exception, always carrying error code "625" with the given message.
 */
package kd.bos.mc.upload;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/***
 * 说明 ：上传补丁异常
 *
 */
public class UploadException extends KDException {

    private static final long serialVersionUID = -6602061284829721564L;

    public UploadException(String msg) {
        // The one-argument form passes a null cause.
        this(msg, null);
    }

    public UploadException(String msg, Throwable e) {
        super(e, new ErrorCode(String.valueOf(625), msg), new Object[0]);
    }
}
