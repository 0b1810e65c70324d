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
        Object nullKey = new Object();
        return t -> seen.add(Objects.requireNonNullElse(key.apply(t), nullKey));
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
        // Flags are stored as numbers, as the database keeps booleans: true 1, false 0.
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return Boolean.parseBoolean(s) ? 1L : 0L;
        }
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

    /** The value converted to the type: numbers, texts and Booleans into each other, numbers and texts into dates as MapUtils.getDate reads them; other values as they are. */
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
        if (type == java.util.Date.class) {
            return MapUtils.getDate(java.util.Collections.singletonMap("date", value), "date");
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

    // ------------------------------------------------------------------ SOAP

    /** The property types a SOAP message carries: as text, byte arrays as Base64. */
    private static final Set<Class<?>> SOAP_TYPES = Set.of(String.class, int.class, Integer.class, long.class, Long.class,
            boolean.class, Boolean.class, byte[].class);

    /**
     * The request as HTTP POST of a SOAP 1.2 message to the URL, as SoapRequestParser reads it: the element of the
     * request is named by its class, each property with a getter and a setter of a simple type becomes a child
     * element (byte arrays in Base64).
     *
     * @param request the request.
     * @param soapUrl the URL of the SOAP endpoint, e.g. https://host:port/SOAP.
     * @return the bytes of the HTTP request.
     */
    public static byte[] toSoapRequest(welroren.secpki.api.SecPKIRequest request, String soapUrl) throws IOException {
        final String name = request.getClass().getSimpleName();
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><")
                .append(name).append(" xmlns=\"urn:SecPKI\">");
        for (Method getter : request.getClass().getMethods()) {
            final String getterName = getter.getName();
            final int prefix = getterName.startsWith("get") ? 3 : getterName.startsWith("is") ? 2 : 0;
            if (0 == prefix || getterName.length() == prefix || 0 != getter.getParameterCount()
                    || !SOAP_TYPES.contains(getter.getReturnType())) {
                continue;
            }
            try {
                request.getClass().getMethod("set" + getterName.substring(prefix), getter.getReturnType());
            } catch (NoSuchMethodException e) {
                continue; // not settable, so not part of the message
            }
            final Object value;
            try {
                value = getter.invoke(request);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IOException("Cannot read " + getterName + " of " + name, e);
            }
            if (null != value) {
                final String property = Character.toLowerCase(getterName.charAt(prefix)) + getterName.substring(prefix + 1);
                final String text = value instanceof byte[] ? java.util.Base64.getEncoder().encodeToString((byte[]) value)
                        : StringUtil.escapeXml(value.toString());
                sb.append('<').append(property).append('>').append(text).append("</").append(property).append('>');
            }
        }
        sb.append("</").append(name).append("></soap:Body></soap:Envelope>");
        final byte[] body = sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final java.net.URL url = new java.net.URL(soapUrl);
        final String head = "POST " + url.getFile() + " HTTP/1.1\r\n"
                + "Host: " + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort()) + "\r\n"
                + "Content-Type: application/soap+xml; charset=utf-8\r\n"
                + "SOAPAction: \"" + request.getRequestName() + "\"\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        final ByteArrayOutputStream out = new ByteArrayOutputStream(head.length() + body.length);
        out.write(head.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        out.write(body);
        return out.toByteArray();
    }

    /**
     * Creates an object of the class from an XML element whose child elements hold its properties: text for
     * strings, numbers and booleans, Base64 for byte arrays. Child elements without a setter are skipped.
     *
     * @param type the class of the object; it needs a constructor without arguments or, as the SecPKI responses,
     *          one of status code and message (which the properties then set).
     * @param element the element.
     * @return the object.
     * @throws ReflectiveOperationException if the object cannot be created or a property cannot be set.
     * @throws java.text.ParseException if the text of a property does not fit its type.
     */
    public static java.io.Serializable fromXml(Class<?> type, XmlElement element)
            throws ReflectiveOperationException, java.text.ParseException {
        Object object;
        try {
            object = type.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            object = type.getDeclaredConstructor(int.class, String.class).newInstance(0, null);
        }
        for (XmlElement child : element.getChildren()) {
            final String property = child.getLocalName();
            final String setterName = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
            for (Method setter : type.getMethods()) {
                if (1 == setter.getParameterCount() && setter.getName().equals(setterName)
                        && SOAP_TYPES.contains(setter.getParameterTypes()[0])) {
                    setter.invoke(object, soapValue(setter.getParameterTypes()[0], child.getText().trim()));
                    break;
                }
            }
        }
        return (java.io.Serializable) object;
    }

    /** The value of a SOAP property of the type. */
    private static Object soapValue(Class<?> type, String text) throws java.text.ParseException {
        try {
            if (type == String.class) {
                return text;
            } else if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            } else if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text);
            }
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new java.text.ParseException("The value '" + text + "' is no " + type.getSimpleName() + ".", 0);
        }
    }
}
