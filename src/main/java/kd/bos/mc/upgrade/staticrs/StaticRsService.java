/*
 * Updates a patch's static resources on the environment's static resource server. staticRsUpdate
 * first checks that the patch's static resource map exists and has a "remoteDir". It then picks
 * one of three paths from the environment's UploadInfo: a Windows path that unzips packages
 * locally, an Nginx path that unzips warehouse files through PatchUpload, or the default Linux
 * path that downloads, uploads over SSH and unzips by shell. Each path reports progress through
 * the shared SegmentDetails and records child-step status and elapsed time with UpgradeSteps. The
 * fields ctx, upgradeStatus, patchInfo, environment and upgradeLogger are inherited and shared by
 * all methods.
 */
package kd.bos.mc.upgrade.staticrs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.log.UpgradeLoggerHelper;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.mode.Machine;
import kd.bos.mc.service.MachineService;
import kd.bos.mc.upgrade.ChildStep;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.enums.SegmentStatusEnum;
import kd.bos.mc.upgrade.flow.service.UpgradeSteps;
import kd.bos.mc.upgrade.pojo.SegmentDetails;
import kd.bos.mc.upload.PatchUpload;
import kd.bos.mc.upload.UploadFactory;
import kd.bos.mc.upload.UploadInfo;
import kd.bos.mc.utils.ProcessHelper;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.utils.Windows;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

/**
 * ctx, upgradeStatus, patchInfo, environment and upgradeLogger are not declared here; they come
 * from the superclass.
 */
public class StaticRsService extends AbstractStaticResourseService {

	/**
	 * Class-level logger used for stack traces; messages for the upgrade run itself go to
	 * upgradeLogger instead.
	 */
	private static final Logger logger = LoggerBuilder.getLogger(StaticRsService.class);

	@Override
	public String name() {
		return "StaticRsService";
	}

	@Override
	public void preProcess() {
		// Sets up the upgrade log through the inherited initLog before the update steps write to
		// upgradeLogger.
		initLog();
	}

	@Override
	public void postProcess() {
		// ctx is null-checked first; an unlocked status is treated as a terminated task and
		// recorded as an error in the upgrade log.
		if (Objects.nonNull(ctx) && ctx.upgradeStatus().isUnlock()) {
			upgradeLogger.error(ResManager.loadKDString("升级终止，任务已被终止。", "StaticRsService_23", "bos-mc-upgrade"));
		}
	}

	/**
	 * 静态资源更新：校验配置后按静态资源服务器类型（Windows、Nginx、Linux）分别处理
	 */
	@Override
	protected boolean staticRsUpdate() {
		// Every updateStep duration in this method is measured from this single start value, so
		// each later call reports the total time since the check began.
		long start = TimeServiceHelper.getTimeStamp();
		SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
		// Progress 1 only marks the segment as started; each branch then raises it (20 on Linux,
		// 50 on Windows and Nginx).
		segmentDetails.setProcess(1);
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_RESOURCE, SegmentStatusEnum.RUNNING,
				TimeServiceHelper.getTimeStamp() - start);

		// A missing static resource map fails the check step and returns before any server type is
		// looked up.
		if (Objects.isNull(patchInfo.getStaticRs())) {
			upgradeLogger.error(ResManager.loadKDString("获取到静态资源内容为空！", "StaticRsService_0", "bos-mc-upgrade"));
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_RESOURCE, SegmentStatusEnum.FAILURE,
					TimeServiceHelper.getTimeStamp() - start);
			return false;
		}

		String remoteDir = (String) patchInfo.getStaticRs().get("remoteDir");
		upgradeLogger.info(String.format(
				ResManager.loadKDString("准备更新，目标静态资源路径：%s", "StaticRsService_1", "bos-mc-upgrade"), remoteDir));
		// StringUtils.isEmpty covers both null and "", so either value fails the check step here.
		if (StringUtils.isEmpty(remoteDir)) {
			upgradeLogger.error(ResManager.loadKDString("服务器远程路径为空！", "StaticRsService_2", "bos-mc-upgrade"));
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_RESOURCE, SegmentStatusEnum.FAILURE,
					TimeServiceHelper.getTimeStamp() - start);
			return false;
		}

		UploadInfo uploadInfo = UploadFactory.get(environment.getId());

		// The check step is marked successful before dispatch, so a later failure shows up only on
		// the branch's own child step.
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_RESOURCE, SegmentStatusEnum.SUCCESS,
				TimeServiceHelper.getTimeStamp() - start);

		// Windows is tested before Nginx, so an environment reporting both takes the Windows path;
		// anything else falls through to the Linux path.
		if (uploadInfo.isWindows()) {
			return staticRsUpdate4Windows();
		} else if (uploadInfo.isNginxServer()) {
			return staticRsUpdate4Nginx(uploadInfo);
		}
		return staticRsUpdate4Linux();
	}
	
	/**
	 * Treats remoteDir as a path reachable from this process and unzips each package in "urls"
	 * into it directly, with no upload step.
	 */
	private boolean staticRsUpdate4Windows() {
		long start = TimeServiceHelper.getTimeStamp();
		SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
		segmentDetails.setProcess(50); // 当前进度比例为50%
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_AND_UNZIP_FILE, SegmentStatusEnum.RUNNING,
				TimeServiceHelper.getTimeStamp() - start);

		try {
			String remoteDir = (String) patchInfo.getStaticRs().get("remoteDir");
			// A null "urls" entry throws inside the try and is reported as an
			// UPLOAD_AND_UNZIP_FILE failure.
			List<String> urls = (List<String>) patchInfo.getStaticRs().get("urls");
			for (String url : urls) {
				upgradeLogger.info(String.format(
						ResManager.loadKDString("开始更新静态资源文件，源文件路径：%s。", "StaticRsService_3", "bos-mc-upgrade"), url)); // 输出压缩包名称
				upgradeLogger.info(String.format(
						ResManager.loadKDString("准备上传静态资源文件，本地临时文件路径：%s。", "StaticRsService_4", "bos-mc-upgrade"), url));
				File staticRsDir = new MCFile(remoteDir).getFile();

				/* 确保目录存在 */
				if (!staticRsDir.exists() && !staticRsDir.mkdirs()) {
					upgradeLogger.error(String.format(
							ResManager.loadKDString("创建静态资源目录失败：%s", "StaticRsService_5", "bos-mc-upgrade"), staticRsDir));
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_AND_UNZIP_FILE, SegmentStatusEnum.FAILURE,
							TimeServiceHelper.getTimeStamp() - start);
					return false;
				}

				/* 解压到本地静态资源目录 */
				upgradeLogger.info(String.format(ResManager.loadKDString("正在解压文件：%s", "StaticRsService_6", "bos-mc-upgrade"), url));
				String targetDir = Windows.getTruePath("file://" + remoteDir);
				ZipUtils.unzip(new MCFile(CommonUtils.getDirPath(url)).getFile(),
						new MCFile(targetDir).getFullPath(), false);
				upgradeLogger.info(String.format(
						ResManager.loadKDString("静态资源文件上传成功。当前静态资源目录：%s", "StaticRsService_7", "bos-mc-upgrade"),
						targetDir));
			}
		} catch (Exception e) {
			upgradeLogger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error("static resource update error.", e);
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_AND_UNZIP_FILE, SegmentStatusEnum.FAILURE,
					TimeServiceHelper.getTimeStamp() - start);
			return false;
		}
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_AND_UNZIP_FILE, SegmentStatusEnum.SUCCESS,
				TimeServiceHelper.getTimeStamp() - start);
		return true;
	}

	/**
	 * Unzips each warehouse file listed in "filePaths" into remoteDir through PatchUpload;
	 * try-with-resources closes the PatchUpload on both success and failure.
	 */
	private boolean staticRsUpdate4Nginx(UploadInfo uploadInfo) {
		long start = TimeServiceHelper.getTimeStamp();
		SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
		segmentDetails.setProcess(50); // 当前进度比例为50%
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.RUNNING,
				TimeServiceHelper.getTimeStamp() - start);
		try (PatchUpload patchUpload = PatchUpload.create(uploadInfo)) {
			String patchWarehousePath = uploadInfo.getPatchWarehousePath();
			String remoteDir = (String) patchInfo.getStaticRs().get("remoteDir");
			upgradeLogger.info(String.format(
					ResManager.loadKDString("静态资源已更新。Nginx服务器：%1$s，静态资源路径：%2$s。", "StaticRsService_8", "bos-mc-upgrade"),
					uploadInfo.getNginxServer(), remoteDir));
			List<String> filePaths = (List<String>) patchInfo.getStaticRs().get("filePaths");
			for (String filePath : filePaths) {
				// 1、对压缩包进行解压
				upgradeLogger.info(String.format(
						ResManager.loadKDString("开始更新静态资源文件，源文件路径：%s。", "StaticRsService_3", "bos-mc-upgrade"),
						patchWarehousePath + filePath)); // 输出压缩包名称
				upgradeLogger.info(String.format(ResManager.loadKDString("正在解压文件：%s", "StaticRsService_6", "bos-mc-upgrade"),
						patchWarehousePath + filePath));
				// The path is a plain concatenation, so patchWarehousePath or filePath must supply
				// the separator. opRes is only logged, so the step fails only when unzip throws.
				String opRes = patchUpload.unzip(StringUtils.getEmpty(), patchWarehousePath + filePath, remoteDir);
				upgradeLogger.info(String.format(ResManager.loadKDString("解压结果: %s", "StaticRsService_9", "bos-mc-upgrade"),
						opRes));
			}

			upgradeLogger.info(
					String.format(ResManager.loadKDString("静态资源升级成功,静态资源路径: %s", "StaticRsService_10", "bos-mc-upgrade"),
							remoteDir));
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.SUCCESS,
					TimeServiceHelper.getTimeStamp() - start);
		} catch (Exception e) {
			upgradeLogger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			logger.error("static resource update error.", e);
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.FAILURE,
					TimeServiceHelper.getTimeStamp() - start);
			return false;
		}
		return true;
	}

	/**
	 * 静态资源更新 1、从补丁仓库下载静态资源包到本地临时目录； 2、将静态资源包上传至环境对应的静态资源服务器； 3、对静态资源包解压缩； 4、逐个对压缩文件执行上述操作；
	 */
	private boolean staticRsUpdate4Linux() {
		long start = TimeServiceHelper.getTimeStamp();
		SegmentDetails segmentDetails = upgradeStatus.getSegmentDetails(processCode());
		segmentDetails.setProcess(20); // 当前进度比例为20%
		// This RUNNING update is the only call here without an elapsed time.
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_CONFIG, SegmentStatusEnum.RUNNING);
		// 静态资源本地存储路径
		String tmpDir = getStaticFileSaveTempDir();

		// 服务器静态资源路径
		String serverResourcePath = Windows.getTruePath((String) patchInfo.getStaticRs().get("remoteDir"));
		// Guarantees a trailing slash for building remote archive paths; for example,
		// "/data/static" plus "a.zip" gives "/data/static/a.zip".
		String serverTempFile = serverResourcePath.endsWith("/") ? serverResourcePath : serverResourcePath + "/";
		List<String> serverTempFiles = new ArrayList<>();

		Machine machine = environment.getStatic_rs_machine();
		// An incomplete machine config returns before the try block, so the finally cleanup does
		// not run; nothing has been downloaded or uploaded yet.
		if (!MachineService.checkMachineInform(machine)) {
			upgradeLogger.error(ResManager.loadKDString("环境中静态资源相关信息不足,请完善环境配置信息.", "StaticRsService_11", "bos-mc-upgrade"));
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_CONFIG, SegmentStatusEnum.FAILURE);
			return false;
		}
		UpgradeSteps.updateStep(upgradeStatus, ChildStep.CHECK_CONFIG, SegmentStatusEnum.SUCCESS,
				TimeServiceHelper.getTimeStamp() - start);

		// 各步骤累计耗时
		long dfTime = 0;
		long ulfTime = 0;
		long uzfTime = 0;
		// 已完成的子步骤数，每个文件三步：下载、上传、解压
		int num = 0;

		try {
			// A null "urls" throws at size() while num is 0, so the catch marks the download step
			// as failed.
			List<String> urls = (List<String>) patchInfo.getStaticRs().get("urls");
			int count = urls.size();

			for (int i = 0; i < count; i++) {
				// start is reset before each sub-step, so dfTime, ulfTime and uzfTime hold
				// separate totals summed across all packages.
				start = TimeServiceHelper.getTimeStamp();
				String url = urls.get(i);
				// 1、从补丁仓库下载静态资源包到本地临时目录；
				String tmpFilename = FilenameUtils.getName(url);
				// The remote path is recorded before the download, so the finally block also
				// removes an archive whose later steps failed.
				serverTempFiles.add(serverTempFile + tmpFilename);

				// Only the first package moves the progress and step status; later packages reuse
				// the RUNNING state already set.
				if (i == 0) {
					segmentDetails.setProcess(40); // 当前进度比例为40%
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.RUNNING);
				}

				upgradeLogger.info(String.format(
						ResManager.loadKDString("开始更新静态资源文件，源文件路径：%s。", "StaticRsService_3", "bos-mc-upgrade"), url)); // 输出压缩包名称
				upgradeLogger.info(String.format(
						ResManager.loadKDString("正在从补丁仓库下载静态资源文件，URL：%s", "StaticRsService_12", "bos-mc-upgrade"),
						url));
				// 下载至本地临时目录;
				long size = Tools.download(url, tmpDir, tmpFilename, true);
				String kb = UpgradeUtil.getFileSizeKB(size);
				upgradeLogger.info(String.format(
						ResManager.loadKDString("静态资源文件下载完成，下载文件大小：%s（KB）", "StaticRsService_13", "bos-mc-upgrade"),
						kb));
				dfTime = dfTime + TimeServiceHelper.getTimeStamp() - start;
				num++;

				if (i == 0) {
					segmentDetails.setProcess(60); // 当前进度比例为60%
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.RUNNING);
				}

				start = TimeServiceHelper.getTimeStamp();

				String localTempFilePath = tmpDir + tmpFilename;
				ProcessHelper processHelper = new ProcessHelper(
						new String[]{"chmod", "777", "-R", localTempFilePath});
				// The chmod result is not checked; the upload proceeds either way.
				processHelper.execute();
				upgradeLogger.info(String.format(
						ResManager.loadKDString("设置文件%s 权限为 777。", "StaticRsService_14", "bos-mc-upgrade"),
						localTempFilePath));
				upgradeLogger.info(String.format(
						ResManager.loadKDString("准备上传静态资源文件，本地临时文件路径：%s。", "StaticRsService_4", "bos-mc-upgrade"),
						localTempFilePath));
				// 2、将静态资源包上传至环境对应的静态资源服务器；
				upgradeLogger
						.info(String.format(
								ResManager.loadKDString("目标机器信息：%1$s:%2$s，目标目录：%3$s，正在上传压缩文件......", "StaticRsService_15",
										"bos-mc-upgrade"),
								machine.getIp(), machine.getPort(), serverResourcePath));
				// The upload leaves the archive at serverResourcePath/tmpFilename, which is the
				// same file that sourceDir and the matching serverTempFiles entry point to.
				Tools.uploadLocalFile2RemoteDirectory(machine, localTempFilePath, serverResourcePath);
				upgradeLogger.info(String.format(
						ResManager.loadKDString("压缩文件已上传至目标路径：%s。", "StaticRsService_16", "bos-mc-upgrade"),
						serverResourcePath));
				ulfTime = ulfTime + TimeServiceHelper.getTimeStamp() - start;
				num++;

				if (i == 0) {
					segmentDetails.setProcess(80); // 当前进度比例为80%
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.UNZIP_FILE, SegmentStatusEnum.RUNNING);
				}

				start = TimeServiceHelper.getTimeStamp();
				// 3、对静态资源包解压缩；
				String sourceDir = String.format("%s/%s", serverResourcePath, tmpFilename);
				upgradeLogger.info(String.format(ResManager.loadKDString("正在解压文件：%s", "StaticRsService_6", "bos-mc-upgrade"), sourceDir));
				// -o overwrites existing files without prompting, and -d extracts into the
				// resource directory itself. Both paths are single-quoted so spaces or quotes in
				// them reach unzip intact.
				String cmd = String.format("unzip -o %s -d %s", shellQuote(sourceDir), shellQuote(serverResourcePath));
				SCPUtils.ShellResult result = SCPUtils.execShell(machine, cmd, (UpgradeLoggerHelper) upgradeLogger);
				uzfTime = uzfTime + TimeServiceHelper.getTimeStamp() - start;
				// 检查解压结果
				if (!SCPUtils.isResultOk(result)) {
					upgradeLogger
							.error(String.format(ResManager.loadKDString("执行shell失败：%s", "StaticRsService_17", "bos-mc-upgrade"),
									result.getStd_err()));
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.SUCCESS, dfTime);
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.SUCCESS, ulfTime);
					UpgradeSteps.updateStep(upgradeStatus, ChildStep.UNZIP_FILE, SegmentStatusEnum.FAILURE, uzfTime);
					return false;
				}
				upgradeLogger
						.info(String.format(ResManager.loadKDString("静态资源文件上传成功。当前静态资源目录：%s", "StaticRsService_7", "bos-mc-upgrade"),
								serverResourcePath));
				num++;
				// 4、逐个对压缩文件执行上述操作；
			}

			UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.SUCCESS, dfTime);
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.SUCCESS, ulfTime);
			UpgradeSteps.updateStep(upgradeStatus, ChildStep.UNZIP_FILE, SegmentStatusEnum.SUCCESS, uzfTime);
		} catch (Exception e) {
			// Example: the second package fails during upload, so num = 3 + 1 = 4 and 4 % 3 = 1,
			// which marks the download as successful and the upload as failed. An exception thrown
			// by execShell gives remainder 2 and marks unzip as failed.
			int remainer = num % 3;
			if (remainer == 0) {
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.FAILURE, dfTime);
			} else if (remainer == 1) {
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.SUCCESS, dfTime);
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.FAILURE, ulfTime);
			} else {
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.DOWNLOAD_FILE, SegmentStatusEnum.SUCCESS, dfTime);
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.UPLOAD_FILE, SegmentStatusEnum.SUCCESS, ulfTime);
				UpgradeSteps.updateStep(upgradeStatus, ChildStep.UNZIP_FILE, SegmentStatusEnum.FAILURE, uzfTime);
			}

			logger.error("staticRsUpdate4Linux error", e);
			upgradeLogger.error(CommonUtils.getErrorMessage(e.getMessage()));
			return false;
		} finally {
			// 清理本地目录下静态资源临时目录
			clearLocalTempStaticFile(tmpDir);
			// 清理服务器端静态资源临时目录
			clearServerTempStaticFile(serverTempFiles);
		}
		return true;
	}

	/**
	 * Removes the whole per-update temp directory with rm -fr. A failure is only written to the
	 * class logger and never changes the upgrade result.
	 */
	private void clearLocalTempStaticFile(String localPath) {
		upgradeLogger.info(String.format(ResManager.loadKDString("清除本地静态资源临时文件目录：%s。", "StaticRsService_18", "bos-mc-upgrade"),
				localPath));
		ProcessHelper processHelper = new ProcessHelper(new String[]{"rm", "-fr", localPath});
		if (!processHelper.execute()) {
			logger.error(processHelper.getMessage());
		}
	}

	private void clearServerTempStaticFile(List<String> serverFiles) {
		SCPUtils.ShellResult result = null;
		// Each file has its own try, so one failed removal does not stop the others from being
		// attempted.
		for (String serverFile : serverFiles) {
			try {
				upgradeLogger.info(
						String.format(ResManager.loadKDString("清除服务端临时文件:%s", "StaticRsService_19", "bos-mc-upgrade"),
								serverFile));
				String cmd = String.format("rm -fr %s", shellQuote(serverFile));
				// Runs on the same static resource machine that the packages were uploaded to.
				result = SCPUtils.execShell(environment.getStatic_rs_machine(), cmd, (UpgradeLoggerHelper) upgradeLogger);
				if (SCPUtils.isResultOk(result)) {
					upgradeLogger.info(ResManager.loadKDString("服务端临时文件清理成功", "StaticRsService_20", "bos-mc-upgrade"));
				} else {
					upgradeLogger.error(ResManager.loadKDString("服务端临时文件清理失败", "StaticRsService_21", "bos-mc-upgrade"));
					upgradeLogger.error(result.getStd_err());
				}
			} catch (Exception e) {
				logger.error("{}-clear server temp static file error. server file:{}", upgradeLogger.getUpdateId(),
						serverFile, e);
				upgradeLogger.error(String
						.format(ResManager.loadKDString("服务端临时文件清理失败.%s", "StaticRsService_22", "bos-mc-upgrade"),
								e.getMessage()));
				if (result != null) {
					upgradeLogger.error(result.getStd_err());
				}
			}
		}
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen). For example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Builds a temp directory unique to this update, ending in a separator so file names can be
	 * appended directly. For example, "/tmp" with update id 42 gives "/tmp/42/", and "/tmp/" gives
	 * the same result.
	 */
	private String getStaticFileSaveTempDir() { // 获取临时文件存放目录
		String tmpDir = SystemParam.getJavaIoTmpDir();
		if (tmpDir.endsWith(File.separator)) {
			tmpDir += ctx.updateId() + File.separator;
		} else {
			tmpDir += File.separator + ctx.updateId() + File.separator;
		}
		return tmpDir;
	}
}
