/*
 * Maps a class to one service instance and finds services by exact key or by the first assignable
 * instance. When register replaces an instance, every registered @ServiceComponent service whose
 * injected fields hold a value equal to the old one is rewired to the new one.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Store service-level dependencies and support dynamic reference replacement.
 * Replacing a registered instance updates the injected fields of the other registered services.
 *
 */
public class ServiceRegistry {

    private Map<Class<?>, Object> registry = new HashMap<>();

    public <T> void register(@NotNull Class<T> klass, @NotNull T instance) {
        // A null instance fails at once with a NullPointerException naming the class.
        Objects.requireNonNull(instance, () -> "Tried to register dependency instance <null> for class " + klass);
        Object oldValue = this.registry.get(klass);
        // Registering the identical instance again does nothing and triggers no rewiring.
        if (oldValue == instance) {
            return;
        }
        this.registry.put(klass, instance);
        if (oldValue != null) {
            // The new instance is already stored at this point, so its own injected fields are
            // scanned too.
            this.replaceReferences(oldValue, instance);
        }
    }

    public <T> T getService(@NotNull Class<T> klass) {
        return (T) registry.get(klass);
    }

    public <T> T getServiceAssignableTo(@NotNull Class<T> klass) {
        for (final Object service : registry.values()) {
            if (service != null && klass.isAssignableFrom(service.getClass())) {
                return (T) service;
            }
        }
        return null;
    }

    public <T> void replaceReferences(T oldValue, T newValue) {
        for (Object service : registry.values()) {
            try {
                if (service != null && service.getClass().getAnnotation(ServiceComponent.class) != null) {
                    for (Field field : InjectionScanner.getInjectedFields(service.getClass())) {
                        field.setAccessible(true);
                        Object current = field.get(service);
                        if (current != null && current.equals(oldValue)) {
                            field.set(service, newValue);
                        }
                    }
                }
            } catch (IllegalAccessException error) {
                // The error is logged and skipped: the failing service's remaining fields are not
                // updated, but later services still are.
                Logger.logStackTraceWithMessage(error,
                        "Error while updating field in service " + service + " from " + oldValue + " to " + newValue);
            }
        }
    }

}
