package welroren.secsignerext;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The texts of the numbered messages and errors, per language. The texts of a language are read
 * from the class path resource "errorcatalog_&lt;lang&gt;.properties" (UTF-8, key = code, value with
 * MessageFormat arguments {0}, {1}, ...); "errorcatalog.properties" holds the texts used when a
 * language has none. A code without a text reads "Error &lt;code&gt;" followed by its arguments.
 */
public final class ErrorCatalog {

    /** Code of the generic word for an error ("Error") in the catalog. */
    private static final int ERROR_CODE = 70000000;

    private static final Map<String, Properties> texts = new ConcurrentHashMap<>();

    private static volatile String defaultLanguage = "en";

    private ErrorCatalog() {
    }

    public static void setLanguage(String language) {
        if (language != null && !language.isBlank()) {
            defaultLanguage = language.trim().toLowerCase(Locale.ROOT);
        }
    }

    public static boolean containsCode(int code) {
        return lookup(defaultLanguage, code) != null;
    }

    public static String getMessage(int code) {
        return getMessage(defaultLanguage, code);
    }

    public static String getMessage(String language, int code, Object... args) {
        String text = text(language, code, args);
        return text != null ? text : "Error " + code + (args == null || args.length == 0 ? "" : ": " + String.join(", ", toStrings(args)));
    }

    /** The catalog text of the code filled with the arguments, or null when the catalog has none. */
    private static String text(String language, int code, Object... args) {
        String text = lookup(language == null ? defaultLanguage : language, code);
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, Locale.ROOT).format(toStrings(args));
    }

    public static String getText(int code) {
        return getMessage(code);
    }

    public static String message(int code) {
        return getMessage(code);
    }

    public static String getMessageWithArg(int code, String arg) {
        return getMessage(defaultLanguage, code, arg);
    }

    public static String getMessageWithArgs(int code, String[] args) {
        return getMessage(defaultLanguage, code, (Object[]) args);
    }

    public static String formatMessage(int code, String arg) {
        return getMessage(defaultLanguage, code, arg);
    }

    public static String formatMessageArgs(int code, String[] args) {
        return getMessage(defaultLanguage, code, (Object[]) args);
    }

    public static String format(String language, int code) {
        return getMessage(language, code);
    }

    public static String formatPair(String language, int code, String arg1, String arg2) {
        return getMessage(language, code, arg1, arg2);
    }

    public static String formatArgs(String language, int code, String[] args) {
        return getMessage(language, code, (Object[]) args);
    }

    /** The word for an error in the language, the prefix of withCode. */
    public static String getError(String language) {
        String text = lookup(language == null ? defaultLanguage : language, ERROR_CODE);
        return text == null ? "Error" : text;
    }

    /** "&lt;prefix&gt; &lt;code&gt;: &lt;text of the code&gt;", e.g. "Error 70000004: ..."; without a text the arguments follow. */
    public static String withCode(String prefix, int code, Object... args) {
        String text = text(defaultLanguage, code, args);
        return prefix + " " + code + (text != null ? ": " + text
            : args == null || args.length == 0 ? "" : ": " + String.join(", ", toStrings(args)));
    }

    public static String getErrorMessage(int code) {
        return withCode(getError(defaultLanguage), code);
    }

    private static String lookup(String language, int code) {
        String key = String.valueOf(code);
        String lang = language.trim().toLowerCase(Locale.ROOT);
        String text = texts.computeIfAbsent(lang, l -> load("errorcatalog_" + l + ".properties")).getProperty(key);
        return text != null ? text : texts.computeIfAbsent("", l -> load("errorcatalog.properties")).getProperty(key);
    }

    private static Properties load(String resource) {
        Properties p = new Properties();
        try (InputStream in = ErrorCatalog.class.getClassLoader().getResourceAsStream(resource)) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the error catalog " + resource, e);
        }
        return p;
    }

    private static String[] toStrings(Object[] args) {
        return Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
    }
}
