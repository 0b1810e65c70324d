/*
 * Classes of input bytes for a PDF tokenizer, with static byte tests for whitespace, delimiters,
 * number characters and regular characters. classify picks a class for the current byte using one
 * byte of lookahead.
 */
package welroren.secsignerext;

/**
 * Enum marking the several classes of chars filled with different kinds of
 * values.
 */
public enum TokenType {
    REGULAR,
    OBJECT_DELIMITER,
    ARRAY_DELIMITER,
    LETTER,
    WHITE_SPACE,
    COMMENT_DELIMITER;
    
    public static final byte[] WHITESPACE = {0, 10, 12, 13};

    public static boolean isWhitespace(final byte c) {
        switch (c) {
        case 0x0000:
        case 0x0009:
        case 0x000C:
        case 0x000A:
        case 0x000D:
        case 0x0020:
            return true;
        default:
            return false;
        }
    }

    public static boolean isNumberChar(final byte b) {
        // True for ASCII digits 48 to 57 and for '.', '+' and '-', so '7' and '-' pass but 'e'
        // does not.
        return !(b < 48 || b > 57) || b == '.' || b == '+' || b == '-';
    }

    public static boolean isDelimiter(final byte c) {
        switch (c) {
        case '(':
        case ')':
        case '<':
        case '>':
        case '/':
        case '%':
        case '[':
        case ']':
            return true;
        default:
            return false;
        }
    }

    public static boolean isOpeningDelimiter(final byte c) {
        switch (c) {
        case '/':
        case '(':
        case '<':
        case '[':
            return true;
        default:
            return false;
        }
    }

    /** current: b; lookahead: c */
    static TokenType classify(final byte b, final byte c) {
        // Only '<' followed by '<' needs the lookahead; a single '<' falls through to REGULAR.
        if (b == '<' && c == '<') {
            return OBJECT_DELIMITER;
        } else if (b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z') {
            return LETTER;
        } else if (b == '"' || b == '\'') {
            return LETTER;
        } else if (b == '%') {
            return COMMENT_DELIMITER;
        } else if (b == ' ') {
            return WHITE_SPACE;
        } else if (b == '[') {
            return ARRAY_DELIMITER;
        }
        return REGULAR;
    }

    public static boolean isRegularChar(final byte b) {
        // Regular means neither one of the six whitespace bytes nor one of the eight delimiters,
        // so letters, digits and '#' qualify.
        return !isWhitespace(b) && !isDelimiter(b);
    }
}
