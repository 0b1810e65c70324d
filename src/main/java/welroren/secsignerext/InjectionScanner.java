/*
 * Collects the fields a class declares itself that carry @Injected; inherited fields are left out,
 * since getDeclaredFields skips superclasses.
 */
package welroren.secsignerext;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class InjectionScanner {

    public static <T> List<java.lang.reflect.Field> getInjectedFields(Class<T> clazz) {
        return Arrays.stream(clazz.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Injected.class))
                .collect(Collectors.toList());
    }
}
