/*
 * Reads embedded Type 1 style font data. parseFont sends FontFile data to parseFontFileData and
 * all other data to FontProgram. parseFontFileData splits the bytes at the %%BeginData marker into
 * a cleartext header and the rest. It parses the header's PostScript-like tokens into nested maps
 * and lists through parseTopDict, which calls parseDict and parseArray recursively, with
 * parseObject handling array elements. A Java font looked up by name supplies outlines in
 * getGlyphPath; when that font or the parsed header is missing, the inherited outline lookup is
 * used, and charstring decryption runs only when no Java font was found.
 */
package welroren.secsignerext;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmbeddedType1Font extends FontProgram {


    /**
     * Java font looked up by the PDF font name in parseFontFileData. When present, it supplies
     * glyph outlines and lets parsing skip charstring decryption.
     */
    private Font glyphFont;

    /**
     * Top-level dictionary parsed from the cleartext header. Names map to nested maps, lists, or
     * raw operand token lists.
     */
    private Map<String, Object> fontDict;

    public EmbeddedType1Font(FontType fontType, String fileKey, byte[] fontData) {
        super(fontType, fileKey, fontData);
        this.outlineFont = true;
    }

    @Override
    protected void parseFont(PdfFontImpl font) throws ParseException {
        // Only data stored under the FontFile key gets the custom parse; any other key goes
        // straight to FontProgram's parser.
        if (this.fileKey.equals("FontFile")) {
            parseFontFileData(font);
        } else {
            super.parseFont(font);
        }
    }

    protected void parseFontFileData(PdfFontImpl font) throws ParseException {
        this.glyphFont = FontFactory.createJavaFont(font.getFontName(), 1);

        byte[] keyword = "%%BeginData".getBytes(StandardCharsets.UTF_8);
        // The header ends where the %%BeginData marker starts. Without the marker, the data is
        // handed to the inherited parser and nothing below runs.
        int index = ArrayUtils.indexOfBytes(keyword, this.fontData);
        if (index < 0) {
            Logger.logWarning("Did not find binary or hex data part in font data following keyword %%BeginData");
            super.parseFont(font);
            return;
        }

        // The marker itself starts the second part, so encryptedData begins with %%BeginData.
        this.cleartextHeader = Arrays.copyOfRange(this.fontData, 0, index);
        this.encryptedData = Arrays.copyOfRange(this.fontData, index, this.fontData.length);

        TokenParser parser = new TokenParser(this.cleartextHeader);
        // Each expectValue checks for this exact token, so the header has to open with CIDInit
        // ProcSet findresource begin before the dictionary.
        parser.expectValue(Token.NAME, "CIDInit");
        parser.expectValue(Token.NAME, "ProcSet");
        parser.expectValue(Token.OPERATOR, "findresource");
        parser.expectValue(Token.OPERATOR, "begin");
        this.fontDict = parseTopDict(parser);

        // When a Java font is available, outlines come from it, so the charstring data is neither
        // extracted nor decrypted.
        if (this.glyphFont != null) {
            return;
        }

        // Charstring bytes are cut from encryptedData between a position derived from the
        // StartData keyword and the %%EndData marker.
        keyword = "StartData".getBytes(StandardCharsets.UTF_8);
        index = ArrayUtils.findBytes(keyword, this.encryptedData) + 10;
        int endDataIndex = ArrayUtils.findBytes("%%EndData".getBytes(StandardCharsets.UTF_8), this.encryptedData);
        byte[] charStrings = Arrays.copyOfRange(this.encryptedData, index, endDataIndex);

        decryptCharStrings(this.fontDict, charStrings);
    }

    protected static void decryptCharStrings(Map<String, Object> fontDict, byte[] charStringData) {
        // Only the first FDArray entry that is a map containing Private is used. A missing FDArray
        // leaves privateDict null and lenIV at 4.
        List fdArray = (List) fontDict.get("FDArray");
        Map<String, Object> privateDict = null;
        if (fdArray != null) {
            for (Object sub : fdArray) {
                if (sub instanceof Map) {
                    Map<String, Object> subDict = (Map<String, Object>) sub;
                    if (subDict.containsKey("Private")) {
                        privateDict = (Map<String, Object>) subDict.get("Private");
                        break;
                    }
                }
            }
        }

        int lenIV = 4;
        if (privateDict != null) {
            // parseDict stores plain values as operand lists, so lenIV is read as the first token
            // of such a list.
            if (privateDict.get("lenIV") instanceof List) {
                lenIV = ((Token) ((List) privateDict.get("lenIV")).get(0)).intValue();
            }
        }

        // Hex-encoded charstrings are first converted to binary, so both forms reach the same
        // decrypt call.
        if (isBinary(charStringData)) {
            decrypt(charStringData, 55665, 4);
        } else {
            charStringData = hexToBinary(charStringData);
            decrypt(charStringData, 55665, 4);
        }
    }


    /**
     * The header's leading number gives the entry count of the dictionary that follows.
     */
    private final Map<String, Object> parseTopDict(TokenParser parser) throws ParseException {
        int n = parser.expectType(Token.NUMBER).intValue();
        return parseDict(parser, n);
    }

    /**
     * Parses PostScript of the form n dict dup begin ... end readonly def, reading at most n
     * name/value entries. Each entry is a name and its operands. When the next operator is dict or
     * array, a nested structure follows whose size is the first operand; otherwise the operand
     * list itself is stored. If the tokens run out, the entries read so far are returned.
     */
    private final Map<String, Object> parseDict(TokenParser parser, int n) throws ParseException {
        Map<String, Object> dict = new HashMap<>();

        parser.expectValue(Token.OPERATOR, "dict");
        parser.expectOrPeek(Token.OPERATOR, "dup", true);
        parser.expectValue(Token.OPERATOR, "begin");

        for (int i = 0; i < n && parser.currentToken() != null; i++) {
            Token token = parser.currentToken();
            if (parser.currentToken() == null) {
                break;
            }
            // A leftover operator, such as the def closing the previous entry, is consumed before
            // the next name is read. end is left in place so the loop can stop on it.
            if (token.getType() == Token.OPERATOR && !token.getValue().equals("end")) {
                parser.expectType(Token.OPERATOR);
                token = parser.currentToken();
            }
            if ((token == null) || (token.getType() == Token.OPERATOR && token.getValue().equals("end")))
                break;

            String name = parser.expectType(Token.NAME).getValue();
            List<?> value = readOperands(parser);
            token = parser.currentToken();
            if ((token.getType() == Token.OPERATOR) && (token.getValue().equals("dict"))) {
                // Example: /Private 5 dict ... reads the operands [5], then recurses to parse a
                // five-entry dictionary stored under Private.
                Map<String, Object> dicty = parseDict(parser, ((Token) value.get(0)).intValue());
                dict.put(name, dicty);
            } else if ((token.getType() == Token.OPERATOR) && (token.getValue().equals("array"))) {
                List<Object> list = parseArray(parser, ((Token) value.get(0)).intValue());
                dict.put(name, list);
            } else {
                dict.put(name, value);
            }
        }
        if (parser.currentToken() == null)
            return dict;

        parser.expectValue(Token.OPERATOR, "end");
        parser.expectOrPeek(Token.OPERATOR, "readonly", true);
        if (parser.expectOrPeek(Token.OPERATOR, "def", true) == null) {
        }

        return dict;
    }

    /**
     * Parses n sequences of dup index object put, followed by def. Each index must equal its
     * position, so an element tagged 3 at position 2 throws ParseException. Elements may
     * themselves be dictionaries or arrays.
     */
    private final List<Object> parseArray(TokenParser parser, int n) throws ParseException {
        List<Object> list = new ArrayList<>(n);

        parser.expectValue(Token.OPERATOR, "array");
        for (int i = 0; i < n; i++) {
            parser.expectValue(Token.OPERATOR, "dup");
            int index = parser.expectType(Token.NUMBER).intValue();

            if (i != index) throw new ParseException("Found object with index " + index + " at array position " + i, parser.position());

            // If the tokens end right after an index, the loop stops early and the list has fewer
            // than n elements.
            if (parser.currentToken() == null) break;

            List<Token> object = parseObject(parser);
            Token token = parser.currentToken();
            if (token.getType() == Token.OPERATOR && token.getValue().equals("dict")) {
                Map<String, Object> dict = parseDict(parser, object.get(0).intValue());
                list.add(dict);
            } else if (token.getType() == Token.OPERATOR && token.getValue().equals("array")) {
                List<Object> array = parseArray(parser, object.get(0).intValue());
                list.add(array);
            } else {
                list.add(object);
            }
            parser.expectValue(Token.OPERATOR, "put");
        }
        parser.expectValue(Token.OPERATOR, "def");

        return list;
    }

    /**
     * Reads an operand list, discards the operator that follows it, and returns only the operands.
     */
    private final List<Token> parseObject(TokenParser parser) throws ParseException {
        List<Token> operand = readOperandTokens(parser);
        skipOperator(parser);
        return operand;
    }

    @Override
    public Area getGlyphPath(int characterCode, String glyphName, String enc, boolean directionVertical) {
        // Both the parsed header and a Java font are needed; otherwise the inherited outline
        // lookup is used.
        if ((this.fontDict == null) || (this.glyphFont == null)) {
            return super.getGlyphPath(characterCode, glyphName, enc, directionVertical);
        }

        // Builds the outline from a glyph vector of glyphName laid out in glyphFont, with
        // antialiasing and fractional metrics on, and wraps it in an Area.
        Shape glyph = this.glyphFont.createGlyphVector(new FontRenderContext(null, true, true), glyphName).getOutline();
        return new Area(glyph);
    }

}
