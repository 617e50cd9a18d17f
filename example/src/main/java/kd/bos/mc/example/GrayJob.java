/*
 * Builds two gray patches in the warehouse's gray layout, then drives the gray upgrade page as a
 * child of a host page: it upgrades each listed patch in turn, finishes one product and cancels
 * the other, and prints the config-center keys, main app groups, versions, history rows and gray
 * logs. The page view is shared by every step. Its shown list of messages is read by last, and its
 * model's entry rows are read by print and operate. Each action waits for a backend condition
 * before the next one runs, because the upgrade and gray workers run apart from the page.
 */
package kd.bos.mc.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.UpgradeUtil;
import kd.bos.mc.upgrade.gray.GrayLogService;
import kd.bos.mc.upgrade.gray.MainAppGroupService;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The gray upgrade page. Two gray patches lie in the warehouse's gray folder; both are gray-upgraded from the
 * page, then one is finished and the other cancelled, and the history and gray logs are shown. "gray async" runs the
 * same with the async gray setting on (release and stop polled).
 */
public final class GrayJob {

    private GrayJob() {
    }

    /** The gray sample patch, and a second product made from it, put into the warehouse's gray layout. */
    public static void beforeStart() throws Exception {
        // Each product's patch goes in its own subfolder here, and grayReleaseList.xml beside them
        // lists each subfolder's kdpkgs.xml.
        File gray = new File(Host.warehouse, "grayPatch");
        File zip = new File(Host.work, "gray.zip");
        // The sample is zipped once and unzipped once per product, so each copy gets its own
        // kdpkgs.xml to rewrite.
        ZipUtils.zip(new File("example/patches/gray"), zip.getPath());
        StringBuilder list = new StringBuilder("<releaseList>");
        // Each entry holds the product number, display name, app name and id that replace the
        // sample's values. The first entry repeats the sample's own values, so its replacements
        // change nothing.
        for (String[] p : new String[][]{{"acme_crm", "ACME CRM", "acme-app", "g00001"},
                {"acme_hr", "ACME HR", "acme-hr", "g00002"}}) {
            // The folder name is product plus version, for example acme_hr_1.0.2, and the same
            // string is the path written into the release list.
            String path = p[0] + "_1.0.2";
            File dir = new File(gray, path);
            ZipUtils.unzip(zip, dir.getPath(), false);
            File kdpkgs = new File(dir, "kdpkgs.xml");
            // These are plain text replacements over the whole file. For the second entry, every
            // acme_crm becomes acme_hr, ACME CRM becomes ACME HR, acme-app becomes acme-hr, and
            // g00001 becomes g00002.
            FileUtils.writeStringToFile(kdpkgs, FileUtils.readFileToString(kdpkgs, StandardCharsets.UTF_8)
                    .replace("acme_crm", p[0]).replace("ACME CRM", p[1]).replace("acme-app", p[2])
                    .replace("g00001", p[3]), StandardCharsets.UTF_8);
            list.append("<file name=\"kdpkgs.xml\" path=\"").append(path).append("\" modifyTime=\"2024-05-03120000\"/>");
        }
        FileUtils.writeStringToFile(new File(gray, "grayReleaseList.xml"), list + "</releaseList>",
                StandardCharsets.UTF_8);
    }

    public static void run(String[] args) throws Exception {
        // Only a first argument of exactly "async" switches the async gray setting on; any other
        // argument is ignored.
        if (args.length > 0 && "async".equals(args[0])) {
            System.setProperty("mc.gray.async", "true");
        }
        FormView host = FormView.open("mc_host");
        AbstractFormPlugin opener = new AbstractFormPlugin();
        host.addPlugin(opener);
        // The gray page opens as a child of the host through the plugin's view, so it is found as
        // the host's first child page.
        UpgradeUtil.showGrayUpgrade(opener, Host.envId);
        FormView page = FormView.get(host.getChildPageIds().get(0));
        print(page, "entryentity");
        page.fireItemClick("toolbarap", "baritemap1");
        EntryGrid patches = page.getControl("entryentity");
        // Each row is upgraded on its own. The loop waits until the environment is no longer
        // updating before it selects the next row, so the two upgrades never overlap.
        for (int row = 0; row < 2; row++) {
            patches.selectRows(row);
            page.fireItemClick("toolbarap", "baritemap1");
            waitFor(() -> !UpgradeUtil.isUpdating(Host.envId));
        }
        // This prints the last three messages the page showed during the upgrades.
        last(page, 3);
        ((Tab) page.getControl("tabap")).selectTab("tabpageap2");
        print(page, "entryentity1");

        operate(page, "acme_crm", "baritemap3", "finishGray");
        operate(page, "acme_hr", "baritemap4", "cancelGray");
        // The client retries a failed connection once after 100 ms and is closed when the block
        // ends.
        try (CuratorFramework zk = CuratorFrameworkFactory.newClient(Host.zookeeper.getConnectString(),
                new RetryOneTime(100))) {
            zk.start();
            for (String key : zk.getChildren().forPath("/dev/common")) {
                System.out.println("config center " + key + " = "
                        + new String(zk.getData().forPath("/dev/common/" + key), StandardCharsets.UTF_8));
            }
        }
        System.out.println("main app groups: " + MainAppGroupService.queryMainAppGroup(Host.envId));
        System.out.println("versions: " + QueryServiceHelper.query("mc_datacenter_versions",
                "datacenterid,productnumber,version", null));
        ((Tab) page.getControl("tabap")).selectTab("tabpageap1");
        print(page, "entryentity2");
        // Each of the two history rows opens its gray log form through the hyperlink. The newest
        // child page of the gray page is that form.
        EntryGrid history = page.getControl("entryentity2");
        for (int row = 0; row < 2; row++) {
            history.clickHyperLink("hgraylog", row);
            FormView log = FormView.get(page.getChildPageIds().get(page.getChildPageIds().size() - 1));
            System.out.println("mc_gray_log: " + ((Markdown) log.getControl("markdownap")).getText());
        }
    }

    /** Selects the product's gray-capable row, clicks the button, answers Yes and waits for its end. */
    private static void operate(FormView page, String prod, String button, String callBack) throws Exception {
        // Every row whose product number matches is selected. The product must have a row, because
        // the first selected row's update id is read below.
        EntryGrid grid = page.getControl("entryentity1");
        List<Map<String, Object>> rows = ((FormDataModel) page.getModel()).getEntryRows("entryentity1");
        for (int i = 0; i < rows.size(); i++) {
            if (prod.equals(rows.get(i).get("gprodnum"))) {
                grid.selectRows(i);
            }
        }
        page.fireItemClick("toolbarap", button);
        // This answers Yes to the confirm box that the button raised, which is identified by the
        // callBack name.
        page.fireConfirm(callBack, MessageBoxResult.Yes);
        last(page, 1);
        long updateId = Long.parseLong((String) page.getModel().getValue("gupdateid", grid.getSelectRows()[0]));
        // the worker's log holds its start entry and, at its end, a result entry (two lines each)
        waitFor(() -> String.valueOf(GrayLogService.queryGrayLog(updateId)).split("\n").length >= 4);
        page.fireItemClick("toolbarap", "refresh");
        // A null result means the product's gray version record no longer exists, and that is
        // printed as removed.
        DynamicObject row = QueryServiceHelper.queryOne("mc_grayversion", "state",
                new QFilter[]{new QFilter("prodnum", "=", prod)});
        System.out.println(callBack + " " + prod + ": mc_grayversion " + (row == null ? "removed" : row.getString("state"))
                + ", gray users left " + QueryServiceHelper.query("mc_grayuser", "appgroup",
                new QFilter[]{new QFilter("prodnum", "=", prod)}).size());
        print(page, "entryentity1");
    }

    /**
     * This polls up to 600 times, 200 ms apart, which is about 120 seconds. It then returns
     * without telling the caller whether the condition was ever met.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
    }

    /**
     * This prints the newest n shown messages. Math.max keeps the start at zero when fewer exist:
     * with 2 messages and n 3, both are printed.
     */
    private static void last(FormView page, int n) {
        List<FormView.Shown> shown = page.shown;
        shown.subList(Math.max(0, shown.size() - n), shown.size()).forEach(s -> System.out.println(
                s.kind + ": " + s.text));
    }

    private static void print(FormView page, String entry) {
        for (Map<String, Object> row : ((FormDataModel) page.getModel()).getEntryRows(entry)) {
            System.out.println(entry + ": " + row);
        }
    }
}
