package welroren.secsignerext;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MIME types of files by their name extension, and the XML flavour a client accepts.
 */
public class MimeUtil {

    /** The type of names without a known extension. */
    public static final String DEFAULT_TYPE = "binary/octet-stream";

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html"), Map.entry("htm", "text/html"), Map.entry("css", "text/css"),
            Map.entry("js", "text/javascript"), Map.entry("mjs", "text/javascript"), Map.entry("map", "application/json"),
            Map.entry("json", "application/json"), Map.entry("txt", "text/plain"), Map.entry("csv", "text/csv"),
            Map.entry("xml", "application/xml"), Map.entry("xsd", "application/xml"), Map.entry("wsdl", "application/xml"),
            Map.entry("pdf", "application/pdf"), Map.entry("zip", "application/zip"), Map.entry("gz", "application/gzip"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("bmp", "image/bmp"), Map.entry("tif", "image/tiff"),
            Map.entry("tiff", "image/tiff"), Map.entry("svg", "image/svg+xml"), Map.entry("ico", "image/x-icon"),
            Map.entry("webp", "image/webp"), Map.entry("woff", "font/woff"), Map.entry("woff2", "font/woff2"),
            Map.entry("ttf", "font/ttf"), Map.entry("otf", "font/otf"), Map.entry("eot", "application/vnd.ms-fontobject"),
            Map.entry("p7s", "application/pkcs7-signature"), Map.entry("p7m", "application/pkcs7-mime"),
            Map.entry("cer", "application/pkix-cert"), Map.entry("crl", "application/pkix-crl"),
            Map.entry("eml", "message/rfc822"), Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xls", "application/vnd.ms-excel"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));

    /** Images a preview can be rendered from. */
    private static final Set<String> PREVIEWABLE = Set.of("png", "jpg", "jpeg", "gif", "bmp", "tif", "tiff");

    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int query = name.indexOf('?');
        String path = query < 0 ? name : name.substring(0, query);
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The type of the file name or path by its extension, or {@link #DEFAULT_TYPE}.
     */
    public static String getMimeType(String fileName) {
        return TYPES.getOrDefault(extension(fileName), DEFAULT_TYPE);
    }

    /**
     * Whether the path names a file of a known type, which can be sent with the type of its name.
     */
    public static boolean isSafePath(String path) {
        return TYPES.containsKey(extension(path));
    }

    /**
     * Whether the file is an image that previews can be rendered from.
     */
    public static boolean isPreviewable(String fileName) {
        return PREVIEWABLE.contains(extension(fileName));
    }

    /**
     * The XML type for a response: text/xml when the Accept header asks for it and not for
     * application/xml, else application/xml.
     */
    public static String fromAccept(String accept) {
        String value = accept == null ? "" : accept.toLowerCase(Locale.ROOT);
        return value.contains("text/xml") && !value.contains("application/xml") ? "text/xml" : "application/xml";
    }
}
