/*
 * Splits a content stream into Operator objects. Operands are collected until an operator keyword,
 * which ContentOperatorFactory turns into an object holding a copy of them. BI hands over to
 * readInlineImage, which expands the image dictionary's short keys through INLINE_KEYS and emits
 * ID with the raw bytes, then EI. One lexer over one stream walks the bytes, and each read starts
 * where skipWhitespace lands, past blanks and % comments. In strict mode the first error throws;
 * in lenient mode the bad token and pending operands are dropped and reading goes on.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a content stream into its operators: operands are read as PDF objects, each operator
 * keyword becomes an Operator through ContentOperatorFactory. Inline images (BI ... ID data EI) give the
 * ID operator with the image dictionary (abbreviated keys expanded) and the raw data.
 */
public class ContentStreamParser {

    /**
     * Full names of the abbreviated inline image keys; a key not listed keeps its own name.
     */
    private static final Map<String, String> INLINE_KEYS = new HashMap<>();

    static {
        String[][] keys = {{"BPC", "BitsPerComponent"}, {"CS", "ColorSpace"}, {"D", "Decode"}, {"DP", "DecodeParms"},
            {"F", "Filter"}, {"H", "Height"}, {"IM", "ImageMask"}, {"I", "Interpolate"}, {"W", "Width"},
            {"L", "Length"}};
        for (String[] key : keys) {
            INLINE_KEYS.put(key[0], key[1]);
        }
    }

    private final byte[] data;
    private final Map<PdfName, PdfColorSpace> colorSpaces;
    /**
     * One PdfDocument per parser, passed as context to every object and dictionary it parses.
     */
    private final PdfDocument scope = new PdfDocument();

    public ContentStreamParser(byte[] data, Map<PdfName, PdfColorSpace> colorSpaces) {
        // Null data reads as empty, so parsing it gives an empty list.
        this.data = data == null ? new byte[0] : data;
        this.colorSpaces = colorSpaces;
    }

    public Map<PdfName, PdfColorSpace> getColorSpaces() {
        return colorSpaces;
    }

    /** All operators; a syntax error or an unknown operator throws. */
    public List<Operator> parseOperators() throws PdfFormException {
        return parse(false);
    }

    /** The operators of a Type 3 glyph procedure (d0 and d1 included). */
    public List<Operator> parseType3Operators() throws PdfFormException {
        return parse(false);
    }

    /** The operators that can be read; unreadable parts and unknown operators are skipped. */
    public List<Operator> parseLenient() {
        try {
            return parse(true);
        } catch (PdfFormException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Example, lenient: in "12 abc 0 0 m" the unknown word abc throws, the pending 12 is cleared,
     * reading resumes after abc, and m gets the operands 0 and 0.
     */
    private List<Operator> parse(boolean lenient) throws PdfFormException {
        List<Operator> result = new ArrayList<>();
        List<PdfObject> operands = new ArrayList<>();
        PdfStream stream = new PdfStream(data);
        PdfLexer lexer = new PdfLexer(stream);
        while (true) {
            // Each round starts at the stream's current offset, past whitespace and comments,
            // before deciding whether an operand or a keyword follows.
            int start = skipWhitespace(data, stream.getOffset());
            if (start >= data.length) {
                break;
            }
            stream.seek(start);
            // Masked so the byte is compared as unsigned.
            int c = data[start] & 0xff;
            try {
                if (isOperandStart(c)) {
                    operands.add(PdfObject.parse(lexer, scope, false, false, false, false));
                    continue;
                }
                lexer.next();
                String word = lexer.value;
                // true, false and null are words to the lexer but operands in a content stream, so
                // they are taken before the operator lookup.
                if ("true".equals(word) || "false".equals(word) || "null".equals(word)) {
                    operands.add("true".equals(word) ? PdfBoolean.TRUE : "false".equals(word) ? PdfBoolean.FALSE : PdfNull.INSTANCE);
                    continue;
                }
                if (lexer.type != PdfLexer.TT_WORD) {
                    throw new PdfFormException("Unexpected '" + (char) lexer.type + "' in content stream at " + lexer.offset);
                }
                PdfOperator operator = PdfOperator.fromToken(word);
                if (operator == null) {
                    throw new PdfFormException("Unknown operator '" + word + "' in content stream at " + lexer.offset);
                }
                if (operator == PdfOperator.BI) {
                    // The operand list is copied because it is cleared right after and reused for
                    // the next operator.
                    result.add(ContentOperatorFactory.create(operator, new ArrayList<>(operands)));
                    operands.clear();
                    readInlineImage(lexer, stream, result);
                    continue;
                }
                result.add(ContentOperatorFactory.create(operator, new ArrayList<>(operands)));
                operands.clear();
            } catch (ParseException | PdfFormException | RuntimeException e) {
                if (!lenient) {
                    // Strict mode rethrows PdfFormExceptions unchanged and wraps parse and runtime
                    // errors with the start offset.
                    throw e instanceof PdfFormException ? (PdfFormException) e
                            : new PdfFormException("Cannot parse content stream at " + start + ": " + e.getMessage(), e);
                }
                operands.clear();
                // Moves at least one byte past the failed start, up to the next whitespace, so a
                // bad token cannot make the loop repeat at the same place.
                stream.seek(Math.max(start + 1, nextWhitespace(start)));
            }
        }
        return result;
    }

    private static boolean isOperandStart(int c) {
        // '<' covers both hex strings and dictionaries; signs, the dot and digits start numbers.
        return c == '/' || c == '(' || c == '<' || c == '[' || c == '+' || c == '-' || c == '.'
                || (c >= '0' && c <= '9');
    }

    private int nextWhitespace(int from) {
        int i = from;
        while (i < data.length && !PdfLexer.isWhitespace(data[i])) {
            i++;
        }
        return i;
    }

    /** Reads "key value ... ID", the image data and "EI" after BI. */
    private void readInlineImage(PdfLexer lexer, PdfStream stream, List<Operator> result)
            throws ParseException, PdfFormException {
        PdfDictionary dict = new PdfDictionary(scope);
        // Reads name/value pairs until a token that is no name, which has to be ID.
        while (true) {
            int start = skipWhitespace(data, stream.getOffset());
            stream.seek(start);
            if (start >= data.length) {
                throw new PdfFormException("Inline image without ID");
            }
            if (data[start] != '/') {
                lexer.next();
                if (!"ID".equals(lexer.value)) {
                    throw new PdfFormException("Unexpected '" + lexer.value + "' in inline image dictionary");
                }
                break;
            }
            PdfObject key = PdfObject.parse(lexer, scope, false, false, false, false);
            PdfObject value = PdfObject.parse(lexer, scope, false, false, false, false);
            // A key that is no name throws ClassCastException, which parse treats like any other
            // runtime error.
            String name = ((PdfName) key).getName();
            dict.putEntry(INLINE_KEYS.getOrDefault(name, name), value);
        }
        // The single byte right after ID is taken as its separator and left out of the image data.
        int dataStart = stream.getOffset() + 1;
        int dataEnd = findEndOfImage(dataStart);
        // The min and max keep copyOfRange from rejecting the range when dataStart runs past the
        // data end or the array end.
        byte[] image = java.util.Arrays.copyOfRange(data, Math.min(dataStart, data.length), Math.max(dataStart, dataEnd));
        List<PdfObject> operands = new ArrayList<>();
        operands.add(dict);
        result.add(ContentOperatorFactory.create(PdfOperator.ID, operands, image));
        int after = dataEnd;
        while (after < data.length && PdfLexer.isWhitespace(data[after])) {
            after++;
        }
        // Steps over the EI itself: after skipping whitespace from the data end, the next two
        // bytes are taken as E and I.
        stream.seek(Math.min(data.length, after + 2));
        result.add(ContentOperatorFactory.create(PdfOperator.EI, new ArrayList<>()));
    }

    /** The end of inline image data: the whitespace before an "EI" that is followed by whitespace or the end. */
    private int findEndOfImage(int from) {
        // Only an EI with whitespace, or the range bounds, on both sides ends the data. Example:
        // from 10 with "ab EI Q" there, i = 13 qualifies and 12 is returned, so the data is "ab".
        // An EI right at from gives empty data, and no match runs to the end.
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == 'E' && data[i + 1] == 'I' && (i == from || PdfLexer.isWhitespace(data[i - 1]))
                    && (i + 2 >= data.length || PdfLexer.isWhitespace(data[i + 2]))) {
                return i > from ? i - 1 : i;
            }
        }
        return data.length;
    }

    /** The position of the first byte at or after pos that is neither whitespace nor in a comment. */
    public static int skipWhitespace(byte[] data, int pos) {
        int i = pos;
        while (i < data.length) {
            if (PdfLexer.isWhitespace(data[i])) {
                i++;
            } else if (data[i] == '%') {
                // A comment runs to the next CR or LF; the outer loop then goes on from that line
                // end.
                while (i < data.length && data[i] != '\n' && data[i] != '\r') {
                    i++;
                }
            } else {
                break;
            }
        }
        return i;
    }
}
