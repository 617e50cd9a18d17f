/*
 * Base for patch packages that are validated, uploaded to a patch warehouse server and then
 * recorded in a release list XML file there. The constructor resolves one IServerOperation from
 * the context and keeps it for the object's life, and close releases it. Subclasses supply the
 * release file, the warehouse sub-path and how a package is merged into the release object R.
 * NormalPack and SepPack implement updateReleaseFile the same way: fetch the file, merge into it,
 * rewrite it with modifyReleaseFile and push it back with uploadReleaseFile.
 */
package kd.bos.mc.upload.pack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBException;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.operation.IServerOperation;
import kd.bos.mc.upload.assist.ReleaseServiceProxy;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.upload.operation.ServerOperation;
import kd.bos.mc.utils.JaxbUtils;

import org.slf4j.Logger;

/**
 * @apiNote abstract pack
 */
public abstract class AbstractPack<K, R> implements IPack, AutoCloseable {

    private static final Logger LOG = LoggerBuilder.getLogger(AbstractPack.class);

    /**
     * 是否灰度补丁
     **/
    protected boolean isGrayPatch;
    /**
     * Set by updateReleaseFile in subclasses; uploadReleaseFile reads it, so it must be assigned
     * before that call.
     */
    protected File releaseFile;
    protected ReleaseServiceProxy serviceProxy;
    protected UploadContext context;
    protected IServerOperation operation;
    protected String tempPatchPath;

    protected AbstractPack(UploadContext context, String tempPatchPath) {
        this.context = context;
        this.isGrayPatch = context.isGrayPatch();
        // Throws UnsupportedOperationException for an unsupported server type, so no pack can be
        // built for such a context.
        this.operation = ServerOperation.getInstance().getOperation(context);
        this.tempPatchPath = CommonUtils.getDirPath(tempPatchPath);
        this.serviceProxy = new ReleaseServiceProxy();
    }

    /**
     * <p>
     * 获取发布列表文件
     * </p>
     * @param r release object
     * @return File
     * @throws IOException IOException
     * @throws JAXBException JAXBException
     */
    protected abstract File getReleaseFile(R r) throws IOException, JAXBException;

    /**
     * 计算补丁包路径
     * @param k key
     * @return AbstractPatchPath.
     */
    public abstract String getReleasePath(K k);

    /**
     * <pre>
     * 更新版本文件[ReleaseList]
     * </pre>
     * @param r releaseList
     * @param k k
     */
    protected abstract void parseReleaseFile(R r, K k);

    /**
     * <pre>
     * 新版本发布文件校验
     * </pre>
     * @param releaseFile new release file
     * @param r             release object
     */
    protected void checkReleaseFile(File releaseFile, R r) throws IOException, JAXBException {
        // An existing file is kept as it is; only a missing one is created.
        if (releaseFile.exists()) {
            return;
        }
        File dir = releaseFile.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The new file gets r written into it as XML, so a later read parses the given object,
        // such as the empty list the caller just built, instead of a zero-length file.
        releaseFile.createNewFile();
        modifyReleaseFile(releaseFile, r);
    }

    /**
     * <pre>
     * 更新发布列表
     * </pre>
     * @param releaseFile releaseFile
     * @param obj releaseList
     */
    protected void modifyReleaseFile(File releaseFile, Object obj) throws IOException, JAXBException {
        // Opening without append truncates the file, so the UTF-8 XML fully replaces the previous
        // contents.
        try (FileOutputStream stream = new FileOutputStream(releaseFile)) {
            stream.write(JaxbUtils.beanToXml(obj, obj.getClass()).getBytes(StandardCharsets.UTF_8));
            stream.flush();
        }
    }

    /**
     * 上传发布列表
     */
    protected void uploadReleaseFile() throws IOException {
        serviceProxy.uploadReleaseFile(context, operation, releaseFile);
    }

    /**
     * 补丁包描述文件
     */
    protected String getPatchProfileName() {
        return "kdpkgs.xml";
    }

    /**
     * Joins the directory form of the warehouse path with the subclass release path.
     */
    protected String getDestinationPath(K k) {
        String warehousePath = context.getPatchWarehousePath();
        return CommonUtils.getDirPath(warehousePath) + getReleasePath(k);
    }

    /**
     * <pre>
     * 读取远程发布列表
     * </pre>
     * @param path path.
     * @param helper helper
     * @param defaultValue 默认值
     * @return T
     * @param <T> 泛型
     */
    @Override
    public <T> T readRemoteReleaseFile(String path, Class<T> helper, T defaultValue) {
        // A JAXB or missing-file failure is logged and the caller's defaultValue is returned, so
        // an unreadable release list is treated as that default.
        try {
            return (T) JaxbUtils.xml2Bean(path, helper);
        } catch (JAXBException | FileNotFoundException ex) {
            LOG.error("readRemoteReleaseFile failed", ex);
            return defaultValue;
        }
    }

    @Override
    public void close() throws IOException {
        // Errors from closing the operation are logged, not rethrown, so close itself does not
        // fail on them.
        if (operation != null) {
            try {
                operation.close();
            } catch (Exception ex) {
                LOG.error("close server agent error.", ex);
            }
        }
    }

}
