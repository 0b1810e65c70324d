package welroren.secsignerext;

import java.util.ArrayDeque;

/**
 * Splits PDF object syntax into tokens, in the manner of java.io.StreamTokenizer: a delimiter
 * ( ) < > [ ] { } / is a token whose type is the character itself; every other run of regular
 * characters is a word (type -3) with its text in value. Comments and whitespace are skipped.
 * The lexer reads no byte past the current token, so a caller may go on reading the stream
 * (strings, stream data) where the token ended. back() undoes one next() by going back to where
 * the current token started.
 */
public class PdfLexer {

    public static final int TT_EOF = -1;
    public static final int TT_WORD = -3;

    private final PdfStream stream;

    /** Type of the current token: a delimiter character, TT_WORD or TT_EOF. */
    public int type;
    /** Text of the current word token. */
    public String value;
    /** True when whitespace or a comment came before the current token. */
    public boolean escaped;
    /** The last character skipWhitespace read. */
    public int currentChar;
    /** The offset where the current token starts. */
    public int offset;

    /** Same fields under the second naming the parsers use. */
    public int tokenType;
    public String tokenText;

    private final ArrayDeque<int[]> starts = new ArrayDeque<>();
    private final ArrayDeque<Object[]> history = new ArrayDeque<>();

    public PdfLexer(PdfStream stream) {
        this.stream = stream;
    }

    public PdfLexer(byte[] data, int offset) {
        this(new PdfInputSource(data, offset));
    }

    public PdfStream getStream() {
        return stream;
    }

    public static boolean isWhitespace(int c) {
        return c == 0 || c == 9 || c == 10 || c == 12 || c == 13 || c == 32;
    }

    public static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{'
                || c == '}' || c == '/' || c == '%';
    }

    /** Reads the next token. */
    public void next() {
        if (history.size() > 16) {
            history.removeLast();
        }
        history.push(new Object[] {type, value, escaped, offset});
        int start = stream.getOffset();
        int c = stream.read();
        boolean skipped = false;
        while (true) {
            if (c == '%') {
                while (c >= 0 && c != 10 && c != 13) {
                    c = stream.read();
                }
                skipped = true;
            } else if (c >= 0 && isWhitespace(c)) {
                skipped = true;
                c = stream.read();
            } else {
                break;
            }
        }
        escaped = skipped;
        offset = stream.getOffset() - 1;
        starts.push(new int[] {start});
        if (starts.size() > 16) {
            starts.removeLast();
        }
        if (c < 0) {
            set(TT_EOF, null);
        } else if (isDelimiter(c)) {
            set(c, String.valueOf((char) c));
        } else {
            StringBuilder sb = new StringBuilder();
            while (c >= 0 && !isWhitespace(c) && !isDelimiter(c)) {
                sb.append((char) c);
                c = stream.read();
            }
            stream.unread();
            set(TT_WORD, sb.toString());
        }
    }

    public void nextToken() {
        next();
    }

    /** Undoes the last next(): the stream goes back to where that token began. */
    public void back() {
        if (starts.isEmpty() || history.isEmpty()) {
            return;
        }
        stream.seek(starts.pop()[0]);
        Object[] previous = history.pop();
        set((Integer) previous[0], (String) previous[1]);
        escaped = (Boolean) previous[2];
        offset = (Integer) previous[3];
    }

    /** Reads up to the first character that is no whitespace and keeps it in currentChar. */
    public void skipWhitespace() {
        int c = stream.read();
        while (true) {
            if (c == '%') {
                while (c >= 0 && c != 10 && c != 13) {
                    c = stream.read();
                }
            } else if (c >= 0 && isWhitespace(c)) {
                c = stream.read();
            } else {
                break;
            }
        }
        currentChar = c;
    }

    /** Puts the character skipWhitespace read back into the stream. */
    public void unreadChar() {
        stream.unread();
    }

    public void close() {
        starts.clear();
        history.clear();
    }

    private void set(int t, String v) {
        type = t;
        tokenType = t;
        value = v;
        tokenText = v;
    }
}
