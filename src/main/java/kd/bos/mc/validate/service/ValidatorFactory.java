/*
 * Keeps one IValidator instance per category number in a static LinkedHashMap, which is filled
 * once when the class is initialized. The built-in class names are loaded first, then the
 * IValidator extension classes found by ExtensionFactory. Registration uses putIfAbsent, so the
 * first validator loaded for a category is kept, and an extension cannot replace a built-in of the
 * same category. A failure among built-ins stops class initialization with a RuntimeException,
 * while a failure among extensions is only logged.
 */
package kd.bos.mc.validate.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.validate.validator.IValidator;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;

/**
 * 校验器工厂类，管理所有校验器的注册与获取
 *
 */
public class ValidatorFactory {

    private static final Logger LOG = LoggerBuilder.getLogger(ValidatorFactory.class);

    private static final Map<String, IValidator> VALIDATORS = new LinkedHashMap<>(0);

    private static final String[] DEFAULT_VALIDATOR_CLASS_NAMES = {
            "kd.bos.mc.validate.validator.impl.EnvironmentValidator",
            "kd.bos.mc.validate.validator.impl.ConfigValidator",
            "kd.bos.mc.validate.validator.impl.PatchValidator",
            "kd.bos.mc.validate.validator.impl.MachineValidator",
            "kd.bos.mc.validate.validator.impl.ComponentValidator",
            "kd.bos.mc.validate.validator.impl.DatabaseValidator",
            "kd.bos.mc.validate.validator.impl.VersionMutexValidator",
            "kd.bos.mc.validate.validator.impl.RecordValidator"
    };

    static {
        LOG.info("begin validator factory init");

        try {
            loadDefault();
            loadCustom();

        } catch (Exception ex) {
            // Wraps any loading failure, including the full stack trace, so the class fails to
            // initialize and every later use of the factory fails as well.
            throw new RuntimeException(
                    String.format(
                            ResManager.loadKDString(
                                    "加载升级校验类失败，原因：%s",
                                    "ValidatorFactory_0",
                                    "bos-mc-upgrade",
                                    new Object[0]),
                            ExceptionUtils.getFullStackTrace(ex)), ex);
        }

        LOG.info("all loaded: {}", VALIDATORS);
    }

    /**
     * 加载默认校验类
     * @throws ClassNotFoundException 找不到类异常
     */
    private static void loadDefault() throws ClassNotFoundException {
        for (String className : DEFAULT_VALIDATOR_CLASS_NAMES) {
            load(Class.forName(className));
        }
    }

    /**
     * 加载自定义校验类
     */
    private static void loadCustom() {
        try {
            ExtensionFactory<IValidator> factory =
                    ExtensionFactory.getExtensionFacotry(IValidator.class);
            Map<String, Class<?>> classes = factory.getExtensionClasses();

            // If one extension class fails, load throws and the forEach ends there, so later
            // extension classes are not registered.
            classes.forEach((k, x) -> load(x));
        } catch (Throwable th) {
            LOG.error(
                    "load Custom implementation error, the reason is {}",
                    ExceptionUtils.getFullStackTrace(th));
        }
    }

    private static void load(Class<?> clazz) {
        try {
            // Every validator class needs a no-argument constructor that newInstance can call. The
            // key is the number of the category the instance reports.
            IValidator validator = (IValidator) clazz.newInstance();
            String category = validator.category().getNumber();
            VALIDATORS.putIfAbsent(category, validator);
        } catch (Exception ex) {
            LOG.error("load validator failed", ex);
            throw new RuntimeException(ex);
        }
    }

    public static IValidator getValidator(String category) {
        IValidator validator = VALIDATORS.get(category);
        if (validator == null) {
            throw new RuntimeException("not support validator: " + category);
        }

        return validator;
    }

    /**
     * Returns the registry map itself, not a copy, so changes made by callers change the registry.
     */
    public static Map<String, IValidator> getValidators() {
        return VALIDATORS;
    }
}
