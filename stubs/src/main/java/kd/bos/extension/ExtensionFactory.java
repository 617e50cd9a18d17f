package kd.bos.extension;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

/**
 * Stands in for the platform's extension registry: the extensions of an interface are the
 * classes listed for it in META-INF/services (java.util.ServiceLoader), keyed by class name.
 */
public class ExtensionFactory<T> {

    private final Class<T> type;

    private ExtensionFactory(Class<T> type) {
        this.type = type;
    }

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>(type);
    }

    public Map<String, Class<?>> getExtensionClasses() {
        Map<String, Class<?>> classes = new LinkedHashMap<>();
        ServiceLoader.load(type).stream().forEach(p -> classes.put(p.type().getName(), p.type()));
        return classes;
    }
}
