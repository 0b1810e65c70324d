package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the text layout and the search index.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static boolean isNullOrEmpty(String value) {
        return StringUtil.isNullOrEmpty(value);
    }

    /** True when the value has a character that is not whitespace. */
    public static boolean hasText(String value) {
        return StringUtil.hasText(value);
    }

    /** The parts that have text, joined with a space. */
    public static String joinNonEmpty(String first, String[] rest) {
        StringBuilder sb = new StringBuilder();
        List<String> parts = new ArrayList<>();
        parts.add(first);
        if (rest != null) {
            parts.addAll(java.util.Arrays.asList(rest));
        }
        for (String part : parts) {
            if (hasText(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /**
     * Splits a text into segments of at most maxBytes UTF-8 bytes, cutting after the last separator
     * that fits, or at the byte limit when there is none. Segments are trimmed; empty ones dropped.
     */
    public static List<String> splitByMaxBytes(String text, Integer maxBytes, char separator) {
        List<String> segments = new ArrayList<>();
        if (text == null || maxBytes == null || maxBytes <= 0) {
            return segments;
        }
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int bytes = 0;
            int lastSeparator = -1;
            while (end < text.length()) {
                int cp = text.codePointAt(end);
                int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
                if (bytes + size > maxBytes) {
                    break;
                }
                bytes += size;
                if (cp == separator) {
                    lastSeparator = end;
                }
                end += Character.charCount(cp);
            }
            if (end < text.length() && lastSeparator > start) {
                end = lastSeparator + 1;
            } else if (end == start) {
                end = start + Character.charCount(text.codePointAt(start));
            }
            String segment = text.substring(start, end).trim();
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
            start = end;
        }
        return segments;
    }
}
