/*
 * Dispatches release-file fetching and uploading to the ReleaseService strategy registered for the
 * context's server type. Two static maps are filled once in a static block: each server kind has
 * its own fetch strategy, while Linux and OpenResty share one uploader and Windows has its own.
 */
package kd.bos.mc.upload.assist;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.common.enums.Server;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.operation.IServerOperation;

/**
 * 按服务器类型选择release文件的读取与上传方式
 */
public class ReleaseServiceProxy {

    private static final ReleaseService service = ReleaseService.getInstance();
    private static final Map<Server, ReleaseService.ReleaseFunction<UploadContext, IServerOperation, File>> functions = new HashMap<>();
    private static final Map<Server, ReleaseService.ReleaseConsumer<UploadContext, IServerOperation, File>> consumers = new HashMap<>();

    static {
        functions.put(Server.LINUX, service.linuxReleaseFile);
        functions.put(Server.WINDOWS, service.windowsReleaseFile);
        functions.put(Server.OPENRESTY, service.openRestyReleaseFile);

        consumers.put(Server.LINUX, service.uploadReleaseFile);
        consumers.put(Server.WINDOWS, service.uploadWindowsReleaseFile);
        consumers.put(Server.OPENRESTY, service.uploadReleaseFile);
    }

    public File getReleaseFile(UploadContext context, IServerOperation operation, String releaseFileName) throws IOException {
        // A null or unregistered server type finds no function; the fallback File points into the
        // just-emptied temp directory, so it is normally absent.
        ReleaseService.ReleaseFunction<UploadContext, IServerOperation, File> function = functions.get(context.getServerType());
        if (function != null) {
            return function.apply(context, operation, releaseFileName);
        }
        return new MCFile(service.getTempDirPath(context.getClusterId()) + releaseFileName).getFile();
    }

    public void uploadReleaseFile(UploadContext context, IServerOperation operation, File releaseFile) throws IOException {
        ReleaseService.ReleaseConsumer<UploadContext, IServerOperation, File> consumer = consumers.get(context.getServerType());
        // With no registered consumer the upload is skipped without any error.
        if (consumer != null) {
            consumer.accept(context, operation, releaseFile);
        }
    }
}
