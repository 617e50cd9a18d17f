/*
 * Contract for one step of the upgrade wizard. initialize binds the step to a form view and a step
 * key, and the step reports its own tab. Navigation, custom operations and page-parameter hooks
 * default to doing nothing.
 */
package kd.bos.mc.upgrade.flow.service;

import kd.bos.form.IFormView;

public interface IUpgradeFlow {

    /**
     * 实体插件初始化
     */
    void initialize(IFormView view, String step);

    /**
     * 上一步
     */
    default void previous(){}

    /**
     * 下一步
     */
    default void next(){}

    /**
     * 自定义操作
     */
    default void customOp(String key){}

    /**
     * 获取上一步
     */
    default String getPreviousTab(){
        // By default no neighbouring tab is named; a step that links to other tabs overrides these
        // getters.
        return "";
    }

    /**
     * 获取下一步
     */
    default String getNextTab() {
        return "";
    }

    /**
     * 获取当前步骤
     */
    String getCurrentTab();

    /**
     * 清除页面参数
     */
    default void removeParams(){

    }

    /**
     * 添加页面参数
     */
    default void addParams() {

    }

    /**
     * 获取当前formView
     */
    IFormView getView();

}
