package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Null-safe helpers for single values: comparison, defaults, Boolean tests, conversion between
 * number, text and Boolean forms, bean properties and Java serialization.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    // ------------------------------------------------------------------ equality

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsNullSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Whether both texts mean the same Boolean value ("true" ignoring case is true, anything else false). */
    public static boolean equalsAsBoolean(String a, String b) {
        return toBoolean(a) == toBoolean(b);
    }

    // ------------------------------------------------------------------ null and defaults

    public static boolean isNull(Object o) {
        return o == null;
    }

    public static boolean isPresent(Object o) {
        return o != null;
    }

    public static boolean isNullOrZero(Long value, long zero) {
        return value == null || value == zero;
    }

    public static <T> T defaultIfNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static <T> T defaultIfNull(T value, Supplier<? extends T> defaultValue) {
        return value != null ? value : defaultValue.get();
    }

    public static <T> T defaultIfNullGet(T value, Supplier<? extends T> defaultValue) {
        return defaultIfNull(value, defaultValue);
    }

    public static <T> T defaultIfNullSupplied(T value, Supplier<? extends T> defaultValue) {
        return defaultIfNull(value, defaultValue);
    }

    public static <T> T orElseGet(T value, Supplier<? extends T> defaultValue) {
        return defaultIfNull(value, defaultValue);
    }

    public static <T> T orDefault(T value, T defaultValue) {
        return defaultIfNull(value, defaultValue);
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return defaultIfNull(value, defaultValue);
    }

    public static int intValue(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    /** The value, or the exception made by the supplier when the value is null. */
    public static <T, X extends Exception> T requireNotNull(T value, Supplier<X> exception) throws X {
        if (value == null) {
            throw exception.get();
        }
        return value;
    }

    /** A test that is false for null and for a value whose test runs into a null on its way. */
    public static <T> Predicate<T> nullSafe(Predicate<T> test) {
        return t -> {
            try {
                return t != null && test.test(t);
            } catch (NullPointerException e) {
                return false;
            }
        };
    }

    /** A stream filter that lets through the first element of each key only. */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> key) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(Objects.requireNonNullElse(key.apply(t), seen));
    }

    // ------------------------------------------------------------------ Boolean

    public static boolean isTrue(Boolean b) {
        return Boolean.TRUE.equals(b);
    }

    public static boolean isFalse(Boolean b) {
        return Boolean.FALSE.equals(b);
    }

    public static boolean isNotTrue(Boolean b) {
        return !isTrue(b);
    }

    public static Boolean or(Boolean a, Boolean b) {
        if (a == null && b == null) {
            return null;
        }
        return isTrue(a) || isTrue(b);
    }

    public static boolean toBoolean(Boolean b) {
        return isTrue(b);
    }

    public static boolean toBoolean(String s) {
        return s != null && "true".equalsIgnoreCase(s.trim());
    }

    // ------------------------------------------------------------------ numbers

    public static Long increment(Long value) {
        return value == null ? 1L : value + 1;
    }

    /** The number plus n, as Integer or Long like the number; n for null. */
    public static Number plus(Object number, int n) {
        if (number == null) {
            return n;
        }
        if (number instanceof Integer) {
            return (Integer) number + n;
        }
        return toLong(number) + n;
    }

    /** The text trimmed, or null when it is null or blank. */
    public static String asValue(String s) {
        return StringUtil.trimToNull(s);
    }

    public static Long toLong(Object value) {
        if (value == null || value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public static Integer toInteger(Object value) {
        Long l = toLong(value);
        return l == null ? null : Math.toIntExact(l);
    }

    /** The value as int, or the default when it is null or no integer. */
    public static int toIntOr(Object value, int defaultValue) {
        try {
            Integer i = toInteger(value);
            return i == null ? defaultValue : i;
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static Integer convertIndexValue(Object value) {
        return toInteger(value);
    }

    public static Long convertDefaultValue(Object value) {
        return value instanceof Boolean ? Long.valueOf((Boolean) value ? 1 : 0) : toLong(value);
    }

    /** The value converted to the type: numbers, texts and Booleans into each other; other values as they are. */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Long.class || type == long.class) {
            return toLong(value);
        }
        if (type == Integer.class || type == int.class) {
            return toInteger(value);
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
        }
        if (type == Boolean.class || type == boolean.class) {
            return value instanceof Number ? ((Number) value).longValue() != 0 : toBoolean(value.toString());
        }
        return type.cast(value);
    }

    // ------------------------------------------------------------------ types and beans

    public static boolean isInstanceOf(Object o, Class<?> type) {
        return type.isInstance(o);
    }

    public static boolean isAnnotationPresent(Object o, Class<? extends Annotation> annotation) {
        return o != null && o.getClass().isAnnotationPresent(annotation);
    }

    public static boolean hasAnnotation(Object o, Class<? extends Annotation> annotation) {
        return isAnnotationPresent(o, annotation);
    }

    /** The bean property read through its public getter (getX or isX), converted to the type. */
    public static Object readProperty(Object bean, String property, Class<?> type) {
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method getter = bean.getClass().getMethod(prefix + cap);
                return convert(getter.invoke(bean), type);
            } catch (NoSuchMethodException e) {
                // try the next prefix
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot read the property " + property + " of " + bean.getClass().getName(), e);
            }
        }
        throw new IllegalArgumentException("No property " + property + " in " + bean.getClass().getName());
    }

    /** The public getter properties of the bean (getX and isX as "x"), without null values if skipNulls. */
    public static Map<String, Object> toMap(Object bean, boolean skipNulls) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (bean == null) {
            return result;
        }
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                Object v = m.invoke(bean);
                if (v != null || !skipNulls) {
                    result.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), v);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalStateException("Cannot read " + name + " of " + bean.getClass().getName(), e);
            }
        }
        return result;
    }

    /** The bean as map of its properties, for JSON; see toMap. */
    public static Map<String, Object> serialize(Object bean, boolean skipNulls) {
        return toMap(bean, skipNulls);
    }

    // ------------------------------------------------------------------ Java serialization

    public static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(InputStream in) throws IOException, ClassNotFoundException {
        try (ObjectInputStream objIn = new ObjectInputStream(in)) {
            return objIn.readObject();
        }
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        return deserialize(new ByteArrayInputStream(data));
    }

    public static Object deserializeContent(byte[] data) throws IOException, ClassNotFoundException {
        return deserialize(data);
    }
}
