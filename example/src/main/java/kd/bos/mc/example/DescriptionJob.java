package kd.bos.mc.example;

import java.io.File;

import org.apache.commons.io.FileUtils;

import kd.bos.ext.form.control.Markdown;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.PatchXmlUtil;
import kd.bos.mc.upgrade.pojo.PatchDetail;
import kd.bos.mvc.form.FormView;

/**
 * The patch description form. A classic patch (sample "third") and a SEP patch (sample "sep-v") lie in the
 * warehouse; the description of each is opened in sep_description and its text printed.
 */
public final class DescriptionJob {

    private DescriptionJob() {
    }

    public static void beforeStart() throws Exception {
        FileUtils.copyFile(new File("example/patches/third/kdpkgs.xml"), new File(Host.warehouse, "third/kdpkgs.xml"));
        FileUtils.copyFile(new File("example/patches/sep-v/kdpkgs.xml"), new File(Host.warehouse, "sep-v/kdpkgs.xml"));
    }

    public static void run(String[] args) {
        show(PatchXmlUtil.createWholePatchDetail(PatchXmlUtil.getKdpkgs("third/")));
        show(PatchXmlUtil.createSepPatchDetail("sep-v/"));
    }

    /** Opens the detail's form from a host page, as a plugin would, and returns the text it shows. */
    public static String show(PatchDetail detail) {
        FormView host = FormView.open("mc_host");
        AbstractFormPlugin opener = new AbstractFormPlugin();
        host.addPlugin(opener);
        opener.getView().showForm(PatchXmlUtil.createPatchDetailFp(detail));
        FormView form = FormView.get(host.getChildPageIds().get(0));
        String text = ((Markdown) form.getControl("markdownap")).getText();
        System.out.println(form.getFormShowParameter().getFormId() + " of " + detail.getNameCN() + ":\n" + text);
        return text;
    }
}
