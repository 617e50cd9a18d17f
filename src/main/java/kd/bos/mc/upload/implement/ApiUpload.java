/*
 * Runs the shared upload pipeline for a patch fetched over HTTPS from a URL, then reports where
 * the patch was released. parse downloads and unzips the archive and picks the pack type from its
 * content. execute drives the base class stages with a shared logging pointcut; once they finish,
 * releasePath builds the result from the patch descriptor or from the child packs. The constructor
 * without a cluster uses this environment's own cluster ID. Because the pointcut rethrows each
 * failure it catches, releasePath runs only after a successful upload.
 */
package kd.bos.mc.upload.implement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.Constants;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.pack.SepPack;
import kd.bos.mc.upload.pack.WholeSepPack;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.PatchUtils;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.slf4j.Logger;

public class ApiUpload extends Upload {

    private static final Logger LOG = LoggerBuilder.getLogger(ApiUpload.class);

    /**
     * One instance is shared by every upload of this kind; it holds no per-upload state and only
     * logs stage messages and converts failures.
     */
    protected final static ApiUploadPointCut ApiUploadPointCut = new ApiUploadPointCut();

    protected ApiUpload(String url) {
        // MC:setup:执行自动发布补丁，默认给本环境的集群ID。
        super(Constants.MC_SELF_ENV_ID, url);
    }

    protected ApiUpload(long clusterId, String url) {
        super(clusterId, url);
    }

    /**
     * No extra checks are added beyond the pack's own validation.
     */
    @Override
    protected void customValidate() {

    }

    @Override
    public void parse() throws IOException {
        HttpsHelper httpsHelper = new HttpsHelper(this.url);
        httpsHelper.download(this.tempPatch.getAbsolutePath());
        ZipUtils.unzip(this.tempPatch, this.tempPatchPath, false);
        this.patchType = PatchUtils.getPatchType(this.tempPatchPath);
        this.pack = PatchUtils.createPack(context, this.patchType, this.tempPatchPath);
    }

    /**
     * If any stage fails, the pointcut throws, so no path is computed.
     */
    public String execute() throws UploadException {
        super.execute(ApiUploadPointCut);
        return releasePath();
    }

    /**
     * Builds the result from the patch type. A separate patch parses kdpkgs.xml in the temp folder
     * as KdpkgsV2. A whole separate patch joins each child pack's path with semicolons: children a
     * and b give "a;b", and no children give an empty string. Any other type parses the same file
     * as Kdpkgs.
     */
    public String releasePath() {
        try {
            if (this.patchType.isSepPatch()) {
                KdpkgsV2 kdpkgsV2 = (KdpkgsV2) JaxbUtils.xml2Bean(CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath()) + "kdpkgs.xml", KdpkgsV2.class);
                return super.pack.getReleasePath(kdpkgsV2);
            } else if (this.patchType.isWholeSepPatch()) {
                WholeSepPack wholeSepPack = (WholeSepPack) pack;
                Set<ImmutableTriple<SepPack, String, KdpkgsV2>> childImplSet = wholeSepPack.getChildImplSet();
                if(childImplSet == null || childImplSet.isEmpty()) {
                    return "";
                }
                List<String> releasePaths = new ArrayList<>(childImplSet.size());
                for(ImmutableTriple<SepPack, String, KdpkgsV2> triple : childImplSet) {
                    SepPack sepPack = triple.getLeft();
                    KdpkgsV2 kdpkgsV2 = triple.getRight();
                    releasePaths.add(sepPack.getReleasePath(kdpkgsV2));
                }
                return String.join(";", releasePaths);
            }else {
                Kdpkgs kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath()) + "kdpkgs.xml", Kdpkgs.class);
                return super.pack.getReleasePath(kdpkgs);
            }
        } catch (Exception e) {
            throw new UploadException(String.format(ResManager.loadKDString("解析kdpkgs文件失败，%1$s,路径为%2$s", "ApiUpload_0", "bos-mc-upgrade", new Object[0]), e.getMessage(), CommonUtils.getDirPath(this.tempPatchDir.getAbsolutePath()) + "kdpkgs.xml"), e);
        }
    }

    public static class ApiUploadPointCut implements Pointcut {

        private static final Logger LOG = LoggerBuilder.getLogger(ApiUploadPointCut.class);

        @Override
        public void beforeParsePatchContext() {
            LOG.info(ResManager.loadKDString("开始解析补丁描述文件...", "ApiUploadPointCut_1", "bos-mc-upgrade", new Object[0]));
        }

        @Override
        public void beforeValidatePatchContent() {
            LOG.info(ResManager.loadKDString("开始校验补丁内容...", "ApiUploadPointCut_2", "bos-mc-upgrade", new Object[0]));
        }

        @Override
        public void beforeUploadToPatchWarehouse() {
            LOG.info(ResManager.loadKDString("开始上传补丁至服务端...", "ApiUploadPointCut_3", "bos-mc-upgrade", new Object[0]));
        }

        @Override
        public void beforeUpdateReleaseFile() {
            LOG.info(ResManager.loadKDString("开始修改补丁仓库描述文件...", "ApiUploadPointCut_4", "bos-mc-upgrade", new Object[0]));
        }

        @Override
        public void afterUpload() {
            LOG.info(ResManager.loadKDString("补丁上传成功。", "ApiUploadPointCut_5", "bos-mc-upgrade", new Object[0]));
        }

        /**
         * Logs the full failure, then throws an UploadException that carries only the message,
         * which ends execute with an error.
         */
        @Override
        public void exceptionCaught(Throwable throwable) {
            LOG.error("upload patch failure.", throwable);
            throw new UploadException(throwable.getMessage());
        }
    }
}
