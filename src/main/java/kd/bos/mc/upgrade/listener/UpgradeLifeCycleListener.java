package kd.bos.mc.upgrade.listener;

/**
 * 升级生命周期监听器
 *
 */
public interface UpgradeLifeCycleListener {

    /**
     * 开始
     */
    default void start(){
    }

    /**
     * 结束
     *
     * @param resultData 升级结果数据
     */
    default void end(UpgradeResultData resultData){
    }

}
