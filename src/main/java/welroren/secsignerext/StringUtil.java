/*
 * Static string helpers in one class that cannot be instantiated and keeps no state between calls.
 * They cover null-tolerant tests and conversions, splitting into trimmed parts, XML, JSON and URL
 * escaping, UTF-7 decoding, sniffing of byte content and placeholder substitution in
 * StringBuilders. Many public methods are aliases that forward to one implementation, so a change
 * in behaviour belongs in the target. All template methods end in replaceDelimitedPatterns, the
 * char splitters in splitAny and the replace variants in replace. The sniffing methods look only
 * at a bounded head of the data, which headText decodes or indexOf scans.
 */
package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * String helpers: null-safe tests and conversions, splitting, escaping, URL coding, content sniffing
 * and the placeholder replacement the HTML and mail templates use (keys such as "%name%" are
 * replaced by their values).
 */
public final class StringUtil {

    /**
     * A shared zero-length result for null input and for toArray calls. A zero-length array has no
     * elements, so a caller cannot alter it for others.
     */
    public static final String[] emptyStrings = new String[0];

    /** Turns an imported Base64 text back into the bytes of a binary attribute; null stays null. */
    public static final Function<String, Object> filterFunction = s -> s == null ? null : Base64.getMimeDecoder().decode(s);

    private StringUtil() {
    }

    // ------------------------------------------------------------------ tests

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isNotEmpty(byte[] data) {
        return data != null && data.length > 0;
    }

    /**
     * Whitespace-only text is blank but not empty: "  " is blank, yet isEmpty returns false for
     * it.
     */
    public static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    public static boolean hasText(String s) {
        return s != null && !s.isBlank();
    }

    /**
     * A null array and a call without arguments both count as all blank.
     */
    public static boolean allBlank(String... values) {
        if (values != null) {
            for (String v : values) {
                if (hasText(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static int lengthOf(String s) {
        return s == null ? 0 : s.length();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Whether both are null or their texts are equal ignoring case. */
    public static boolean equalsIgnoreCaseNullable(Object a, Object b) {
        // Compares the toString texts, so an Integer 5 and the string "5" are equal. Null matches
        // only null.
        return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
    }

    public static boolean containsIgnoreCase(String s, String part) {
        // Locale.ROOT keeps the case mapping independent of the default locale. Under Turkish
        // rules, for example, 'I' would map to a dotless i.
        return s != null && part != null && s.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * A null array finds nothing. In either mode a null entry matches a null s.
     */
    public static boolean containsString(String[] values, String s, boolean caseSensitive) {
        if (values != null) {
            for (String v : values) {
                if (caseSensitive ? Objects.equals(v, s) : equalsIgnoreCaseNullable(v, s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null entries in prefixes are skipped.
     */
    public static boolean startsWithAny(String s, String... prefixes) {
        if (s != null && prefixes != null) {
            for (String p : prefixes) {
                if (p != null && s.startsWith(p)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether s ends with one of the characters of chars. */
    public static boolean endsWithAny(String s, String chars) {
        // chars is a set of single characters, not a suffix: endsWithAny("a.", ".!?") is true.
        return s != null && !s.isEmpty() && chars != null && chars.indexOf(s.charAt(s.length() - 1)) >= 0;
    }

    public static boolean isWrappedWith(String s, char c) {
        // Two characters are needed, so a lone quote does not count as wrapped in itself.
        return s != null && s.length() >= 2 && s.charAt(0) == c && s.charAt(s.length() - 1) == c;
    }

    public static boolean isBooleanLiteral(String s) {
        return "true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s);
    }

    /** An optional sign followed by digits only, within the range of an int. */
    public static boolean isInteger(String s) {
        // The digit test runs first, so ordinary text is rejected without an exception. parseInt
        // then rejects values outside the int range, such as "2147483648". A lone sign fails
        // because the text left after it is empty.
        if (!isNumericWithSign(s)) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isParsableLong(String s) {
        if (!isNumericWithSign(s)) {
            return false;
        }
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Digits only, at least one. */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only the ASCII digits '0' to '9' are accepted. Other Unicode digits that
            // Character.isDigit accepts are rejected.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    private static boolean isNumericWithSign(String s) {
        if (isEmpty(s)) {
            return false;
        }
        // One leading '+' or '-' is removed, so "+-1" fails because "-1" is not all digits.
        return isNumeric(s.charAt(0) == '-' || s.charAt(0) == '+' ? s.substring(1) : s);
    }

    // ------------------------------------------------------------------ content sniffing

    public static boolean isPdf(byte[] data) {
        // The marker may appear anywhere in the first 1024 bytes, not only at offset 0.
        return indexOf(data, "%PDF-".getBytes(StandardCharsets.US_ASCII), 1024) >= 0;
    }

    public static boolean isZip(byte[] data) {
        // Requires "PK", then one of the listed values in the third byte and one in the fourth,
        // each checked on its own.
        return data != null && data.length >= 4 && data[0] == 'P' && data[1] == 'K'
            && (data[2] == 3 || data[2] == 5 || data[2] == 7) && (data[3] == 4 || data[3] == 6 || data[3] == 8);
    }

    /** An XML document: after an optional BOM and white space it starts with "&lt;?xml" or an element. */
    public static boolean isXml(byte[] data, String charset) {
        // The head is decoded with its BOM and leading whitespace removed. Accepting "<!" admits a
        // comment or a doctype as the first construct.
        String head = headText(data, charset, 1024);
        return head.startsWith("<?xml") || (head.startsWith("<") && head.length() > 1
            && (Character.isLetter(head.charAt(1)) || head.charAt(1) == '!'));
    }

    public static boolean isSvg(byte[] data, String charset) {
        // Reads a larger head than isXml, so an svg element that follows a prolog is still found.
        // The head must begin with '<'.
        String head = headText(data, charset, 4096);
        return head.startsWith("<") && head.contains("<svg");
    }

    /** Empty content has no type, so the type restrictions of uploads do not apply to it. */
    public static boolean isExemptContent(byte[] data) {
        return data == null || data.length == 0;
    }

    /**
     * Whether the first maxBytes bytes decode in the charset without errors and hold no control
     * characters besides tab, line feed, form feed and carriage return.
     */
    public static boolean isTextContent(byte[] data, String charset, int maxBytes) {
        // Null data is not text.
        if (data == null) {
            return false;
        }
        // Only the first maxBytes bytes are checked. REPORT makes the decoder throw on bad input
        // instead of substituting replacement characters.
        int len = Math.min(data.length, maxBytes);
        CharsetDecoder decoder = Charset.forName(charset).newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        String text;
        try {
            text = decoder.decode(ByteBuffer.wrap(data, 0, len)).toString();
        } catch (CharacterCodingException e) {
            // A multi-byte character cut at the limit is no error.
            if (len == data.length || len < 4) {
                return false;
            }
            text = null;
            // Retries with one, two and then three bytes cut off, and reset is needed before the
            // decoder is used again. Example: 2000 bytes, maxBytes 1024 and a three-byte character
            // that starts at byte 1022. Decoding 1024 bytes fails and decoding 1022 bytes
            // succeeds.
            for (int cut = 1; cut <= 3 && text == null; cut++) {
                try {
                    text = decoder.reset().decode(ByteBuffer.wrap(data, 0, len - cut)).toString();
                } catch (CharacterCodingException e2) {
                    // try one byte less
                }
            }
            if (text == null) {
                return false;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Tab, line feed, carriage return and form feed pass. Only characters below 0x20 are
            // tested.
            if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') {
                return false;
            }
        }
        return true;
    }

    private static String headText(byte[] data, String charset, int max) {
        if (data == null) {
            return "";
        }
        // A null charset means UTF-8. An unknown charset name makes Charset.forName throw.
        Charset cs = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        String s = new String(data, 0, Math.min(data.length, max), cs);
        // The BOM arrives as the decoded character U+FEFF, so it is removed after decoding,
        // whatever the charset.
        if (s.startsWith("\uFEFF")) {
            s = s.substring(1);
        }
        return s.stripLeading();
    }

    private static int indexOf(byte[] data, byte[] pattern, int limit) {
        if (data == null) {
            return -1;
        }
        // The last start index at which the whole pattern fits in the first limit bytes. It is
        // negative when the data is shorter than the pattern, so the loop never runs and -1 is
        // returned.
        int end = Math.min(data.length, limit) - pattern.length;
        outer:
        for (int i = 0; i <= end; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ conversions

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        // Whitespace-only text gives null: "  " becomes null and " a " becomes "a".
        return t.isEmpty() ? null : t;
    }

    public static String defaultIfNull(String s, String defaultValue) {
        return s == null ? defaultValue : s;
    }

    public static String defaultIfNullSupplied(String s, Supplier<String> defaultValue) {
        // The supplier is called only when s is null.
        return s != null ? s : defaultValue.get();
    }

    public static String orElseGet(String s, Supplier<String> defaultValue) {
        return defaultIfNullSupplied(s, defaultValue);
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        if (values != null) {
            for (T v : values) {
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    public static String toLowerCaseSafe(String s) {
        // Uses Locale.ROOT for the same reason as containsIgnoreCase.
        return s == null ? null : s.toLowerCase(Locale.ROOT);
    }

    public static String toLowerOrEmpty(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    public static String[] toLowerCaseAll(String[] values) {
        // The result is a new array, and null entries stay null.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = toLowerCaseSafe(values[i]);
        }
        return result;
    }

    /** The values without null, empty and blank entries. */
    public static String[] removeBlank(String[] values) {
        // Drops null and whitespace-only entries. The entries it keeps are not trimmed.
        return values == null ? emptyStrings : Arrays.stream(values).filter(StringUtil::hasText).toArray(String[]::new);
    }

    /** Unicode canonical composition (NFC); null stays null. */
    public static String normalize(String s) {
        // NFC joins a base letter and a following combining mark into one character: "e" followed
        // by U+0301 becomes "é".
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * The language code of a value such as "de", "DE" or "de-AT" as two lower-case letters; the
     * fallback language when the value is no language code, null when the value is null.
     */
    public static String localize(String value, String fallbackLanguage) {
        if (value == null) {
            return null;
        }
        String v = value.trim().toLowerCase(Locale.ROOT);
        // Accepts two letters followed by the end, '-' or '_'. " DE " and "de_AT" both give "de",
        // while "deu" and "d1" give the fallback.
        if (v.length() >= 2 && Character.isLetter(v.charAt(0)) && Character.isLetter(v.charAt(1))
            && (v.length() == 2 || v.charAt(2) == '-' || v.charAt(2) == '_')) {
            return v.substring(0, 2);
        }
        return fallbackLanguage;
    }

    public static String lineSeparator() {
        return System.lineSeparator();
    }

    public static byte[] appendUtf8(byte[] data, String s) {
        byte[] tail = nullToEmpty(s).getBytes(StandardCharsets.UTF_8);
        byte[] head = data == null ? new byte[0] : data;
        // Always returns a fresh array. Null data counts as empty, and a null string appends
        // nothing.
        byte[] result = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    /** The UTF-8 text of the bytes, cut to the characters from start to end (bounds clipped). */
    public static String substring(byte[] data, int start, int end) {
        if (data == null) {
            return null;
        }
        // start and end count characters of the decoded text, not bytes. A negative start becomes
        // 0, and a start beyond end gives an empty string.
        String s = new String(data, StandardCharsets.UTF_8);
        int e = Math.min(end, s.length());
        int b = Math.min(Math.max(0, start), e);
        return s.substring(b, e);
    }

    public static String joinAll(String[] values, String separator) {
        // A null array gives an empty string. Null entries are joined as the text "null".
        return values == null ? "" : String.join(separator, values);
    }

    public static String[] wrapEachWithChar(String[] values, char c) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = c + values[i] + c;
        }
        return result;
    }

    public static String wrap(String s, char open, char close) {
        return open + nullToEmpty(s) + close;
    }

    public static String ensureWrapped(String s, char open, char close) {
        String v = nullToEmpty(s);
        // Adds open unless the text starts with it. Adds close unless the text is longer than one
        // character and ends with it, so "[" becomes "[]" and null becomes just the two
        // characters.
        return (v.startsWith(String.valueOf(open)) ? "" : String.valueOf(open)) + v
            + (v.length() > 1 && v.endsWith(String.valueOf(close)) ? "" : String.valueOf(close));
    }

    /** Removes open at the start and close at the end when s has both. */
    public static String stripBoundaries(String s, char open, char close) {
        if (s != null && s.length() >= 2 && s.charAt(0) == open && s.charAt(s.length() - 1) == close) {
            // Both ends must match, so "(a" is returned unchanged.
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String trimChar(String s, char c) {
        return trimChars(s, new char[] { c });
    }

    /** Removes the given characters from both ends. */
    public static String trimChars(String s, char[] chars) {
        if (s == null) {
            return null;
        }
        String set = new String(chars);
        int b = 0;
        int e = s.length();
        // Both loops stop at b, so a text made only of the given characters becomes empty.
        // Example: "--a-b--" with '-' gives "a-b".
        while (b < e && set.indexOf(s.charAt(b)) >= 0) {
            b++;
        }
        while (e > b && set.indexOf(s.charAt(e - 1)) >= 0) {
            e--;
        }
        return s.substring(b, e);
    }

    public static String stripLeading(String s, String prefix) {
        // An empty prefix is turned away here because the loop below would never end with it.
        if (s == null || isEmpty(prefix)) {
            return s;
        }
        String v = s;
        // Repeated prefixes are all removed: "///a" with "/" gives "a".
        while (v.startsWith(prefix)) {
            v = v.substring(prefix.length());
        }
        return v;
    }

    public static String stripLineBreaks(String s) {
        // Line breaks are removed without a space in their place, so "a\nb" becomes "ab".
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    public static String ensurePrefix(String s, String prefix) {
        String v = nullToEmpty(s);
        return v.startsWith(prefix) ? v : prefix + v;
    }

    public static String ensureSuffix(String s, String suffix) {
        String v = nullToEmpty(s);
        return v.endsWith(suffix) ? v : v + suffix;
    }

    /** Appends the suffix unless s ends with it or with one of the given characters. */
    public static String ensureSuffixUnlessEndsWith(String s, String suffix, char[] endings) {
        String v = nullToEmpty(s);
        // Example: "a!" with suffix "." and endings {'!', '?'} is returned as "a!".
        if (!v.isEmpty() && new String(endings).indexOf(v.charAt(v.length() - 1)) >= 0) {
            return v;
        }
        return ensureSuffix(v, suffix);
    }

    /** Appends separator and addition, unless the addition is empty or s ends with it already. */
    public static String ensureSuffixWith(String s, String addition, String separator) {
        if (isEmpty(addition)) {
            return s;
        }
        if (isEmpty(s)) {
            return addition;
        }
        // "a" with addition "b" and separator "," gives "a,b". The test is a plain suffix check,
        // so "a,b" and also "ab" stay unchanged. A null or empty s gives the addition alone.
        return s.endsWith(addition) ? s : s + separator + addition;
    }

    public static String removePrefix(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    /** Removes the first of the prefixes that s starts with. */
    public static String removeAnyPrefix(String s, String... prefixes) {
        if (s != null && prefixes != null) {
            for (String p : prefixes) {
                // Prefixes are tried in array order and at most one is removed: with {"a", "ab"},
                // "abc" becomes "bc".
                if (p != null && s.startsWith(p)) {
                    return s.substring(p.length());
                }
            }
        }
        return s;
    }

    public static String removePrefixes(String s, String[] prefixes) {
        return removeAnyPrefix(s, prefixes);
    }

    public static String removeTrailing(String s, String suffix) {
        // Removes the suffix once only.
        return s != null && suffix != null && !suffix.isEmpty() && s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    public static String replace(String s, String target, String replacement) {
        // Replaces literal text, not a regular expression. A null replacement deletes the target.
        return s == null ? null : s.replace(target, nullToEmpty(replacement));
    }

    public static String replaceAll(String s, String target, String replacement) {
        return replace(s, target, replacement);
    }

    public static String replaceAllOccurrences(String s, String target, String replacement) {
        return replace(s, target, replacement);
    }

    public static String truncate(String s, int maxLength) {
        return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
    }

    /** Cuts s to at most maxLength characters, the last three of them "...". */
    public static String truncateWithEllipsis(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // "abcdefgh" with maxLength 6 gives "abc...". At 3 or below there is no room for text
        // before the dots, so the plain cut is returned.
        return maxLength <= 3 ? s.substring(0, maxLength) : s.substring(0, maxLength - 3) + "...";
    }

    /**
     * Masks a secret or personal value: the first keep characters (at most half of the value),
     * then maskCount mask characters, and with keepTail the last keep characters as well when the
     * value is longer than twice keep.
     */
    public static String abbreviate(String s, int keep, boolean keepTail, char maskChar, int maskCount) {
        String v = nullToEmpty(s);
        // Example: "abcdefgh" with keep 2, keepTail, '*' and 3 gives head min(2, 4) = 2, "ab", and
        // the tail "gh" because 8 > 4, so the result is "ab***gh". "abc" with keep 2 gives only
        // "a***".
        int head = Math.min(keep, v.length() / 2);
        String tail = keepTail && v.length() > 2 * keep ? v.substring(v.length() - keep) : "";
        return v.substring(0, head) + String.valueOf(maskChar).repeat(Math.max(0, maskCount)) + tail;
    }

    public static String mask(String s, int keep, boolean keepTail, char maskChar, int maskCount) {
        return abbreviate(s, keep, keepTail, maskChar, maskCount);
    }

    public static String abbreviateWithLimit(String s, int keep, boolean keepTail, char maskChar, int maskCount, int limit) {
        String v = abbreviate(s, keep, keepTail, maskChar, maskCount);
        // When the text is too long, its end is kept: limit 4 turns "ab***gh" into "**gh".
        return v.length() <= limit ? v : v.substring(v.length() - limit);
    }

    public static String brToNewline(String s) {
        // Case-insensitive. It matches <br>, <BR/> and <br /> and replaces each with one \n.
        return s == null ? null : s.replaceAll("(?i)<br\\s*/?>", "\n");
    }

    public static String newlineToBr(String s) {
        // \r\n is folded first so that it yields one <br> and not two. A lone \r is left as it is.
        return s == null ? null : s.replace("\r\n", "\n").replace("\n", "<br>");
    }

    /** Replaces every run of more than max line breaks (\n or \r\n) by max line breaks. */
    public static String collapseNewlines(String s, int max) {
        if (s == null) {
            return null;
        }
        // Line breaks are normalized to \n first, so the result contains no \r\n. With max 2 four
        // breaks become two, and with max 0 every line break is removed.
        return s.replace("\r\n", "\n").replaceAll("\n{" + (max + 1) + ",}", "\n".repeat(max));
    }

    // ------------------------------------------------------------------ splitting

    /** The trimmed, non-empty parts of s between the separator; empty for null. */
    public static String[] split(String s, char separator) {
        return splitAny(s, new char[] { separator });
    }

    public static String[] splitString(String s, char separator) {
        return split(s, separator);
    }

    public static LinkedList<String> splitToLinkedList(String s, char separator) {
        // A mutable list, unlike the array that split returns.
        return new LinkedList<>(Arrays.asList(split(s, separator)));
    }

    public static List<String> split(String s, String separator) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        // Pattern.quote makes the separator literal, so "." or "|" split as plain text rather than
        // as regular expressions.
        for (String part : s.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /** The trimmed, non-empty parts of s between any of the separators; empty for null. */
    public static String[] splitAny(String s, char[] separators) {
        if (s == null) {
            return emptyStrings;
        }
        String set = new String(separators);
        List<String> result = new ArrayList<>();
        int start = 0;
        // Running up to i == length treats the end as a final separator, so the last part is kept.
        // Example: "a, ,b," with ',' gives ["a", "b"].
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || set.indexOf(s.charAt(i)) >= 0) {
                String part = s.substring(start, i).trim();
                if (!part.isEmpty()) {
                    result.add(part);
                }
                start = i + 1;
            }
        }
        // An empty result is the shared emptyStrings array itself, because toArray returns the
        // given array when the list fits in it.
        return result.toArray(emptyStrings);
    }

    /**
     * Parses "a=1&b=2" style text into URL-decoded keys and values. A key without '=' gets an empty
     * value; repeated keys get their values joined with ','.
     */
    public static Map<String, String> parseKeyValuePairs(String s, char pairSeparator, char valueSeparator) {
        Map<String, String> result = new LinkedHashMap<>();
        if (s == null) {
            return result;
        }
        for (String pair : s.split(java.util.regex.Pattern.quote(String.valueOf(pairSeparator)))) {
            // Empty pairs produced by doubled or trailing separators are skipped.
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf(valueSeparator);
            String key = urlDecode(i < 0 ? pair : pair.substring(0, i));
            String value = i < 0 ? "" : urlDecode(pair.substring(i + 1));
            // Example: "a=1&a=2&b" gives {a="1,2", b=""}, with keys kept in first-seen order.
            // Decoding happens after splitting, so an encoded %26 stays inside its value.
            result.merge(key, value, (a, b) -> a + "," + b);
        }
        return result;
    }

    // ------------------------------------------------------------------ escaping and coding

    public static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A single pass over the characters, so the '&' of an entity this method adds is never
            // escaped again. The apostrophe uses the numeric form, which both HTML and XML read.
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeHtml(String s) {
        return escapeXml(s);
    }

    public static String escapeXmlUmlauts(String s) {
        // XML escaping runs before the umlaut entities are added; in the other order the '&' of
        // "&auml;" would become "&amp;auml;".
        return encodeUmlautEntities(escapeXml(s));
    }

    public static String encodeUmlautEntities(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("ä", "&auml;").replace("ö", "&ouml;").replace("ü", "&uuml;").replace("Ä", "&Auml;")
            .replace("Ö", "&Ouml;").replace("Ü", "&Uuml;").replace("ß", "&szlig;");
    }

    /** The text for inside a JSON string literal (without the quotes). */
    public static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    public static String urlEncode(String s) {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Encodes a URL path segment: like urlEncode, but a space becomes %20. */
    public static String encodeUrlPart(String s) {
        // URLEncoder uses form encoding, in which a space becomes '+' and a literal '+' becomes
        // %2B, so replacing '+' affects only spaces.
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static String urlDecode(String s) {
        return urlDecodeWithCharset(s, StandardCharsets.UTF_8);
    }

    public static String urlDecodeWithCharset(String s, Charset charset) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape.
        return s == null ? null : URLDecoder.decode(s, charset);
    }

    /** Decodes UTF-7 (RFC 2152): "+" starts modified Base64 of UTF-16 ending at a non-Base64 character, "+-" is "+". */
    public static String decodeUtf7(String s) {
        if (s == null) {
            return null;
        }
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder out = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c != '+') {
                out.append(c);
                continue;
            }
            // "+-" stands for a literal plus.
            if (i < s.length() && s.charAt(i) == '-') {
                out.append('+');
                i++;
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int bits = 0;
            int bitCount = 0;
            // Each Base64 character adds six bits, and each time eight are collected one byte is
            // written. Example "+AGE-": A (0) and G (6) emit 0x00, then E (4) emits 0x61 with two
            // bits left unused. The bytes 00 61 decode as UTF-16BE to "a".
            while (i < s.length() && alphabet.indexOf(s.charAt(i)) >= 0) {
                bits = (bits << 6) | alphabet.indexOf(s.charAt(i++));
                bitCount += 6;
                if (bitCount >= 8) {
                    bitCount -= 8;
                    bytes.write((bits >> bitCount) & 0xff);
                }
            }
            out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_16BE));
            // The '-' that ends a Base64 run is consumed. Any other character that ends the run is
            // kept and copied by the next pass of the loop.
            if (i < s.length() && s.charAt(i) == '-') {
                i++;
            }
        }
        return out.toString();
    }

    // ------------------------------------------------------------------ templates

    /** Replaces every key of the map by its value (null values by ""). */
    public static StringBuilder replacePatterns(StringBuilder sb, Map<String, ?> replacements) {
        // Without a prefix or suffix, keys are matched literally as given, such as "%name%".
        return replaceDelimitedPatterns(sb, replacements, null, null, false, false, null);
    }

    /** Like replacePatterns; with escape set the values are XML-escaped first. */
    public static StringBuilder replacePatternsFlagged(StringBuilder sb, Map<String, ?> replacements, boolean escape) {
        return replaceDelimitedPatterns(sb, replacements, null, null, escape, false, null);
    }

    /** Like replacePatternsFlagged, and adds each key found in the text to found. */
    public static StringBuilder replacePatternsTracked(StringBuilder sb, Map<String, ?> replacements, Set<String> found, boolean escape) {
        // found receives the map key itself, not the form with prefix and suffix added.
        return replaceDelimitedPatterns(sb, replacements, null, null, escape, false, found);
    }

    public static StringBuilder replacePlaceholders(StringBuilder sb, Map<String, ?> replacements) {
        return replacePatterns(sb, replacements);
    }

    public static StringBuilder replacePlaceholders(StringBuilder sb, Map<String, ?> replacements, boolean escape) {
        return replacePatternsFlagged(sb, replacements, escape);
    }

    public static StringBuilder applyPlaceholders(StringBuilder sb, Map<String, ?> replacements) {
        return replacePatterns(sb, replacements);
    }

    public static StringBuilder replaceTokens(StringBuilder sb, Map<String, ?> replacements) {
        return replacePatterns(sb, replacements);
    }

    public static StringBuilder replaceAll(StringBuilder sb, Map<String, ?> replacements, boolean escape) {
        return replacePatternsFlagged(sb, replacements, escape);
    }

    /** Replaces only the first occurrence of each key. */
    public static StringBuilder replaceFirstEachKey(StringBuilder sb, Map<String, ?> replacements) {
        return replaceDelimitedPatterns(sb, replacements, null, null, false, true, null);
    }

    /** Replaces "%data%" by the data. */
    public static StringBuilder insertData(StringBuilder sb, String data) {
        return replacePatterns(sb, java.util.Collections.singletonMap("%data%", data));
    }

    public static StringBuilder replaceDelimitedPatterns(StringBuilder sb, Map<String, ?> replacements, String keyPrefix,
                                                String keySuffix, boolean escape, boolean firstOnly) {
        return replaceDelimitedPatterns(sb, replacements, keyPrefix, keySuffix, escape, firstOnly, null);
    }

    public static StringBuilder replaceWithOptions(StringBuilder sb, Map<String, ?> replacements, String keyPrefix,
                                          String keySuffix, boolean escape, boolean firstOnly) {
        return replaceDelimitedPatterns(sb, replacements, keyPrefix, keySuffix, escape, firstOnly, null);
    }

    /**
     * Replaces each key of the map, wrapped in keyPrefix and keySuffix when these are not null, by
     * its value: all occurrences, or with firstOnly only the first; values XML-escaped with escape.
     * Inserted values are not searched again. Keys found are added to found when it is not null.
     */
    private static StringBuilder replaceDelimitedPatterns(StringBuilder sb, Map<String, ?> replacements, String keyPrefix,
                                                 String keySuffix, boolean escape, boolean firstOnly, Set<String> found) {
        if (sb == null || replacements == null) {
            return sb;
        }
        for (Map.Entry<String, ?> e : replacements.entrySet()) {
            // Empty keys are skipped, since they would match at every position.
            if (isEmpty(e.getKey())) {
                continue;
            }
            // A null prefix or suffix adds nothing. Prefix "%" and suffix "%" turn the key name
            // into %name%.
            String key = nullToEmpty(keyPrefix) + e.getKey() + nullToEmpty(keySuffix);
            // A null value becomes an empty string and any other value its String.valueOf text.
            // Escaping applies only to the value.
            String value = e.getValue() == null ? "" : String.valueOf(e.getValue());
            if (escape) {
                value = escapeXml(value);
            }
            int i = sb.indexOf(key);
            // A key counts as found when it occurs before any of its replacements.
            if (i >= 0 && found != null) {
                found.add(e.getKey());
            }
            while (i >= 0) {
                sb.replace(i, i + key.length(), value);
                if (firstOnly) {
                    break;
                }
                // The search resumes after the inserted value, so a value that contains its own
                // key is not replaced again. Keys are handled in map order, and each later key is
                // searched across the whole builder, including values inserted for earlier keys.
                i = sb.indexOf(key, i + value.length());
            }
        }
        return sb;
    }

    /**
     * Removes each segment of the text that starts and ends with the marker, markers included
     * ("a%x%b%x%c" becomes "ac"). An unpaired last marker is removed alone.
     */
    public static void removeBracketedSegment(StringBuilder sb, String marker) {
        int start = sb.indexOf(marker);
        while (start >= 0) {
            int end = sb.indexOf(marker, start + marker.length());
            // An unpaired marker deletes only itself. Example: "a%x%b%x%c" with "%x%" finds
            // markers at 1 and 5, so delete(1, 8) leaves "ac".
            sb.delete(start, end < 0 ? start + marker.length() : end + marker.length());
            // The search restarts at start because the text after the deleted range has moved
            // there.
            start = sb.indexOf(marker, start);
        }
    }

    public static void removeBracketedSegments(StringBuilder sb, Collection<String> markers) {
        for (String marker : markers) {
            // Markers are applied in the collection's order, each to the text the earlier ones
            // left.
            removeBracketedSegment(sb, marker);
        }
    }
}
