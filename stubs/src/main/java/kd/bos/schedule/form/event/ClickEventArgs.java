// Stands in for the platform class kd.bos.schedule.form.event.ClickEventArgs: a click on a task's notice.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ClickEventArgs extends EventObject {
    private boolean clearTask;

    public ClickEventArgs(Object source) {
        super(source);
    }

    public boolean isClearTask() {
        return clearTask;
    }

    /**
     * Asks that the task's record be dropped after the click.
     */
    public void setClearTask(boolean clearTask) {
        this.clearTask = clearTask;
    }
}
