/*
 * Holds one PostScript token, either as text or as raw bytes, together with its type and a
 * position. The text constructors leave data null and the byte constructor leaves text null.
 * stringValue and getData convert between the two forms with ISO-8859-1, which maps bytes 0 to 255
 * one-to-one. The static constants alias the enum values so callers can write Token.NAME; NUMBER
 * is the same value as INTEGER.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;

/**
 * A token of PostScript syntax as TokenParser reads it from font programs: its text (or binary
 * data), its type, and the position where its scan began.
 */
public class Token {

    public enum TokenType {
        STRING, NAME, OPERATOR, INTEGER, REAL, ARRAY_START, ARRAY_END, PROC_START, PROC_END,
        DICT_START, DICT_END, BINARY
    }

    public static final TokenType STRING = TokenType.STRING;
    public static final TokenType NAME = TokenType.NAME;
    public static final TokenType OPERATOR = TokenType.OPERATOR;
    public static final TokenType INTEGER = TokenType.INTEGER;
    /** Number operands are read as INTEGER tokens. */
    public static final TokenType NUMBER = TokenType.INTEGER;
    public static final TokenType REAL = TokenType.REAL;
    public static final TokenType ARRAY_START = TokenType.ARRAY_START;
    public static final TokenType ARRAY_END = TokenType.ARRAY_END;
    public static final TokenType PROC_START = TokenType.PROC_START;
    public static final TokenType PROC_END = TokenType.PROC_END;
    public static final TokenType DICT_START = TokenType.DICT_START;
    public static final TokenType DICT_END = TokenType.DICT_END;
    public static final TokenType BINARY = TokenType.BINARY;

    public final TokenType type;
    private final String text;
    private final byte[] data;
    /**
     * Public and mutable. No constructor sets it, so it stays 0 until the reader assigns it.
     */
    public int position;

    public Token(String text, TokenType type) {
        this.text = text;
        this.data = null;
        this.type = type;
    }

    public Token(char c, TokenType type) {
        this(String.valueOf(c), type);
    }

    public Token(byte[] data, TokenType type) {
        this.text = null;
        this.data = data;
        this.type = type;
    }

    public TokenType getType() {
        return type;
    }

    public String getValue() {
        return stringValue();
    }

    public String stringValue() {
        return text != null ? text : new String(data, StandardCharsets.ISO_8859_1);
    }

    public int intValue() {
        // Parses the text as a float and truncates toward zero: "3.7" gives 3 and "-2.5" gives -2.
        // It needs a token built from text.
        return (int) Float.parseFloat(text);
    }

    public float floatValue() {
        return Float.parseFloat(text);
    }

    public boolean booleanValue() {
        // Only the exact text "true" counts as true; any other text, and any byte token, gives
        // false.
        return "true".equals(text);
    }

    public byte[] getData() {
        return data != null ? data : text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        // A byte token shows its length rather than its content.
        return type + "(" + (data != null ? data.length + " bytes" : text) + ")";
    }
}
