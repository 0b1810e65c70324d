/*
 * Parses JSON by recursive descent over one shared cursor, pos, into text. parse() skips a leading
 * byte order mark and calls readValue at depth 0. readValue dispatches on the first character to
 * the object, array, string, literal or number reader, and the object and array readers call
 * readValue again for each member or element. The result is kept in root once parsed is set, so
 * later parse or toMap calls return the same value without reading again. forText reads nothing
 * until parse or toMap is called, while parseBytes parses at once.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parser of JSON text (RFC 8259) into plain Java values: objects become LinkedHashMap, arrays
 * ArrayList, integers Long (BigInteger beyond the long range), other numbers Double, and true,
 * false, null Boolean and null. The static parse methods return the root as JsonObject: a root
 * array as the member "array", a root scalar as the member "value".
 */
public class JsonParser {

    /**
     * Each object or array adds one to the depth handed to readValue, so this bounds the
     * recursion; a value nested deeper fails with an error instead.
     */
    private static final int MAX_DEPTH = 1000;

    private final String text;
    /**
     * Index of the next unread character; every reader advances it past exactly what it consumed,
     * and error positions are taken from it.
     */
    private int pos;
    private Object root;
    /**
     * Set only after a complete, successful parse, so after a failure the next call starts over
     * from the beginning and fails the same way.
     */
    private boolean parsed;

    private JsonParser(String text) {
        this.text = text;
    }

    public static JsonParser forText(String text) {
        return new JsonParser(text);
    }

    /** Parses UTF-8 bytes right away; toMap gives the result. */
    public static JsonParser parseBytes(byte[] data) throws JsonParseException {
        // Null bytes give a null text, which parse then rejects with "No JSON text given."
        JsonParser parser = new JsonParser(data == null ? null : new String(data, StandardCharsets.UTF_8));
        parser.parse();
        return parser;
    }

    public static JsonObject parse(String text) throws JsonParseException {
        // The parser from forText has not read anything yet, so parse errors surface here, through
        // toMap.
        return new JsonObject(forText(text).toMap());
    }

    public static JsonObject parse(byte[] data) throws JsonParseException {
        return new JsonObject(parseBytes(data).toMap());
    }

    /** Parses a text whose root must be an object. */
    @SuppressWarnings("unchecked")
    public static JsonObject parseObject(String text) throws JsonParseException {
        Object v = forText(text).parse();
        // A root array or scalar is parsed fine but is refused here, whereas parse would wrap it
        // as "array" or "value".
        if (!(v instanceof Map)) {
            throw new JsonParseException("The JSON text is no object: " + StringUtil.truncateWithEllipsis(text, 100));
        }
        return new JsonObject((Map<String, Object>) v);
    }

    /** Parses UTF-8 bytes whose root must be an object. */
    public static JsonObject parseObject(byte[] data) throws JsonParseException {
        return parseObject(data == null ? null : new String(data, StandardCharsets.UTF_8));
    }

    /** The root value of the text (Map, List, String, Number, Boolean or null). */
    public Object parse() throws JsonParseException {
        if (!parsed) {
            if (text == null) {
                throw new JsonParseException("No JSON text given.");
            }
            // Skips U+FEFF, which decoding UTF-8 bytes with new String keeps; positions then still
            // count it.
            pos = text.startsWith("\uFEFF") ? 1 : 0;
            root = readValue(0);
            skipWhitespace();
            // Trailing white space is allowed, anything else is not: "1 2" fails at position 2.
            if (pos < text.length()) {
                throw error("Unexpected text after the JSON value");
            }
            parsed = true;
        }
        return root;
    }

    /** The root object, a root array as {"array": [...]}, a root scalar as {"value": ...}. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() throws JsonParseException {
        Object v = parse();
        if (v instanceof Map) {
            return (Map<String, Object>) v;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        // "[1,2]" gives {"array":[1,2]} and "5" gives {"value":5}; a new map is built on each
        // call.
        m.put(v instanceof List ? JsonObject.ARRAY : "value", v);
        return m;
    }

    private Object readValue(int depth) throws JsonParseException {
        if (depth > MAX_DEPTH) {
            throw error("JSON nested deeper than " + MAX_DEPTH + " levels");
        }
        skipWhitespace();
        if (pos >= text.length()) {
            throw error("Unexpected end of the JSON text");
        }
        char c = text.charAt(pos);
        switch (c) {
            case '{':
                return readObject(depth);
            case '[':
                return readArray(depth);
            case '"':
                return readString();
            case 't':
                return readLiteral("true", Boolean.TRUE);
            case 'f':
                return readLiteral("false", Boolean.FALSE);
            case 'n':
                return readLiteral("null", null);
            default:
                // A leading '+' or '.' is not a JSON number and falls through to the error.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw error("Unexpected character '" + c + "'");
        }
    }

    private Map<String, Object> readObject(int depth) throws JsonParseException {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps over the '{' that readValue has already seen.
        pos++;
        skipWhitespace();
        // peek yields 0 at the end of the text, so an unterminated "{" fails with the member-name
        // error and does not index out of range.
        if (peek() == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            if (peek() != '"') {
                throw error("Expected a member name in quotes");
            }
            String key = readString();
            skipWhitespace();
            expect(':');
            // With a duplicate name the later value replaces the earlier one, and the key keeps
            // its first place in the LinkedHashMap order.
            map.put(key, readValue(depth + 1));
            skipWhitespace();
            char c = next();
            if (c == '}') {
                return map;
            }
            if (c != ',') {
                // pos - 1 points at the wrong character that next() just consumed.
                throw error("Expected ',' or '}' in an object", pos - 1);
            }
        }
    }

    private List<Object> readArray(int depth) throws JsonParseException {
        List<Object> list = new ArrayList<>();
        pos++;
        skipWhitespace();
        if (peek() == ']') {
            pos++;
            return list;
        }
        while (true) {
            // After a comma readValue must find a value, so a trailing comma as in "[1,]" fails
            // with an unexpected ']'.
            list.add(readValue(depth + 1));
            skipWhitespace();
            char c = next();
            if (c == ']') {
                return list;
            }
            if (c != ',') {
                throw error("Expected ',' or ']' in an array", pos - 1);
            }
        }
    }

    private String readString() throws JsonParseException {
        int start = pos;
        pos++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("Unterminated string", start);
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            // JSON requires characters below U+0020 to be escaped inside strings.
            if (c < 0x20) {
                throw error("Control character in a string", pos - 1);
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            char e = next();
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw error("Incomplete \\u escape", pos - 2);
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("Invalid \\u escape", pos - 2);
                    }
                    pos += 4;
                    break;
                default:
                    throw error("Invalid escape '\\" + e + "'", pos - 2);
            }
        }
    }

    private Object readNumber() throws JsonParseException {
        int start = pos;
        if (peek() == '-') {
            pos++;
        }
        // A leading zero ends the integer part: "01" reads 0 and then fails as trailing text at
        // position 1.
        if (peek() == '0') {
            pos++;
        } else if (!digits()) {
            throw error("Invalid number", start);
        }
        boolean integral = true;
        if (peek() == '.') {
            pos++;
            integral = false;
            if (!digits()) {
                throw error("Invalid number", start);
            }
        }
        if (peek() == 'e' || peek() == 'E') {
            pos++;
            integral = false;
            if (peek() == '+' || peek() == '-') {
                pos++;
            }
            if (!digits()) {
                throw error("Invalid number", start);
            }
        }
        String s = text.substring(start, pos);
        // Any fraction or exponent gives a Double, so "1.0" and "1e2" do not become Long.
        if (!integral) {
            return Double.valueOf(s);
        }
        BigInteger big = new BigInteger(s);
        // A bit length below 64 fits a long: 2^63-1 has 63 bits and becomes a Long, 2^63 has 64
        // and stays a BigInteger; -2^63 has 63 bits and still fits.
        return big.bitLength() < 64 ? (Object) big.longValue() : big;
    }

    private boolean digits() {
        int start = pos;
        while (pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9') {
            pos++;
        }
        return pos > start;
    }

    private Object readLiteral(String literal, Object v) throws JsonParseException {
        // "tru" or "nul" fail here; "nullx" passes this check and fails afterwards on the trailing
        // 'x'.
        if (!text.startsWith(literal, pos)) {
            throw error("Unexpected character '" + text.charAt(pos) + "'");
        }
        pos += literal.length();
        return v;
    }

    private void skipWhitespace() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            // Only the four JSON white space characters are skipped; any other space character is
            // an error at the next read.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
                return;
            }
            pos++;
        }
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private char next() throws JsonParseException {
        if (pos >= text.length()) {
            throw error("Unexpected end of the JSON text");
        }
        return text.charAt(pos++);
    }

    private void expect(char c) throws JsonParseException {
        if (next() != c) {
            throw error("Expected '" + c + "'", pos - 1);
        }
    }

    private JsonParseException error(String message) {
        return error(message, pos);
    }

    private JsonParseException error(String message, int at) {
        // The position is a zero-based char index into text.
        return new JsonParseException(message + " at position " + at + " of the JSON text.");
    }
}
