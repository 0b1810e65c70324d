package welroren.secsignerext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFCIDFont;
import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.cff.CFFParser;
import org.apache.fontbox.cff.CFFType1Font;
import org.apache.fontbox.type1.Type1Font;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * An embedded PostScript font program: a bare CFF font (FontFile3, Type1C or CIDFontType0C) or a
 * Type 1 font (FontFile). The outlines come in glyph space of 1000 units per em; the parsing of
 * the programs is done by Apache FontBox.
 */
public class FontProgram extends EmbeddedFont {

    /** The outlines are taken from the font program (glyph space, scaled by the font matrix). */
    protected boolean outlineFont;
    /** The font file entry of the descriptor the program comes from (FontFile, FontFile3). */
    protected String fileKey;
    /** The clear-text part of a Type 1 program. */
    protected byte[] cleartextHeader;
    /** The eexec-encrypted part of a Type 1 program. */
    protected byte[] encryptedData;

    private CFFFont cffFont;
    private Type1Font type1Font;

    public FontProgram(FontType fontType, String fileKey, byte[] fontData) {
        super(fontType, fileKey, fontData);
        this.fileKey = fileKey == null ? "" : fileKey;
        this.outlineFont = true;
    }

    @Override
    protected void initFont(PdfFontImpl font) throws ParseException {
        parseFont(font);
        embedded = cffFont != null || type1Font != null;
    }

    /** Parses the program: CFF data, a PFB file or the two parts of a Type 1 program. */
    protected void parseFont(PdfFontImpl font) throws ParseException {
        try {
            if (fontData.length > 4 && fontData[0] == 1 && fontData[1] == 0) {
                List<CFFFont> fonts = new CFFParser().parse(new RandomAccessReadBuffer(fontData));
                if (!fonts.isEmpty()) {
                    cffFont = fonts.get(0);
                    if (cffFont instanceof CFFType1Font && ((CFFType1Font) cffFont).getEncoding() != null) {
                        encodings = new String[256];
                        for (Map.Entry<Integer, String> entry
                                : ((CFFType1Font) cffFont).getEncoding().getCodeToNameMap().entrySet()) {
                            if (entry.getKey() >= 0 && entry.getKey() < 256) {
                                encodings[entry.getKey()] = entry.getValue();
                            }
                        }
                    }
                }
            } else if ((fontData[0] & 0xff) == 0x80) {
                type1Font = Type1Font.createWithPFB(fontData);
            } else {
                splitType1();
                type1Font = Type1Font.createWithSegments(cleartextHeader, encryptedData);
            }
            if (type1Font != null && type1Font.getEncoding() != null) {
                encodings = new String[256];
                for (Map.Entry<Integer, String> entry : type1Font.getEncoding().getCodeToNameMap().entrySet()) {
                    if (entry.getKey() >= 0 && entry.getKey() < 256) {
                        encodings[entry.getKey()] = entry.getValue();
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new ParseException("Cannot read the embedded font program " + fontName + ": " + e.getMessage(), 0);
        }
    }

    /** Splits a Type 1 program after "eexec" into clear text and the encrypted part. */
    private void splitType1() {
        int index = PdfDocument.indexOf(fontData, "eexec", 0, fontData.length);
        int split = index < 0 ? fontData.length : index + 5;
        while (split < fontData.length && (fontData[split] == '\r' || fontData[split] == '\n')) {
            split++;
        }
        cleartextHeader = java.util.Arrays.copyOfRange(fontData, 0, split);
        encryptedData = java.util.Arrays.copyOfRange(fontData, split, fontData.length);
    }

    @Override
    public Area getGlyphOutline(int glyphId, String glyphName, String encoding, boolean tolerant) {
        return getGlyphPath(glyphId, encoding, glyphName, tolerant);
    }

    /**
     * The outline of a glyph: by CID or glyph id for CID-keyed CFF fonts, by glyph name otherwise
     * (the name of the code, or the name of the Unicode character).
     */
    public Area getGlyphPath(int characterCode, String glyphName, String unicode, boolean vertical) {
        try {
            GeneralPath path = null;
            if (cffFont instanceof CFFCIDFont) {
                path = ((CFFCIDFont) cffFont).getType2CharString(characterCode).getPath();
            } else if (cffFont instanceof CFFType1Font) {
                CFFType1Font cff = (CFFType1Font) cffFont;
                String name = pickName(glyphName, unicode, cff.nameToGID(glyphName == null ? "" : glyphName) > 0);
                path = name != null ? cff.getPath(name) : cff.getType2CharString(characterCode).getPath();
            } else if (type1Font != null) {
                String name = pickName(glyphName, unicode, glyphName != null && type1Font.hasGlyph(glyphName));
                path = name == null ? null : type1Font.getPath(name);
            }
            if (path == null) {
                return null;
            }
            Area area = new Area(path);
            List<Number> matrix = cffFont != null ? cffFont.getFontMatrix() : type1Font.getFontMatrix();
            if (matrix != null && matrix.size() >= 4 && Math.abs(matrix.get(0).doubleValue() - 0.001) > 1e-6) {
                area.transform(AffineTransform.getScaleInstance(matrix.get(0).doubleValue() * 1000,
                        matrix.get(3).doubleValue() * 1000));
            }
            return area;
        } catch (IOException | RuntimeException e) {
            Logger.logWarning("No outline for glyph " + characterCode + " of " + fontName + ": " + e.getMessage());
            return null;
        }
    }

    private static String pickName(String glyphName, String unicode, boolean known) throws IOException {
        if (known) {
            return glyphName;
        }
        if (unicode != null && !unicode.isEmpty()) {
            return org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList()
                    .codePointToName(unicode.codePointAt(0));
        }
        return glyphName;
    }

    /** Type 1 decryption (eexec key 55665, charstrings 4330) in place; the first n bytes are random. */
    public static byte[] decrypt(byte[] data, int key, int n) {
        int r = key;
        for (int i = 0; i < data.length; i++) {
            int cipher = data[i] & 0xff;
            data[i] = (byte) (cipher ^ (r >> 8));
            r = ((cipher + r) * 52845 + 22719) & 0xffff;
        }
        return data;
    }

    /** True when the first bytes are not all hex digits or whitespace. */
    public static boolean isBinary(byte[] data) {
        for (int i = 0; i < Math.min(4, data.length); i++) {
            if (Character.digit(data[i], 16) < 0 && !Character.isWhitespace(data[i])) {
                return true;
            }
        }
        return false;
    }

    public static byte[] hexToBinary(byte[] hex) {
        byte[] out = new byte[hex.length / 2];
        int n = 0;
        int high = -1;
        for (byte b : hex) {
            int digit = Character.digit(b, 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                out[n++] = (byte) (high << 4 | digit);
                high = -1;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** The operands before the next operator; arrays and procedures are read with their brackets. */
    protected List<Token> readOperandTokens(TokenParser parser) throws ParseException {
        List<Token> tokens = new ArrayList<>();
        int depth = 0;
        while (parser.currentToken() != null) {
            Token token = parser.currentToken();
            if (depth == 0 && token.getType() == Token.OPERATOR) {
                break;
            }
            if (token.getType() == Token.ARRAY_START || token.getType() == Token.PROC_START) {
                depth++;
            } else if ((token.getType() == Token.ARRAY_END || token.getType() == Token.PROC_END) && depth > 0) {
                depth--;
            }
            tokens.add(parser.nextToken());
        }
        return tokens;
    }

    protected List<Object> readOperands(TokenParser parser) throws ParseException {
        return new ArrayList<>(readOperandTokens(parser));
    }

    /** Reads past the operator that follows the operands. */
    protected void skipOperator(TokenParser parser) throws ParseException {
        if (parser.currentToken() != null && parser.currentToken().getType() == Token.OPERATOR) {
            parser.nextToken();
        }
    }
}
