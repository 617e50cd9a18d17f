/*
 * Uploads patch zips served by the test file server through ApiUpload, then checks the returned
 * release path, the files placed in the warehouse and the error for a zip the upload cannot parse.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import kd.bos.mc.upload.UploadException;
import kd.bos.mc.upload.implement.ApiUpload;
import kd.bos.mc.upload.implement.UploadFactory;

class PublishJobTest {

    @Test
    void publishReturnsTheReleasePathAndCleansUp() throws Exception {
        Host.boot(PublishJob.class);
        // The upload URL is the file server's base URL plus the file name of the zip built for the
        // v patch.
        ApiUpload upload = UploadFactory.get(Host.files.getUrl() + UploadJob.zip("v").getName());
        assertEquals("kingdee/v/acme_hr/hr/1.0.1", upload.execute());
        upload.close();
        assertTrue(new File(Host.warehouse, "kingdee/v/acme_hr/hr/1.0.1/kdpkgs.xml").isFile());
        // After close, no patch-temp folder named with the upload's uuid is left behind.
        assertFalse(new File("patch-temp" + upload.getUuid()).exists());

        try (ApiUpload bad = UploadFactory.get(Host.files.getUrl() + UploadJob.zip("bad").getName())) {
            // The bad zip fails execute with an UploadException whose message reports that the
            // patch description file could not be parsed.
            assertTrue(assertThrows(UploadException.class, bad::execute).getMessage().contains("解析补丁描述文件失败"));
        }
    }
}
