/*
 * Moves each file that the attachment panel put in the temp file cache into the patch warehouse of
 * the environment passed as envId. Each URL gets its own Upload, and each file shows its own
 * success or error notification.
 */
package kd.bos.mc.upload;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upload.implement.Upload;
import kd.bos.mc.upload.implement.UploadFactory;
import kd.bos.mc.utils.UploadUtils;

/**
 * 补丁上传界面：把上传到临时文件缓存的补丁包传入补丁仓库，环境ID取自参数"envId"
 */
public class UploadPatchPlugin extends AbstractFormPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        AttachmentPanel panel = getControl("attachmentpanel");
        panel.addUploadListener(this);
    }

    @Override
    public void afterUpload(UploadEvent e) {
        // envId must be a numeric string parameter; a missing or non-numeric value throws
        // NumberFormatException before any file is handled.
        long envId = Long.parseLong((String) getView().getFormShowParameter().getCustomParam("envId"));
        for (Object url : e.getUrls()) {
            // This UploadFactory is the one in the implement package and takes the file URL as
            // well. Try-with-resources closes each upload after execute, even when execute throws.
            try (Upload upload = UploadFactory.get(envId, (String) url)) {
                upload.execute(new Upload.Pointcut() {
                    @Override
                    public void afterUpload() {
                        getView().showSuccessNotification(ResManager.loadKDString("补丁上传成功。", "UploadPatchPlugin_0", "bos-mc-upgrade"));
                    }

                    @Override
                    public void exceptionCaught(Throwable throwable) {
                        // The loop variable url is captured here, so the error message names the
                        // file that failed.
                        getView().showErrorNotification(UploadUtils.uploadExceptionAnalysis(throwable, (String) url));
                    }
                });
            }
        }
    }
}
