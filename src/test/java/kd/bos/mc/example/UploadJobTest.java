/*
 * Uploads patch zips through the upload form into a test warehouse and checks where the files land
 * and what the release lists record. The host boots once for the class. upload empties the
 * warehouse, selects the warehouse kind and gray mode, and returns the form's single message.
 * Loops over warehouse kinds repeat the checks, and each upload starts from an empty warehouse.
 */
package kd.bos.mc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.gray.GrayPatchXmlUtil;
import kd.bos.mc.upload.assist.UploadContext;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mvc.form.FormView;

class UploadJobTest {

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(UploadJob.class);
    }

    /**
     * Gray mode is on only for the gray patch; the form must show exactly one message, which
     * starts with success or carries the error text.
     */
    private static String upload(String patch, String where) throws Exception {
        FileUtils.cleanDirectory(Host.warehouse);
        UploadJob.useWarehouse(where, "gray".equals(patch));
        FormView view = UploadJob.upload(UploadJob.zip(patch));
        assertEquals(1, view.shown.size());
        return view.shown.get(0).toString();
    }

    private static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(Host.warehouse, path), StandardCharsets.UTF_8);
    }

    @Test
    void thirdAndSplitPatchesLandInEachWarehouseKind() throws Exception {
        // For each kind, a third-party patch lands under acme/<product>/<version> and is listed in
        // releaselist.xml, then a split patch lands under kingdee/v and is listed in
        // vReleaseList.xml.
        for (String where : new String[]{"linux", "windows", "openresty"}) {
            assertTrue(upload("third", where).startsWith("success"), where);
            assertTrue(new File(Host.warehouse, "acme/acme_crm/1.0.1/jar/acme-crm.jar").isFile(), where);
            assertTrue(read("releaselist.xml").contains("path=\"acme/acme_crm/1.0.1\""), where);
            assertTrue(upload("v", where).startsWith("success"), where);
            assertTrue(new File(Host.warehouse, "kingdee/v/acme_hr/hr/1.0.1/kdpkgs.xml").isFile(), where);
            assertTrue(read("vReleaseList.xml").contains("ver=\"1.0.1\""), where);
            // The split release list's first product is acme_hr.
            assertEquals("acme_hr", PatchXmlUtil.getSepReleaseList().getProducts().first().getName());
        }
    }

    @Test
    void aProductWhoseNameStartsAnotherProductsNameGetsItsOwnReleaseEntry() throws Exception {
        // The extracted kdpkgs.xml is rewritten to name acme_cr, rezipped and uploaded without
        // cleaning the warehouse, so both products must keep their own release path although
        // acme_cr is a prefix of acme_crm.
        assertTrue(upload("third", "linux").startsWith("success"));
        File kdpkgs = new File(Host.work, "patch-third/kdpkgs.xml");
        FileUtils.writeStringToFile(kdpkgs, FileUtils.readFileToString(kdpkgs, StandardCharsets.UTF_8)
                .replace("name=\"acme_crm\"", "name=\"acme_cr\""), StandardCharsets.UTF_8);
        File zip = new File(Host.work, "prefix.zip");
        ZipUtils.zip(kdpkgs.getParentFile(), zip.getAbsolutePath());
        assertTrue(UploadJob.upload(zip).shown.get(0).toString().startsWith("success"));
        assertTrue(read("releaselist.xml").contains("path=\"acme/acme_crm/1.0.1\""));
        assertTrue(read("releaselist.xml").contains("path=\"acme/acme_cr/1.0.1\""));
    }

    @Test
    void grayPatchLandsUnderGrayPatchWithTheGrayReleaseList() throws Exception {
        for (String where : new String[]{"linux", "openresty"}) {
            assertTrue(upload("gray", where).startsWith("success"), where);
            // The gray patch goes under grayPatch, and the gray release list's first file points
            // at acme/acme_crm/1.0.2.
            assertTrue(new File(Host.warehouse, "grayPatch/acme/acme_crm/1.0.2/kdpkgs.xml").isFile(), where);
            assertEquals("acme/acme_crm/1.0.2", GrayPatchXmlUtil.getGrayReleaseList().getFiles().first().getPath());
        }
        // An UploadContext in gray mode points at the grayPatch folder of the warehouse.
        assertTrue(new UploadContext(Host.envId, true).getPatchWarehouseUrl().endsWith("/warehouse/grayPatch/"));
    }

    @Test
    void aZipWithoutDescriptorAndTheCentersOwnPatchAreRefused() throws Exception {
        // A zip without descriptor fails parsing, the center's own self-upgrade patch is not
        // recognised, and neither leaves anything in the warehouse.
        assertTrue(upload("bad", "linux").contains("解析补丁描述文件失败"));
        assertTrue(upload("self", "linux").contains("无法识别MC自升级补丁"));
        assertEquals(0, Host.warehouse.list().length);
    }
}
