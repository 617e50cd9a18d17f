/*
 * Base of the patch upload pipeline. Each instance gets a fresh UUID that names its temp zip and
 * temp folder, so concurrent uploads don't share files. execute runs the stages in a fixed order:
 * parse, validate, upload, then update the release file under a distributed lock, telling a
 * Pointcut before each stage. parse must run first because it sets patchType and pack, which every
 * later stage uses. close, used with try-with-resources, closes the pack and removes the temp
 * files; it logs failures rather than throwing them.
 */
package kd.bos.mc.upload.implement;

import java.io.File;
import java.io.IOException;

import javax.xml.bind.JAXBException;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upload.PatchType;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.upload.pack.AbstractPack;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.utils.PatchUtils;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.ZipUtils;

import org.slf4j.Logger;

public abstract class Upload implements AutoCloseable {

    protected static final Logger LOG = LoggerBuilder.getLogger(Upload.class);

    protected long clusterId;

    protected boolean isGrayPatch;

    /**
     * Built from the cluster ID and the gray flag, then handed to the pack when parse creates it.
     */
    protected UploadContext context;

    /**
     * Null until parse succeeds, which is why close checks it.
     */
    protected AbstractPack pack;

    protected String url;

    protected String tempPatchPath;

    protected File tempPatch;

    protected File tempPatchDir;

    protected PatchType patchType;

    private String uuid;

    protected Upload(long clusterId, String url) {
        this(clusterId, url, false);
    }

    protected Upload(long clusterId, String url, boolean isGrayPatch) {
        this.clusterId = clusterId;
        this.isGrayPatch = isGrayPatch;
        this.context = new UploadContext(clusterId, isGrayPatch);
        this.url = url;
        this.uuid = CommonUtils.genUUID();
        this.initTempPatch(clusterId);
    }

    protected abstract void customValidate();

    /**
     * Subclass checks run before the pack's own, so a subclass can reject a patch before its
     * content is examined.
     */
    private void validate() throws JAXBException, IOException {
        this.customValidate();
        this.pack.validate();
    }

    /**
     * Every Throwable goes to handler.exceptionCaught instead of escaping, so whether the caller
     * sees an exception depends on the handler. A NullPointerException is replaced by a generic
     * parse failure message.
     */
    public void execute(Pointcut handler) {
        try {
            handler.beforeParsePatchContext();
            this.parse();

            handler.beforeValidatePatchContent();
            this.validate();

            handler.beforeUploadToPatchWarehouse();
            this.pack.upload();

            handler.beforeUpdateReleaseFile();
            // 获取分布式锁
            try (DLock dLock = DLock.create(patchType.name()).fastMode()) {
                dLock.lock();
                this.pack.updateReleaseFile();
            }

            // 上传完成
            handler.afterUpload();
        } catch (Throwable ex) {
            if (ex instanceof NullPointerException) {
                UploadException exception = new UploadException(ResManager.loadKDString("解析补丁异常，详情查看日志。", "Upload_0", "bos-mc-upgrade", new Object[0]));
                handler.exceptionCaught(exception);
            } else {
                handler.exceptionCaught(ex);
            }
        }
    }

    public boolean isEnableGrayUpgrade() {
        return this.isGrayPatch;
    }

    /**
     * Copies the archive held in the temporary file cache under url into the temp zip and unzips
     * it into the temp folder. It then derives the patch type and the pack from the unzipped
     * content.
     */
    public void parse() throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        FileUtils.saveFileByInputStream(cache.getInputStream(this.url), this.tempPatch);
        ZipUtils.unzip(this.tempPatch, this.tempPatchPath, false);
        this.patchType = PatchUtils.getPatchType(this.tempPatchPath);
        this.pack = PatchUtils.createPack(this.context, this.patchType, this.tempPatchPath);
    }

    private void initTempPatch(long clusterId) {
        this.tempPatchDir = createPatchTempDir(clusterId);
        this.tempPatchPath = this.tempPatchDir.getAbsolutePath();
        this.tempPatch = getTempPatch();
    }

    /**
     * The path puts the cluster ID under a parent named by the uuid; for example, uuid abc and
     * cluster 5 give patch-tempabc/5. If the folder already exists, its contents are cleared.
     */
    private File createPatchTempDir(long clusterId) {
        String path = "patch-temp" + this.uuid + File.separator + clusterId;
        File file = new MCFile(path).getFile();
        try {
            if (file.exists()) {
                FileUtils.delAllFile(path);
            }
            return file;
        } catch (Exception e) {
            LOG.error("create patch temp dir error. path: {}", path, e);
            throw new UploadException(e.getMessage());
        }
    }

    private String getTempPatchName() {
        // For example, uuid abc gives temp-patch-abc.zip.
        return String.format("%s-%s.zip", "temp-patch", this.uuid);
    }

    private File getTempPatch() {
        return new MCFile(this.getTempPatchName()).getFile();
    }

    @Override
    public void close() {
        try {
            if (this.pack != null) {
                this.pack.close();
            }
            if (this.tempPatch.exists()) {
                this.tempPatch.delete();
            }

            // The temp folder's parent, named by the upload's uuid, is removed with its whole tree:
            // on Windows here, elsewhere by rm -fr.
            if (CommonUtils.isWindows()) {
                if (this.tempPatchDir.exists()) {
                    org.apache.commons.io.FileUtils.deleteDirectory(this.tempPatchDir.getParentFile());
                }
            } else {
                if (this.tempPatchDir.exists()) {
                    ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", this.tempPatchDir.getParent()});
                    if (!processHelper.execute()) {
                        LOG.error(processHelper.getMessage());
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("clean temp file error.", ex);
        }
    }

    public String getUuid() {
        return this.uuid;
    }

    public static interface Pointcut {

        public default void beforeParsePatchContext() {

        }

        public default void beforeValidatePatchContent() {

        }

        public default void beforeUploadToPatchWarehouse() {

        }

        public default void beforeUpdateReleaseFile() {

        }

        public default void afterUpload() {

        }

        public void exceptionCaught(Throwable throwable);
    }
}
