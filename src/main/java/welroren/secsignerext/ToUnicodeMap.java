/*
 * Parses a ToUnicode CMap given as raw bytes into two lookups: from a character code to its
 * Unicode text, and from a one-character text back to its code. The constructor decodes the bytes,
 * splits them into tokens with tokenize, and parse walks those tokens for bfchar and bfrange
 * sections. Each mapping goes through put, which fills both directions. Null bytes leave both maps
 * empty, so getUnicode returns null and mapChar returns the character unchanged.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ToUnicode CMap: character codes to Unicode text (beginbfchar and beginbfrange sections), and
 * back from a character to its code.
 */
public class ToUnicodeMap {

    private final Map<Integer, String> toUnicode = new HashMap<>();
    /**
     * Holds only texts of exactly one char. When several codes give the same char, the first one
     * the CMap lists is kept.
     */
    private final Map<Character, Integer> toCode = new HashMap<>();

    public ToUnicodeMap(byte[] cmap) {
        if (cmap != null) {
            // ISO-8859-1 turns each byte into exactly one char, so hex digits, keywords and any
            // binary bytes keep their positions.
            parse(tokenize(new String(cmap, StandardCharsets.ISO_8859_1)));
        }
    }

    /** The text of a code, or null. */
    public String getUnicode(int code) {
        return toUnicode.get(code);
    }

    /** The code of a character, or the character itself when the map has none. */
    public int mapChar(char c) {
        Integer code = toCode.get(c);
        return code == null ? c : code;
    }

    private void put(int code, String text) {
        toUnicode.put(code, text);
        if (text.length() == 1) {
            toCode.putIfAbsent(text.charAt(0), code);
        }
    }

    private void parse(List<String> tokens) {
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if ("beginbfchar".equals(token)) {
                // Reads pairs of a source code and its text. It stops at endbfchar or when fewer
                // than two tokens are left; the outer loop's i++ then steps past endbfchar.
                for (i++; i + 1 < tokens.size() && !"endbfchar".equals(tokens.get(i)); i += 2) {
                    put(hexValue(tokens.get(i)), hexText(tokens.get(i + 1)));
                }
            } else if ("beginbfrange".equals(token)) {
                for (i++; i + 2 < tokens.size() && !"endbfrange".equals(tokens.get(i)); ) {
                    int low = hexValue(tokens.get(i));
                    int high = hexValue(tokens.get(i + 1));
                    String target = tokens.get(i + 2);
                    // In the array form, each element inside "[ ... ]" is the text for the next
                    // code counting up from low; i = j + 1 skips the closing bracket.
                    if ("[".equals(target)) {
                        int j = i + 3;
                        for (int code = low; j < tokens.size() && !"]".equals(tokens.get(j)); j++, code++) {
                            put(code, hexText(tokens.get(j)));
                        }
                        i = j + 1;
                    } else {
                        String base = hexText(target);
                        // Only the last char of the base text is raised by the offset. Example:
                        // base "A", low 0x20, high 0x22 gives 0x20 "A", 0x21 "B", 0x22 "C". At
                        // most 65536 codes are made per range.
                        for (int code = low; code <= high && code - low < 65536; code++) {
                            int offset = code - low;
                            char last = (char) (base.charAt(base.length() - 1) + offset);
                            put(code, base.substring(0, base.length() - 1) + last);
                        }
                        i += 3;
                    }
                }
            }
        }
    }

    private static int hexValue(String token) {
        String hex = token.replaceAll("[<>\\s]", "");
        // Strips the angle brackets and whitespace first, so "<0 1>" gives 1. An empty token gives
        // 0. Parsing as long allows up to 16 hex digits before the cast to int.
        return hex.isEmpty() ? 0 : (int) Long.parseLong(hex, 16);
    }

    private static String hexText(String token) {
        String hex = token.replaceAll("[<>\\s]", "");
        if (hex.isEmpty()) {
            // An empty hex string maps to U+FFFD, the replacement character.
            return "\ufffd";
        }
        // An odd digit count gives a last byte from one digit: "ABC" becomes 0xAB, 0x0C. A single
        // byte is read as a Latin-1 char ("<41>" gives "A"); longer input is UTF-16BE ("<0041>"
        // also gives "A").
        byte[] bytes = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, Math.min(hex.length(), i * 2 + 2)), 16);
        }
        return bytes.length == 1 ? String.valueOf((char) (bytes[0] & 0xff)) : new String(bytes, StandardCharsets.UTF_16BE);
    }

    /** Hex strings, brackets and words; comments and names are kept as words. */
    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '%') {
                // Skips a % comment up to the line end; the line break itself is then skipped as
                // whitespace.
                while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
                    i++;
                }
            } else if (c == '<' && i + 1 < text.length() && text.charAt(i + 1) != '<') {
                int end = text.indexOf('>', i);
                // A hex string with no closing ">" runs to the end of the text.
                end = end < 0 ? text.length() - 1 : end;
                tokens.add(text.substring(i, end + 1));
                i = end + 1;
            } else if (c == '[' || c == ']') {
                tokens.add(String.valueOf(c));
                i++;
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && text.charAt(i) != '<'
                        && text.charAt(i) != '[' && text.charAt(i) != ']') {
                    i++;
                }
                // A lone "<" stops the word scan at once. This step still advances i, so the loop
                // cannot spin forever.
                if (start == i) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
        return tokens;
    }
}
