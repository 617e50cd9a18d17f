/*
 * Base for moving patch release lists between this server and the patch warehouse. create picks
 * the Linux, Windows or nginx subclass from the UploadInfo, and subclasses supply the transfer of
 * release files, which the many getters here only name. Release files are fetched into a
 * per-cluster temporary directory given by getTempDirPath. Two maps collect child packages, one by
 * PatchType and one by type name, while a patch is processed.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.FileUtils;
import kd.bos.mc.xml.seppkg.KdpkgsV2;

import org.slf4j.Logger;

/**
 * 补丁上传 抽象类
 *
 */
@Deprecated
public abstract class PatchUpload implements ServerOperation {

	private static final Logger logger = LoggerBuilder.getLogger(PatchUpload.class);

	public static final String SEP_LANG_PATCH_ROOT = "sepLang";

	public static final String EMERGENCY_PATCH_ROOT = "emergency";

	public static final String CP_PATCH_ROOT = "cp";

	public static final String PTC_PATCH_ROOT = "ptc";

	public static final String GRAY_SEP_PATCH_RELEASE_FILE_NAME = "GrayReleaseList.xml";

	/* 灰度化的发版文件规则：将都文件名称添加前缀 后续新增前缀 */

	public static final String GRAY_SEP_PATCH_RELEASE_LIST_FILE_NAME = "graySepReleaseList.xml";

	public static final String GRAY_EMER_PATCH_RELEASE_LIST_FILE_NAME = "grayEmerReleaseList.xml";

	public static final String GRAY_LANG_PATCH_RELEASE_LIST_FILE_NAME = "grayLangReleaseList.xml";

	public static final String GRAY_PATCH_RELEASE_LIST_FILE_NAME = "grayReleaseList.xml";

	public static final String RELEASE_FILE_TEMP_DIR = "release-file-temp";

	public static final String GRAY_ROOT = "grayPatch";

	/**
	 * Copied from the UploadInfo at construction.
	 */
	protected boolean isWindows;

	protected boolean isNginxServer;

	private final UploadInfo uploadInfo;

	/**
	 * Child packages grouped by PatchType; setChildPatches with a map replaces the whole map.
	 */
	private Map<PatchType, Set<KdpkgsV2>> childPatches = new HashMap<>();

	/**
	 * The same grouping keyed by a type name string, filled by setChilds.
	 */
	private Map<String, Set<KdpkgsV2>> childs = new HashMap<>();

	public PatchUpload(UploadInfo uploadInfo) {
		this.uploadInfo = uploadInfo;
		this.isNginxServer = uploadInfo.isNginxServer();
		this.isWindows = uploadInfo.isWindows();
	}

	/**
	 * 初始化
	 * 
	 * @param uploadInfo
	 *            上传信息
	 * @return
	 */
	public static PatchUpload create(UploadInfo uploadInfo) {
		PatchUpload patchUpload;
		// The Windows check comes first, so an upload flagged as both Windows and nginx gets
		// PatchUpload4Windows.
		if (uploadInfo.isWindows()) {
			patchUpload = new PatchUpload4Windows(uploadInfo);
		} else if (uploadInfo.isNginxServer()) {
			patchUpload = new PatchUpload4Nginx(uploadInfo);
		} else {
			patchUpload = new PatchUpload4Linux(uploadInfo);
		}
		return patchUpload;
	}

	/**
	 * 发版列表上传到补丁仓库
	 * 
	 * @throws IOException
	 */
	public abstract void uploadReleaseList(File assembleReleaseListFile) throws IOException;

	public abstract void uploadGrayReleaseList(File assembleReleaseListFile) throws IOException;

	protected Map<PatchType, Set<KdpkgsV2>> getChildPatches() {
		return childPatches;
	}

	public Map<String, Set<KdpkgsV2>> getChilds() {
		return childs;
	}

	/**
	 * 根据补丁类型获取包
	 * 
	 * @param patchType
	 * @return
	 */
	protected Set<KdpkgsV2> getChildPatches(PatchType patchType) {
		// When the type is absent, a new set is returned but not stored, so adding to it changes
		// nothing here; use setChildPatches to record a package.
		return this.childPatches.getOrDefault(patchType, new HashSet<>());
	}

	protected Set<KdpkgsV2> getChildPatches(String patchType) {
		return this.childs.getOrDefault(patchType, new HashSet<>());
	}

	protected void setChildPatches(Map<PatchType, Set<KdpkgsV2>> childPatches) {
		this.childPatches = childPatches;
	}

	protected void setChildPatches(PatchType patchType, KdpkgsV2 kdpkgsV2) {
		// The put stores the fresh set on first use of a type; on later calls it puts back the
		// same set.
		Set<KdpkgsV2> set = this.getChildPatches(patchType);
		set.add(kdpkgsV2);
		this.childPatches.put(patchType, set);
	}

	public void setChilds(String patchType, KdpkgsV2 kdpkgsV2) {
		// Same pattern as setChildPatches, keyed by the type string.
		Set<KdpkgsV2> set = this.getChildPatches(patchType);
		set.add(kdpkgsV2);
		this.childs.put(patchType, set);
	}

	/**
	 * 获取组装后的 分离式发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getSepReleaseList() throws IOException {
		return getReleaseFile("vReleaseList.xml");
	}

	public File getSepReleaseList(String patchType) throws IOException {
		// Builds the name from the prefix, so 'cp' gives 'cpReleaseList.xml', the same file that
		// getCpReleaseList reads.
		return getReleaseFile(patchType + "ReleaseList.xml");
	}

	/**
	 * 获取组装后的 紧急分离式发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getEmerReleaseList() throws IOException {
		return getReleaseFile("emeReleaseList.xml");
	}

	/**
	 * 获取组装后的 分离式语言包发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getSepLangReleaseList() throws IOException {
		return getReleaseFile("langReleaseList.xml");
	}

	/**
	 * 获取组装后的 cp发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getCpReleaseList() throws IOException {
		return getReleaseFile("cpReleaseList.xml");
	}

	/**
	 * 获取组装后的 ptc发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getPtcReleaseList() throws IOException {
		return getReleaseFile("ptcReleaseList.xml");
	}

	/**
	 * 获取灰度分离式业务包补丁组装后的发版列表
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getGraySepReleaseList() throws IOException {
		return getGrayReleaseFile(GRAY_SEP_PATCH_RELEASE_LIST_FILE_NAME);
	}

	public File getGraySepReleaseList(String patchType) throws IOException {
		// The gray name appends 'GrayReleaseList.xml' to the prefix, so 'v' gives
		// 'vGrayReleaseList.xml', which differs from the fixed name used by
		// getGraySepReleaseList().
		return getGrayReleaseFile(patchType + GRAY_SEP_PATCH_RELEASE_FILE_NAME);
	}

	/**
	 * 获取灰度发版信息文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getGrayReleaseList() throws IOException {
		return getGrayReleaseFile(GRAY_PATCH_RELEASE_LIST_FILE_NAME);
	}

	/**
	 * 获取组装灰度分离式紧急补丁发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getGrayEmerReleaseList() throws IOException {
		return getGrayReleaseFile(GRAY_EMER_PATCH_RELEASE_LIST_FILE_NAME);
	}

	/**
	 * 获取组装后的 灰度分离式语言包发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getGraySepLangReleaseList() throws IOException {
		return getGrayReleaseFile(GRAY_LANG_PATCH_RELEASE_LIST_FILE_NAME);
	}

	/**
	 * 获取发版文件
	 * 
	 * @return
	 * @throws IOException
	 */
	public File getReleaseList() throws IOException {
		// The name is all lower case, unlike the other release list names.
		return getReleaseFile("releaselist.xml");
	}

	/**
	 * In PatchUpload4Linux, this downloads the named file from the patch warehouse into the
	 * temporary directory and returns the local File.
	 */
	public abstract File getReleaseFile(String sourceFileName) throws IOException;

	public abstract File getGrayReleaseFile(String sourceFileName) throws IOException;

	/**
	 * 获取发版文件临时目录
	 * 
	 * @return
	 */
	public String getTempDirPath() {
		// The directory is per cluster, so uploads for different clusters use separate temporary
		// directories; an existing one is passed to FileUtils.delAllFile before the path is
		// returned.
		String path = CommonUtils.getDirPath(RELEASE_FILE_TEMP_DIR + File.separator + uploadInfo.getClusterId());
		File file = new MCFile(path).getFile();
		try {
			if (file.exists()) {
				FileUtils.delAllFile(path);
			}
			return path;
		} catch (Exception e) {
			// Any failure is logged with the path and rethrown as a KDException with code 101 and
			// the cause's message.
			logger.error("create patch temp dir error. path: {}", path, e);
			ErrorCode errorCode = new ErrorCode(String.valueOf(101), e.getMessage());
			throw new KDException(errorCode);
		}
	}

	public UploadInfo uploadInfo() {
		return uploadInfo;
	}
}
