package kd.bos.mc.upgrade.flow;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;
import kd.bos.mc.upgrade.flow.service.ServiceFactory;

/**
 * The upgrade wizard (form mc_update_choice, show parameter envId): each page of the tab "tab" hosts a step form;
 * previous, next and any other toolbar item go to the step service of the current page.
 */
public class UpgradeFlowPlugin extends AbstractFormPlugin {

    private static final String[][] STEPS = {{"step_patch", "mc_upgrade_patch"}, {"step_option", "mc_upgrade_option"},
            {"step_validate", "mc_validate_record"}, {"step_upgrade", "mc_upgrade_execute"}};

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        for (String[] step : STEPS) {
            if (!"step_validate".equals(step[0])) {
                show(step);
            }
        }
    }

    /** Opens a step's form in its page; the checks page's form opens each time the wizard reaches it. */
    private void show(String[] step) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(step[1]);
        parameter.setPageId(step[0] + "-" + getView().getPageId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(step[0]);
        parameter.setCustomParam("envId", getView().getFormShowParameter().getCustomParam("envId"));
        getView().showForm(parameter);
        getView().getService(IPageCache.class).put(step[0], parameter.getPageId());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String tab = ((Tab) getControl("tab")).getCurrentTab();
        IUpgradeFlow step = ServiceFactory.getService(tab);
        step.initialize(getView(), getView().getService(IPageCache.class).get(tab));
        if ("btn_previous".equals(evt.getItemKey())) {
            step.previous();
        } else if ("btn_next".equals(evt.getItemKey())) {
            step.next();
            if (!"step_validate".equals(tab) && "step_validate".equals(((Tab) getControl("tab")).getCurrentTab())) {
                show(STEPS[2]);
            }
        } else {
            step.customOp(evt.getItemKey());
        }
    }
}
