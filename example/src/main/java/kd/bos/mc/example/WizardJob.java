package kd.bos.mc.example;

import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * Walks the upgrade wizard from step_patch to step_upgrade on the sample SEP patch, once forgetting the data
 * center, and prints what each page showed; the upgrade it starts is then awaited and printed. With "validate" the
 * option validate_before_upgrade is on and the checks run on step_validate before step_upgrade.
 */
public final class WizardJob {

    private WizardJob() {
    }

    public static void run(String[] args) throws Exception {
        UpgradeJob.print(UpgradeJob.await(updateId(walk(args.length > 0 && "validate".equals(args[0])))));
    }

    /** Walks the wizard (through step_validate's checks when validate) and returns it, the upgrade started. */
    public static FormView walk(boolean validate) throws Exception {
        UpgradeJob.upload("sep-v");
        FormView wizard = open();
        FormView patch = page(wizard, "step_patch");
        System.out.println("v patches listed: " + ((FormDataModel) patch.getModel()).getEntryRows("v_entity"));
        patch.getModel().setValue("upgradetype", "");
        patch.getModel().setValue("upgrademode", "");
        ((Tab) patch.getControl("tab")).selectTab("tab_v_patch");
        ((EntryGrid) patch.getControl("v_entity")).selectRows(0);
        next(wizard);

        IDataModel option = page(wizard, "step_option").getModel();
        option.setValue("id", 1L);
        option.setValue("envid", Host.envId);
        option.setValue("upgrade_appstore", true);
        option.setValue("upgrade_static_resource", true);
        option.setValue("upgrade_datacenter", false);
        option.setValue("upgrade_metadata", false);
        option.setValue("upgrade_clusterrestart", false);
        option.setValue("validate_before_upgrade", validate);
        option.setValue("dm_timeout", 10);
        option.setValue("priority_dm_tag", "");
        option.setValue("cus_options", "");
        option.deleteEntryData("datacenters");
        next(wizard);
        option.setValue("fbasedataid_id", 201L, option.createNewEntryRow("datacenters"));
        next(wizard);
        if (validate) {
            ValidateJob.print(ValidateJob.await(page(wizard, "step_validate")), "task");
            next(wizard);
        }
        next(wizard);
        return wizard;
    }

    /** The upgrade id the progress form the wizard opened shows. */
    public static long updateId(FormView wizard) {
        FormShowParameter progress = (FormShowParameter) wizard.shown.stream()
                .filter(item -> "mc_upgradedetail".equals(item.text)).findFirst().get().detail;
        return ((Number) progress.getCustomParam("updateId")).longValue();
    }

    /** Opens the wizard for the example's environment. */
    public static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mc_update_choice");
        parameter.setCustomParam("envId", Host.envId);
        return FormView.open(parameter, null);
    }

    public static FormView page(FormView wizard, String step) {
        return FormView.get(wizard.getService(IPageCache.class).get(step));
    }

    /** Clicks next and prints the page the wizard is on and what it showed meanwhile. */
    public static void next(FormView wizard) {
        int shown = wizard.shown.size();
        wizard.fireItemClick("toolbarap", "btn_next");
        System.out.println("next -> " + ((Tab) wizard.getControl("tab")).getCurrentTab() + " "
                + wizard.shown.subList(shown, wizard.shown.size()).stream().map(item -> item.kind + ": " + item.text)
                .collect(Collectors.toList()));
    }
}
