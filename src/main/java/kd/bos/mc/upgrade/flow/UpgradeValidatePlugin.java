/*
 * Runs and shows upgrade pre-check tasks. run hands a task's jobs, grouped by category key, to a
 * background thread, which runs one ValidateActuator per category using a ValidateContext built
 * from the wizard's page cache. STOPPING is shared by every view in the process: the stop button
 * adds the task id, and the background loop removes it before the next category and stops the
 * task. Each toolbar click ends with refresh, which reads status, progress, count and result back
 * from storage.
 */
package kd.bos.mc.upgrade.flow;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.common.entity.PatchType;
import kd.bos.mc.upgrade.entity.validate.ValidateJob;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.validate.service.ValidateActuator;
import kd.bos.mc.validate.service.ValidateContext;
import kd.bos.mc.validate.service.ValidateDispatcher;
import kd.bos.mc.validate.service.ValidatorFactory;
import kd.bos.mc.validate.validator.IValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * The validate record form (mc_validate_record). Opened with a record id it shows that record; as the child of
 * the wizard page step_validate it dispatches a task with every registered check, runs it category by category
 * in the background, and on the toolbar's items refreshes the progress, stops the task (at the next category)
 * or resets its failed checks and runs them again.
 */
public class UpgradeValidatePlugin extends AbstractFormPlugin {

    /**
     * Task ids asked to stop. It is a concurrent set because toolbar clicks and validation threads
     * use it at the same time; being static, it covers every open form in this JVM.
     */
    private static final Set<Long> STOPPING = ConcurrentHashMap.newKeySet();

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // When opened as a bill from a record list, the form only shows that record and dispatches
        // no task.
        if (getView().getFormShowParameter() instanceof BillShowParameter) {
            refresh(Long.parseLong(String.valueOf(((BillShowParameter) getView().getFormShowParameter()).getPkId())));
            return;
        }
        // Otherwise the form is embedded in the wizard and takes envId from the parent view's show
        // parameters.
        long envId = (Long) getView().getParentView().getFormShowParameter().getCustomParam("envId");
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("mc_validate_record");
        task.set("envid", envId);
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entryentity");
        // One row per check of each registered validator, holding the validator's category number
        // and name and the check's type number and name; every row starts in state C.
        for (IValidator validator : ValidatorFactory.getValidators().values()) {
            for (ValidateType type : validator.validateTypes()) {
                DynamicObject row = rows.addNew();
                row.set("categorynumber", validator.category().getNumber());
                row.set("category", validator.category().getName());
                row.set("typenumber", type.getNumber());
                row.set("type", type.getName());
                row.set("state", "C");
            }
        }
        long taskId = ValidateDispatcher.dispatchTask(task);
        getModel().setValue("id", taskId);
        getModel().setValue("envid", envId);
        // A new task runs all of its jobs.
        run(taskId, ValidateDispatcher.queryValidateJobs(taskId));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // id is set by afterCreateNewData or refresh, so the toolbar only works after the form has
        // loaded a task.
        long taskId = (Long) getModel().getValue("id");
        if ("stop".equals(evt.getItemKey())) {
            // Stop only marks the task; the running loop notices it before its next category, so
            // the category in progress finishes first.
            STOPPING.add(taskId);
        } else if ("reset".equals(evt.getItemKey())) {
            // Reset returns the ids of the jobs it reset, and only those jobs run again under the
            // same task id.
            List<Long> jobIds = ValidateDispatcher.resetValidateJobs(taskId);
            run(taskId, ValidateDispatcher.queryValidateJobs(jobIds));
        }
        // Refreshing right after stop or reset shows the state at that moment; background progress
        // appears on later refreshes.
        refresh(taskId);
    }

    private void run(long taskId, Map<String, List<ValidateJob>> jobs) {
        // Options, data centers and patch selection come from the wizard's page cache, so the
        // earlier steps must have filled upgradeOption, dcIds, patchType, path, product and
        // cus_options.
        IPageCache cache = getView().getParentView().getService(IPageCache.class);
        ValidateContext context = new ValidateContext((Long) getModel().getValue("envid"),
                JSON.parseObject(cache.get("upgradeOption")));
        context.initDataCenter(cache.get("dcIds"));
        context.initPatchInfo(JSON.parseObject(cache.get("patchType"), PatchType.class),
                JSON.parseArray(cache.get("path"), String.class), JSON.parseArray(cache.get("product"), String.class));
        context.setCusFileNames(cache.get("cus_options"));
        // ValidateTag holds the running task id in the wizard's cache; the finally block removes
        // it whether the run finishes, stops or throws.
        cache.put("ValidateTag", String.valueOf(taskId));
        getModel().setValue("status", "D");
        // A leftover stop request is cleared so this run does not stop before its first category.
        STOPPING.remove(taskId);
        ThreadPools.executeOnceIncludeRequestContext("validate-" + taskId, () -> {
            try {
                for (Map.Entry<String, List<ValidateJob>> category : jobs.entrySet()) {
                    // remove both tests for a stop request and clears it, so each stop request is
                    // used once.
                    if (STOPPING.remove(taskId)) {
                        ValidateDispatcher.stopValidateTask(taskId);
                        return;
                    }
                    new ValidateActuator(context, category.getKey(), category.getValue()).run();
                }
                // Reached only when every category ran without a stop; an exception skips both
                // finish and stop and leaves the task.
                ValidateDispatcher.finishValidateTask(taskId);
            } finally {
                cache.remove("ValidateTag");
            }
        });
    }

    private void refresh(long taskId) {
        IFormView view = getView();
        Map<String, String> done = ValidateDispatcher.queryCompleteValidateJobs(taskId);
        getModel().setValue("id", taskId);
        // status is read from the stored record rather than the model, so it shows what the
        // background thread wrote.
        getModel().setValue("status", QueryServiceHelper.queryOne("mc_validate_record", "status",
                new QFilter[]{new QFilter("id", "=", taskId)}).getString("status"));
        getModel().setValue("progress", ValidateDispatcher.getTaskProgress(taskId));
        getModel().setValue("count", done.get("count"));
        getModel().setValue("result", done.get("result"));
        view.updateView("result");
    }
}
