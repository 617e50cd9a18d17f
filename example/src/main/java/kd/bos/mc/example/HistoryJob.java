/*
 * Runs a successful data-center upgrade and a failing one, then works the upgrade history list as
 * a user would: it opens a detail and restarts the failed upgrade. Update ids come from WatchJob's
 * results and identify rows both in the list and in the DM log. The order matters: the two-DM
 * patch is built from the first patch's warehouse folder, and the missing package is restored only
 * after the failure has been recorded.
 */
package kd.bos.mc.example;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * List past upgrades. A data-center upgrade of dm-tables succeeds; one of a two-DM variant fails because its
 * second DM package is missing from the warehouse. The history lists both; a detail opens from the list; once the
 * package is back, the failed upgrade is restarted from the list for its failed DM only.
 */
public final class HistoryJob {

    private HistoryJob() {
    }

    public static void run(String[] args) throws Exception {
        // The upgrade call returns JSON carrying the new upgrade's updateId.
        long succeeded = WatchJob.upgrade("dm-tables").getLongValue("updateId");
        WatchJob.waitEnd(succeeded);
        // The copy starts from the warehouse folder acme/dm-tables, so that folder must already
        // exist at this point.
        File second = twoDmPatch();
        long failed = WatchJob.upgrade("dm-two").getLongValue("updateId");
        WatchJob.waitEnd(failed);
        printDms(failed);
        // The first DM's package is copied under the missing name, so the restart can fetch the
        // second DM.
        FileUtils.copyFile(new File(second.getParentFile(), "acme-erp-dm.zip"), second);

        FormView history = FormView.open("mc_upgrade_history");
        BillList list = history.getControl("billlistap");
        printList(history, list);

        // The list selects rows by primary key, so the update id names the row to select.
        list.selectRows(succeeded);
        history.fireItemClick("billlistap", "op_detail");
        WatchJob.print("detail from the list", last(history));

        // The restart link in the failed row's operation column focuses that row; the selection stays as it was.
        list.setFocusRowPkId(failed);
        history.fireItemClick("billlistap", "op_restart");
        // The newest shown message is the restart's confirm question.
        System.out.println("restart asks: " + history.shown.get(history.shown.size() - 1).text);
        history.fireConfirm("op_restart", MessageBoxResult.Yes);
        FormView restarted = last(history);
        // The restart opens a new child form whose custom parameter updateId holds the restarted
        // upgrade's id.
        long restartId = (Long) restarted.getFormShowParameter().getCustomParam("updateId");
        WatchJob.waitEnd(restartId);
        // The refresh runs after the end, so the printed form shows the final state.
        restarted.fireItemClick("toolbarap", "refresh");
        WatchJob.print("restarted", restarted);
        printDms(restartId);
        // Without the reload, the list would still hold the rows read before the restart.
        list.refreshData();
        printList(history, list);
    }

    /** Builds dm-two in the warehouse: dm-tables with a second DM whose package is missing. */
    private static File twoDmPatch() throws Exception {
        File dir = new File(Host.warehouse, "acme/dm-two");
        FileUtils.copyDirectory(new File(Host.warehouse, "acme/dm-tables"), dir);
        File xml = new File(dir, "kdpkgs.xml");
        // The added entry is this string with its only "1" turned into "2" and the name changed to
        // acme-erp-dm-2.zip. The resource attribute becomes "1,2", so both DMs take part.
        String kdpkg = "<kdpkg id=\"1\" type=\"dm\" name=\"acme-erp-dm.zip\" sourcePath=\"dm\"/>";
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, StandardCharsets.UTF_8)
                .replace("resource=\"1\"", "resource=\"1,2\"")
                .replace(kdpkg, kdpkg + kdpkg.replace("1", "2").replace("dm.zip", "dm-2.zip")), StandardCharsets.UTF_8);
        // This is the second DM's package path, and no file has been written there.
        return new File(dir, "dm/acme-erp-dm-2.zip");
    }

    private static FormView last(FormView view) {
        List<String> children = view.getChildPageIds();
        return FormView.get(children.get(children.size() - 1));
    }

    /**
     * For each row, a package-data event is fired with all four operation links, and the list's
     * handlers may change that item list. The links printed are the items as the handlers left
     * them.
     */
    private static void printList(FormView history, BillList list) {
        System.out.println("history (" + list.getCurrentData().size() + " upgrades):");
        for (DynamicObject row : list.getCurrentData()) {
            List<OperationColItem> items = new ArrayList<>();
            for (String op : new String[]{"op_detail", "op_restart", "op_rollback", "op_validate_record"}) {
                items.add(new OperationColItem(op));
            }
            history.firePackageData(new PackageDataEvent(new ListOperationColumnDesc("operatecolumnap"), row, items));
            System.out.println("  " + row.getString("id") + " result=" + row.getString("result") + " "
                    + row.getString("envname") + " " + row.getString("srcversion") + " -> "
                    + row.getString("desversion") + " " + row.getString("products") + " on "
                    + row.getString("datacenters") + " (" + row.getString("tenants") + ") took "
                    + row.getString("costtime") + ", links " + items);
        }
    }

    private static void printDms(long updateId) {
        System.out.print("DMs of upgrade " + updateId + ":");
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_update_log", "datacenterid,scriptname,state",
                new QFilter[]{new QFilter("excutenumber", "=", updateId)})) {
            // getName drops the folders and keeps only the script's file name.
            System.out.print(" " + row.getString("datacenterid") + "/" + FilenameUtils.getName(row.getString("scriptname"))
                    + "=" + row.getString("state"));
        }
        System.out.println();
    }
}
