package kd.bos.mc.example;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upload a patch zip through the upload form into the warehouse. Arguments: the patch (third, v, gray, bad,
 * self; default third) and the warehouse (linux over SSH, windows local path, openresty file agent; default linux).
 */
public final class UploadJob {

    private UploadJob() {
    }

    public static void run(String[] args) throws IOException {
        String patch = args.length > 0 ? args[0] : "third";
        String where = args.length > 1 ? args[1] : "linux";
        useWarehouse(where, "gray".equals(patch));
        File zip = zip(patch);
        FormView view = upload(zip);
        System.out.println("upload " + patch + " to the " + where + " warehouse:");
        view.shown.forEach(shown -> System.out.println("  " + shown));
        printWarehouse();
    }

    /** Points the self configuration (and the environment) at the warehouse kind. */
    public static void useWarehouse(String where, boolean gray) {
        String path = Host.warehouse.getAbsolutePath() + File.separator;
        Host.save("mc_selfconf_entity", 2001L, "key", "patchwarehousepath", "value",
                "windows".equals(where) ? "file://" + path : path);
        DynamicObject env = BusinessDataServiceHelper.loadSingle(Host.envId, "mc_environment_entity");
        env.set("nginxserver", "openresty".equals(where) ? Host.files.getUrl() : "");
        env.set("enablegray", gray);
        SaveServiceHelper.save(new DynamicObject[]{env});
    }

    /** Zips a sample patch; "bad" has no kdpkgs.xml, "self" is the third patch under the center's own product. */
    public static File zip(String patch) throws IOException {
        File dir = new File(Host.work, "patch-" + patch);
        FileUtils.deleteDirectory(dir);
        if ("bad".equals(patch)) {
            FileUtils.writeStringToFile(new File(dir, "readme.txt"), "no descriptor", StandardCharsets.UTF_8);
        } else {
            FileUtils.copyDirectory(new File("example/patches", "self".equals(patch) ? "third"
                    : "v".equals(patch) ? "sep-v" : patch), dir);
        }
        if ("self".equals(patch)) {
            File kdpkgs = new File(dir, "kdpkgs.xml");
            String xml = FileUtils.readFileToString(kdpkgs, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(kdpkgs, xml.replace("name=\"acme_crm\"", "name=\"cosmic_mc\""),
                    StandardCharsets.UTF_8);
        }
        File zip = new File(Host.work, patch + ".zip");
        ZipUtils.zip(dir, zip.getAbsolutePath());
        return zip;
    }

    /** Opens the upload form and uploads the zip through its attachment panel. */
    public static FormView upload(File zip) throws IOException {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_upload_patch");
        parameter.setCustomParam("envId", String.valueOf(Host.envId));
        FormView view = FormView.open(parameter, null);
        AttachmentPanel panel = view.getControl("attachmentpanel");
        try (InputStream in = new FileInputStream(zip)) {
            panel.upload(zip.getName(), in);
        }
        return view;
    }

    /** Prints the warehouse's patch descriptors and its release lists. */
    public static void printWarehouse() throws IOException {
        System.out.println("warehouse:");
        try (Stream<Path> paths = Files.walk(Host.warehouse.toPath())) {
            for (Path p : (Iterable<Path>) paths.sorted()::iterator) {
                String name = p.getFileName().toString();
                if (name.equals("kdpkgs.xml")) {
                    System.out.println("  " + Host.warehouse.toPath().relativize(p));
                } else if (name.toLowerCase().endsWith("releaselist.xml")) {
                    System.out.println("  " + Host.warehouse.toPath().relativize(p) + ":\n"
                            + new String(Files.readAllBytes(p), StandardCharsets.UTF_8).trim());
                }
            }
        }
    }
}
