/*
 * Connects the history list to a custom data provider and hands operation-column rendering, link
 * clicks and confirmation answers to UpgradeLogUtil, passing the list control key each time.
 */
package kd.bos.mc.upgrade;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mc.utils.UpgradeLogUtil;

/**
 * Upgrade history list (form mc_upgrade_history): its rows come from UpgradeHistoryCustomListDataProvider, and
 * the links of its operation column (detail, restart of failed DMs, validation record) go to UpgradeLogUtil.
 */
public class UpgradeHistoryListPlugin extends AbstractFormPlugin {

    private static final String LIST = "billlistap";

    private static final String OPERATIONS = "operatecolumnap";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(LIST);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The provider is set before refreshData on each new-data event, so the first load already
        // goes through it; it gets a fixed key and this page's cache.
        BillList list = getControl(LIST);
        list.setDataProvider(new UpgradeHistoryCustomListDataProvider("upgradeHistoryCount",
                getView().getService(IPageCache.class)));
        list.refreshData();
    }

    @Override
    public void packageData(PackageDataEvent e) {
        UpgradeLogUtil.customPackageData(e, OPERATIONS);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        UpgradeLogUtil.operate(getView(), LIST, evt.getItemKey());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Only a Yes answer runs the callback; any other answer drops the pending action.
        if (event.getResult() == MessageBoxResult.Yes) {
            UpgradeLogUtil.callback(getView(), LIST, event.getCallBackId());
        }
    }
}
