package kd.bos.mc.example;

import java.io.File;
import java.io.IOException;

import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.implement.ApiUpload;
import kd.bos.mc.upload.implement.UploadFactory;

/**
 * Publish a patch from a URL. The zip of a sample patch (argument: third, v, bad...; default v) is put on the
 * file server, and the public call downloads it into the warehouse and returns the release path.
 */
public final class PublishJob {

    private PublishJob() {
    }

    public static void run(String[] args) throws IOException {
        String patch = args.length > 0 ? args[0] : "v";
        File zip = UploadJob.zip(patch);
        String url = Host.files.getUrl() + zip.getName();
        System.out.println("publish " + url);
        try (ApiUpload upload = UploadFactory.get(url)) {
            System.out.println("release path: " + upload.execute());
        } catch (UploadException e) {
            System.out.println("refused: " + e.getMessage());
        }
        UploadJob.printWarehouse();
    }
}
