/*
 * Uploads a third-party patch whose kdpkgs descriptor names a single product, and records that
 * product in the release list. upload reads the descriptor from the temporary patch directory and
 * rejects multi-product files and name parts that would break the path. It then moves any existing
 * isv/product/version directory aside and uploads the whole temporary directory into a fresh empty
 * one. updateReleaseFile reads the descriptor again and merges an entry for the product into the
 * remote release list, or into a new list when none is found. It then writes the list back.
 */
package kd.bos.mc.upload.pack;

import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.TreeSet;

import javax.xml.bind.JAXBException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.JaxbUtils;
import kd.bos.mc.utils.UploadUtils;
import kd.bos.mc.xml.pkg.Kdpkgs;
import kd.bos.mc.xml.pkg.Product;
import kd.bos.mc.xml.pkg.RFile;
import kd.bos.mc.xml.pkg.ReleaseList;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class ThirdPack extends NormalPack {
	private static final Logger LOG = LoggerBuilder.getLogger(ThirdPack.class);
	public ThirdPack(UploadContext context, String tempPatchPath) {
		super(context, tempPatchPath);
	}

	@Override
	public void upload() throws IOException, JAXBException, UploadException {
		Kdpkgs kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), Kdpkgs.class);

		//校验kdpkgs.xml是否单产品，补丁只能对单个产品打，不能升级多个产品
		if (!PatchXmlUtil.isSingleProduct(kdpkgs)) {
			throw new IllegalArgumentException(
					ResManager.loadKDString("补丁描述文件kdpkgs.xml只能含有一个product，请修改为正确格式",
							"ThirdPack_0", "bos-mc-upgrade", new Object[0]));
		}

		// After the single-product check, this first product is the one the patch targets.
		Product product = kdpkgs.getProducts().iterator().next();
		PatchXmlUtil.checkProductInfo(product);
		// Isv, product name and version each become one directory level of the destination and
		// release paths, so each must be a single plain segment.
		checkPathSegment(kdpkgs.getIsv());
		checkPathSegment(product.getName());
		checkPathSegment(product.getVersion());

		String destinationPath = getDestinationPath(kdpkgs);
		// An existing version directory is moved to a timestamped path rather than overwritten, so
		// the upload below always lands in an empty directory.
		if (operation.existsDirectory(destinationPath)) {
			operation.mv(StringUtils.getEmpty(), destinationPath, UploadUtils.appendTimeStamp(destinationPath));
		}
		//上传时确保版本目录是空目录
		operation.mkdir(destinationPath);
		operation.upload2Server(new MCFile(tempPatchPath).getFile(), destinationPath);
	}

	@Override
	public void updateReleaseFile() throws IOException, JAXBException {
		// Starts from an empty list, which is replaced by the remote content only when
		// getReleaseFile finds a file.
		ReleaseList currReleaseFile = new ReleaseList();
		this.releaseFile = getReleaseFile(currReleaseFile);
		if (this.releaseFile != null) {
			currReleaseFile = readRemoteReleaseFile(releaseFile.getAbsolutePath(), ReleaseList.class, currReleaseFile);
		}

		Kdpkgs kdpkgs = (Kdpkgs) JaxbUtils.xml2Bean(tempPatchPath + getPatchProfileName(), Kdpkgs.class);
		// The merge happens in memory on currReleaseFile before that same object is written and
		// uploaded.
		parseReleaseFile(currReleaseFile, kdpkgs);
		modifyReleaseFile(this.releaseFile, currReleaseFile);
		uploadReleaseFile();
	}

	@Override
	protected void parseReleaseFile(ReleaseList currReleaseFile, Kdpkgs kdpkgs) {
		String patchProfileName = getPatchProfileName();
		String releasePath = getReleasePath(kdpkgs);
		String releasePathWithoutVersion = getReleasePathWithoutVersion(kdpkgs);
		boolean addNew = true;
		TreeSet<RFile> files = currReleaseFile.getFiles();
		// A missing or empty file set is replaced by a new TreeSet attached to the release list,
		// so the entry added below ends up in the list that gets written.
		if (Objects.isNull(files) || files.isEmpty()) {
			files = new TreeSet<>();
			currReleaseFile.setFiles(files);
		} else {
			// Every entry whose path contains isv/product plus a separator is pointed at the new
			// version. For example, an entry for x/y/1.0 is updated when x/y/2.0 arrives, and if
			// any entry matched, no new one is added.
			for (RFile file : files) {
				if (file.getPath().contains(releasePathWithoutVersion + File.separator)) {
					updateRFile(file, patchProfileName, releasePath);
					addNew = false;
				}
			}
		}

		if (addNew) {
			RFile file = new RFile();
			updateRFile(file, patchProfileName, releasePath);
			files.add(file);
		}
	}

	@Override
	public String getReleasePath(Kdpkgs kdpkgs) {
		// Joins isv, product name and version with the platform separator, e.g. x, y and 1.0 give
		// x/y/1.0 on Unix; only the first product is read.
		Product product = kdpkgs.getProducts().iterator().next();
		return kdpkgs.getIsv() + File.separator + product.getName() + File.separator + product.getVersion();
	}

	/**
	 * Same path without the version, used to find entries of the same product at any version.
	 */
	private String getReleasePathWithoutVersion(Kdpkgs kdpkgs) {
		Product product = kdpkgs.getProducts().iterator().next();
		return kdpkgs.getIsv() + File.separator + product.getName();
	}

	/**
	 * A null segment passes; a segment holding a slash or backslash, or equal to "." or "..",
	 * throws, e.g. "1.0/.." is rejected while "1.0" passes.
	 */
	private static void checkPathSegment(String segment) {
		if (segment != null && (segment.contains("/") || segment.contains("\\")
				|| ".".equals(segment) || "..".equals(segment))) {
			throw new IllegalArgumentException("invalid path segment in kdpkgs.xml: " + segment);
		}
	}
}
