/*
 * Maps wizard step keys to IUpgradeFlow implementation class names and builds a step object by
 * reflection on each getService call. An unknown key, a class that cannot be found and a failed
 * instantiation are all rethrown as RuntimeException with a localized message; the found-class and
 * instantiation failures keep the cause.
 */
package kd.bos.mc.upgrade.flow.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;

public class ServiceFactory {

    /**
     * Filled once in the static block and only read by getService afterwards; keys are step keys
     * such as step_patch.
     */
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("step_patch", "kd.bos.mc.upgrade.flow.impl.UpgradePatchStep");
        SERVICES.put("step_option", "kd.bos.mc.upgrade.flow.impl.UpgradeOptionStep");
        SERVICES.put("step_validate", "kd.bos.mc.upgrade.flow.impl.UpgradeValidateStep");
        SERVICES.put("step_upgrade", "kd.bos.mc.upgrade.flow.impl.UpgradeStep");
    }

    public static IUpgradeFlow getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        // A key with no mapping fails at once, with the same message as a missing class, naming
        // the key and the current app.
        if(className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0", "bos-mc-upgrade", new Object[0]), serviceName, appName));
        } else {
            try {
                Class<?> clazz = Class.forName(className);
                // Each call creates a new object through the no-argument constructor, so no step
                // object is reused between calls.
                return (IUpgradeFlow)clazz.newInstance();
            } catch (ClassNotFoundException ex) {
                String appName = Instance.getAppName();
                throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "ServiceFactory_0", "bos-mc-upgrade", new Object[0]), serviceName, appName), ex);
            } catch (InstantiationException e) {
                throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实例化异常", "ServiceFactory_1", "bos-mc-upgrade", new Object[0]), serviceName), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实例化异常", "ServiceFactory_1", "bos-mc-upgrade", new Object[0]), serviceName), e);
            }
        }
    }
}
