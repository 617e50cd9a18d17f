/*
 * Base step of a tab-based upgrade wizard, bound to a parent form view that holds a Tab control
 * keyed "tab", to a child page view and to the parent's page cache. next and previous first ask
 * the canNext/canPrevious guards, then add or remove parameters and activate the tab named by
 * getNextTab or getPreviousTab. Custom parameters go into the parent's page cache, so every step
 * bound to the same parent shares one cache.
 */
package kd.bos.mc.upgrade.flow.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.upgrade.flow.service.IUpgradeFlow;

import org.slf4j.Logger;

/**
 * 升级步骤抽象类
 */

public class AbstractStep implements IUpgradeFlow {
    private static final Logger LOG = LoggerBuilder.getLogger(AbstractStep.class);

    private IFormView parentView;
    private IFormView view;
    private IPageCache cache;

    /**
     * Leaves parentView, view and cache null. initialize or the setters must run before the tab or
     * cache methods, which otherwise fail with NullPointerException.
     */
    public AbstractStep() {
    }

    public AbstractStep(IFormView parentView, String pageId) {
        this.initialize(parentView, pageId);
    }

    /**
     * 初始化环节涉及的画面视图
     */
    @Override
    public final void initialize(IFormView parentView, String pageId) {
        //初始化
        this.parentView = parentView;
        // The cache is taken from the parent before the child page is looked up, so it is already
        // assigned even if the lookup fails.
        cache = getParentView().getService(IPageCache.class);
        // Any Throwable from loading the child page is logged with the current tab and page id,
        // then replaced by a KDException with code "101" and a localized page-load-failure
        // message. Only the log keeps the original throwable.
        try {
            this.view = parentView.getView(pageId);
        } catch (Throwable ex) {
            LOG.error("{} getView({}) error", getCurrentTab(), pageId, ex);
            ErrorCode errorCode = new ErrorCode(String.valueOf(101), ResManager.loadKDString("页面加载失败", "AbstractStep_0", "bos-mc-upgrade"));
            throw new KDException(errorCode);
        }
    }

    /**
     * 上一步转换条件
     */
    @Override
    public void previous() {
        boolean canPrevious = canPrevious();
        if (canPrevious) {
            // Parameters are removed before the tab switch, so the previous tab is activated with
            // this step's parameters already cleared.
            removeParams();
            String previousTab = this.getPreviousTab();
            this.activeTab(previousTab);
        }
    }

    /**
     * 下一步转换条件
     */
    @Override
    public void next() {
        boolean canNext = canNext();
        if (canNext) {
            // Parameters are added before switching, so the next tab is activated with them
            // already in place.
            addParams();
            String nextTab = this.getNextTab();
            this.activeTab(nextTab);
        }
    }

    /**
     * Runs the operation on the child view first and only then sends the child view's form actions
     * through the parent, so the sent actions include the operation's effects.
     */
    @Override
    public void customOp(String opKey) {
        this.getView().invokeOperation(opKey);
        this.getParentView().sendFormAction(this.getView());
    }

    /**
     * 当前页签Key
     */
    @Override
    public String getCurrentTab() {
        // Casts the parent's "tab" control to Tab, so a control of another type under that key
        // throws ClassCastException.
        Tab tab = (Tab) this.parentView.getControl("tab");
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addCustomParam(String key, String value) {
        this.getPageCache().put(key, value);
    }

    public void removeCustomParam(String key) {
        this.getPageCache().remove(key);
    }

    public IFormView getParentView() {
        return this.parentView;
    }

    @Override
    public IFormView getView() {
        return this.view;
    }

    public IPageCache getPageCache() {
        return cache;
    }

    //可由子类重载=====start=================================
    public boolean canPrevious() {
        // The default guards always allow moving. An override returning false makes previous or
        // next do nothing at all, with no parameter change and no tab switch.
        return Boolean.TRUE;
    }

    public boolean canNext() {
        return Boolean.TRUE;
    }

    /**
     * Overridable hook. It activates the given key on the parent's "tab" control, the same control
     * that getCurrentTab reads.
     */
    public void activeTab(String activeTab) {
        Tab tab = (Tab) this.parentView.getControl("tab");
        tab.activeTab(activeTab);
    }
    //============================end===============
}
