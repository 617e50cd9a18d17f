// Stands in for the plugin of the platform's task progress form (sch_taskprogress): its stop button asks the task
// named by the custom parameter sch_taskid to stop.
package kd.bos.schedule.form;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobDispatcher;

public class TaskProgressPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("stop".equals(evt.getItemKey())) {
            JobDispatcher.stop(String.valueOf(getView().getFormShowParameter().getCustomParam("sch_taskid")));
        }
    }
}
