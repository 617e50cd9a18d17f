/*
 * Carries out patch file operations on a Linux patch warehouse machine over an SSH client opened
 * in the constructor: file commands run as shell lines through SCPUtils.execShell, and transfers
 * use SCP. Every path placed into a shell line is single-quoted by shellQuote. Each instance holds
 * its client until close is called.
 */
package kd.bos.mc.upload;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.utils.JschFactory;
import kd.bos.mc.utils.JschUtils;
import kd.bos.mc.utils.SCPUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class PatchUpload4Linux extends PatchUpload {

	private static final Logger LOGGER = LoggerBuilder.getLogger(PatchUpload4Linux.class);

	private JschUtils client;

	public PatchUpload4Linux(UploadInfo uploadInfo) {
		super(uploadInfo);
		this.client = JschFactory.getJschUtils(uploadInfo.getPatchMachine());
	}

	@Override
	public String unzip(String fileName, String filePath, String dstPath) {
		// Unzipping is not supported by this uploader; calling it always throws.
		throw new UnsupportedOperationException("empty impl");
	}

	@Override
	public String copy(String fileName, String srcPath, String dstPath) {
		// cp -a keeps permissions and timestamps; the shell result is not checked, and an empty
		// string is returned.
		String shell = String.format("cp -a %s %s", shellQuote(srcPath + "/" + fileName), shellQuote(dstPath));
		SCPUtils.execShell(client, shell);
		return "";
	}

	@Override
	public String mv(String fileName, String srcPath, String dstPath) {
		String shell = String.format("mv %s %s", shellQuote(srcPath + "/" + fileName), shellQuote(dstPath));
		SCPUtils.execShell(client, shell);
		return "";
	}

	@Override
	public String upload2Server(File file, String dstPath) throws IOException {
		SCPUtils.uploadLocalPath2RemoteDirectory(client, file.getAbsolutePath(), dstPath);
		return "";
	}

	@Override
	public void mkdir(String dstPath) throws IOException {
		SCPUtils.createRemoteDir(client, dstPath);
	}

	@Override
	public void uploadReleaseList(File releaseFile) throws IOException {
		SCPUtils.scpPutFile(client, releaseFile.getAbsolutePath(), uploadInfo().getPatchWarehousePath());
	}

	@Override
	public void uploadGrayReleaseList(File releaseFile) throws IOException {
		SCPUtils.scpPutFile(client, releaseFile.getAbsolutePath(), uploadInfo().getGrayWarehousePath());
	}

	@Override
	public File getReleaseFile(String releaseFileName) throws IOException {
		String tempDirPath = getTempDirPath();
		// The warehouse path is joined without a separator, so it must end with one.
		String remoteFilePath = uploadInfo().getPatchWarehousePath() + releaseFileName;
		try {
			SCPUtils.scpGetFile(client, tempDirPath, remoteFilePath);
		} catch (IOException e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		// A failed download is only logged, so the returned File may not exist; callers should
		// check that it exists before reading it.
		return new MCFile(tempDirPath + releaseFileName).getFile();
	}

	@Override
	public File getGrayReleaseFile(String releaseFileName) throws IOException {
		String tempDirPath = getTempDirPath();
		String remoteFilePath = uploadInfo().getGrayWarehousePath() + releaseFileName;
		try {
			SCPUtils.scpGetFile(client, tempDirPath, remoteFilePath);
		} catch (IOException e) {
			LOGGER.error("get gray release file failed: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return new MCFile(tempDirPath + releaseFileName).getFile();
	}

	@Override
	public boolean existsDirectory(String dstPath) {
		// The directory counts as existing when cd into it succeeds.
		String cmd = String.format("cd %s", shellQuote(dstPath));
		SCPUtils.ShellResult shellResult = SCPUtils.execShell(client, cmd);
		return SCPUtils.isResultOk(shellResult);
	}

	@Override
	public void download(String srcPath, String dstPath) {
		try {
			// scpGetFile takes the local target before the remote source, as in getReleaseFile, so
			// dstPath here is local and srcPath is remote.
			SCPUtils.scpGetFile(client, dstPath, srcPath);
		} catch (IOException e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			// Unlike getReleaseFile, a failed download is rethrown as an UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String md5sum(String filePaths) {
		// The argument is split on whitespace and each piece is quoted separately, so several
		// files can be passed but a path containing spaces is split apart; for example, a.jar
		// b.jar becomes 'a.jar' 'b.jar'.
		String quotedPaths = Arrays.stream(filePaths.trim().split("\\s+"))
				.filter(p -> !p.isEmpty())
				.map(PatchUpload4Linux::shellQuote)
				.collect(Collectors.joining(" "));
		String cmd = String.format("md5sum  %s", quotedPaths);
		SCPUtils.ShellResult result = SCPUtils.execShell(client, cmd);
		// Success needs an OK result and non-empty output; otherwise the three streams are logged
		// and a KDException with code 701 is thrown.
		if (SCPUtils.isResultOk(result) && !StringUtils.isEmpty(result.getStd_out())) {
			return result.getStd_out();
		}
		LOGGER.error(String.format("in: %s %n out: %s %n error: %s", result.getStd_in(), result.getStd_out(),
				result.getStd_err()));
		ErrorCode errorCode = new ErrorCode(String.valueOf(701), "exec md5sum error.");
		throw new KDException(errorCode);
	}

	@Override
	public void close() {
		JschUtils.closeQuietly(client);
	}

	/**
	 * Wraps the value in single quotes and turns each inner quote into '"'"', so it's becomes
	 * 'it'"'"'s' and the shell passes it through unchanged.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\"'\"'") + "'";
	}
}
