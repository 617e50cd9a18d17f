/*
 * Holds per-thread state for one upgrade run in an InheritableThreadLocal: update id, environment,
 * patch info and status. Threads created from the owning thread receive a reference to the same
 * instance, so changes made in either thread are visible to both. get creates an empty context on
 * first use and therefore never returns null. A static listener clears the slot when the platform
 * reports a thread's end, and remove clears it explicitly.
 */
package kd.bos.mc.upgrade;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.mc.mode.Environment;
import kd.bos.mc.upgrade.pojo.UpgradeStatus;
import kd.bos.thread.ThreadLifeCycleListener;
import kd.bos.thread.ThreadLifeCycleManager;

/**
 * @Description 单次升级上下文
 */
public class MainUpgradeContext implements Serializable {

    private static final long serialVersionUID = 7910287474229090053L;

    /**
     * A child thread copies the parent's reference when the child is created. A pooled thread
     * keeps whatever value it inherited at creation.
     */
    private static final InheritableThreadLocal<MainUpgradeContext> TL_MAIN_UPGRADE_CONTEXT = new InheritableThreadLocal<>();

    private long updateId;

    private Environment environment;

    private PatchInfo patchInfo;

    /**
     * Stays null until setUpgradeStatus is called, including on a context that get has just
     * created.
     */
    private UpgradeStatus upgradeStatus;

    /**
     * 在线程结束时，清理当前线程的上下文
     */
    static {
        // Registered once, when the class is loaded; each later thread end on a managed thread
        // clears that thread's slot.
        ThreadLifeCycleManager.addListener(new ThreadLifeCycleListener() {
            @Override
            public void start() {

            }

            @Override
            public void end() {
                TL_MAIN_UPGRADE_CONTEXT.remove();
            }
        });
    }

    public static MainUpgradeContext get() {
        MainUpgradeContext mainUpgradeContext = TL_MAIN_UPGRADE_CONTEXT.get();
        if (Objects.isNull(mainUpgradeContext)) {
            mainUpgradeContext = new MainUpgradeContext();
            TL_MAIN_UPGRADE_CONTEXT.set(mainUpgradeContext);
        }
        return mainUpgradeContext;
    }

    public static void remove() {
        TL_MAIN_UPGRADE_CONTEXT.remove();
    }

    public long updateId() {
        return updateId;
    }

    public void setUpdateId(long updateId) {
        this.updateId = updateId;
    }

    public Environment environment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public PatchInfo patchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public UpgradeStatus upgradeStatus() {
        return upgradeStatus;
    }

    public void setUpgradeStatus(UpgradeStatus upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    private MainUpgradeContext() {

    }

}
