package welroren.secsignerext;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

/**
 * File name helpers. A path may use '/' or '\' as separator; the extension is the part after the
 * last '.' of the file name (not of a directory name).
 */
public final class FileNameUtils {

    /** Extensions of server-side scripts and executables, which the web server never hands out. */
    private static final Set<String> SCRIPT_EXTENSIONS = Set.of("jsp", "jspx", "php", "asp", "aspx", "cgi", "pl", "py", "sh", "bat", "cmd", "exe");

    private FileNameUtils() {
    }

    /** The last segment of the path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(i + 1);
    }

    /** The last segment of the path, or the default when the path has none. */
    public static String getFileName(String path, String defaultName) {
        String name = getFileName(path);
        return StringUtil.isEmpty(name) ? defaultName : name;
    }

    public static String getName(String path) {
        return getFileName(path);
    }

    private static int extensionDot(String path) {
        int dot = path.lastIndexOf('.');
        return dot > Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) ? dot : -1;
    }

    /** The extension with its dot, e.g. ".pdf"; "" if there is none. */
    public static String getExtension(String path) {
        return getExtension(path, true);
    }

    /** The extension with or without its dot; "" if there is none. */
    public static String getExtension(String path, boolean withDot) {
        if (path == null) {
            return "";
        }
        int dot = extensionDot(path);
        return dot < 0 ? "" : path.substring(withDot ? dot : dot + 1);
    }

    /** The extension without dot, or the default if there is none. */
    public static String getExtension(String path, String defaultExtension) {
        String ext = getExtension(path, false);
        return ext.isEmpty() ? defaultExtension : ext;
    }

    public static String extension(String path) {
        return getExtension(path, false);
    }

    /** The path without the extension of its file name. */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = extensionDot(path);
        return dot < 0 ? path : path.substring(0, dot);
    }

    public static String stripExtension(String path) {
        return removeExtension(path);
    }

    /** The file name without directories and extension. */
    public static String getBaseName(String path) {
        return removeExtension(getFileName(path));
    }

    public static String baseName(String path) {
        return getBaseName(path);
    }

    /** Whether the name ends with one of the extensions (given with dot), ignoring case. */
    public static boolean hasAnyExtension(String path, String... extensions) {
        if (path != null) {
            String lower = path.toLowerCase(Locale.ROOT);
            for (String ext : extensions) {
                if (lower.endsWith(ext.toLowerCase(Locale.ROOT))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isPdfFileName(String path) {
        return hasAnyExtension(path, ".pdf");
    }

    public static boolean isScript(String path) {
        return SCRIPT_EXTENSIONS.contains(getExtension(path, false).toLowerCase(Locale.ROOT));
    }

    /** A blank name gives nothing to check against the allowed file types. */
    public static boolean isExemptFileName(String name) {
        return name == null || name.isBlank();
    }

    /** The file name with the characters that file systems or headers reject (\ / : * ? " < > | and controls) as '_'. */
    public static String sanitize(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (char c : name.trim().toCharArray()) {
            sb.append(c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }

    /** The sanitized file name in Unicode composed form, lower case with lowerCase; null when blank. */
    public static String normalizeName(String path, boolean lowerCase) {
        String name = StringUtil.trimToNull(getFileName(path));
        if (name == null) {
            return null;
        }
        name = sanitize(Normalizer.normalize(name, Normalizer.Form.NFC));
        return lowerCase ? name.toLowerCase(Locale.ROOT) : name;
    }
}
