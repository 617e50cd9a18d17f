package kd.bos.mc.example;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.utils.ZipUtils;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Pre-upgrade checks. The wizard page step_validate (a parent view holding what the earlier pages chose)
 * opens its child form mc_validate_record, which dispatches a check task on the SEP sample patch and runs it.
 * Cases: pass | fail (app-store machine refuses SSH) | warning (an upgrade record the patch does not cover) |
 * stop (stopped midway, then its unfinished checks reset and run again) | history (the failed task's record
 * opened by id, with its completed-checks table).
 */
public final class ValidateJob {

    private ValidateJob() {
    }

    /** Puts the SEP sample patch into the warehouse, as an upload leaves it, and the version it depends on. */
    public static void beforeStart() throws Exception {
        File zip = new File(Host.work, "sep-v.zip");
        ZipUtils.zip(new File("example/patches/sep-v"), zip.getPath());
        ZipUtils.unzip(zip, new File(Host.warehouse, "kingdee/v/acme_hr/hr/1.0.1").getPath(), false);
        Host.save("mc_datacenter_versions", 4001L, "datacenterid", 201L, "productnumber", "acme_hr",
                "version", "1.0.0", "isv", "acme");
    }

    public static void run(String[] args) throws Exception {
        String word = args.length == 0 ? "pass" : args[0];
        long taskId = check(word);
        if ("history".equals(word)) {
            BillShowParameter record = new BillShowParameter();
            record.setFormId("mc_validate_record");
            record.setPkId(taskId);
            FormView view = FormView.open(record, null);
            System.out.println("record " + taskId + " opened: status=" + view.getModel().getValue("status")
                    + ", completed checks: " + view.getModel().getValue("count"));
            for (String row : String.valueOf(view.getModel().getValue("result")).split("</tr>")) {
                if (row.contains("<tr>")) {
                    System.out.println("  " + row.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                }
            }
        }
    }

    /** Sets up the case, runs a check task through the form and prints it; returns the task id. */
    static long check(String word) throws Exception {
        if ("fail".equals(word) || "history".equals(word)) {
            DB.execute(DBRoute.base, "update t_mc_machine set fpassword = ? where fid = ?", new Object[]{"wrong", 1002L});
        } else if ("warning".equals(word)) {
            Host.save("mc_upgrade_record", 4002L, "targetid", Host.envId, "kind", "app", "number", "ACME-HR-R000",
                    "displayname", "acme_hr 0.9");
        }
        FormView page = open();
        if ("stop".equals(word)) {
            do {
                page.fireItemClick("toolbarap", "refresh");
            } while ((Integer) page.getModel().getValue("progress") == 0);
            page.fireItemClick("toolbarap", "stop");
            print(await(page), "stopped");
            page.fireItemClick("toolbarap", "reset");
        }
        long taskId = await(page);
        print(taskId, "task");
        return taskId;
    }

    /** The wizard's parent view as the pages before step_validate leave it, and the child form under it. */
    static FormView open() {
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("step_validate");
        parent.setCustomParam("envId", Host.envId);
        FormView wizard = FormView.open(parent, null);
        PatchType patchType = new PatchType(2);
        patchType.setRootSign("v");
        patchType.setSelectPatches(Collections.singletonList("acme_hr#__hr#__1.0.1"));
        wizard.getPageCache().put("patchType", JSON.toJSONString(patchType));
        wizard.getPageCache().put("path", "[]");
        wizard.getPageCache().put("product", JSON.toJSONString(patchType.getSelectPatches()));
        wizard.getPageCache().put("dcIds", "201");
        wizard.getPageCache().put("upgradeOption", "{\"mc.upgrade.appstore\":\"true\",\"mc.upgrade.staticresource\":"
                + "\"true\",\"mc.upgrade.datacenter\":\"true\"}");
        wizard.getPageCache().put("cus_options", "");
        FormShowParameter child = new FormShowParameter();
        child.setFormId("mc_validate_record");
        return FormView.open(child, wizard);
    }

    /** Refreshes the page until the task ends; returns its id. */
    static long await(FormView page) throws InterruptedException {
        do {
            Thread.sleep(200);
            page.fireItemClick("toolbarap", "refresh");
        } while (page.getParentView().getService(kd.bos.form.IPageCache.class).get("ValidateTag") != null);
        page.fireItemClick("toolbarap", "refresh");
        return (Long) page.getModel().getValue("id");
    }

    static void print(long taskId, String what) {
        DynamicObject task = QueryServiceHelper.queryOne("mc_validate_record", "status,totaltime",
                new QFilter[]{new QFilter("id", "=", taskId)});
        System.out.println(what + " " + taskId + ": status=" + task.getString("status") + " cost="
                + task.getLong("totaltime") + " progress=" + ValidateDispatcher.getTaskProgress(taskId) + "%");
        DB.query(DBRoute.base, "select fcategorynumber, ftypenumber, fstate, fcosttime, fdescription, fdescription_tag"
                + " from t_mc_validate_detail where fid = ? order by fseq", new Object[]{taskId}, rs -> {
                    while (rs.next()) {
                        System.out.println("  " + String.join(" ", Arrays.asList(rs.getString(1) + "/" + rs.getString(2),
                                rs.getString(3), rs.getLong(4) + "ms", rs.getString(5), rs.getString(6))).trim());
                    }
                    return null;
                });
    }
}
