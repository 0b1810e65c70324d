package welroren.secsignerext;

import org.apache.pdfbox.pdmodel.font.encoding.MacRomanEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Glyph names: the Adobe Glyph List (name to Unicode) and the names of character codes in the
 * simple font encodings (encoding type 0 MacRoman, 1 Standard, 2 WinAnsi).
 */
public final class GlyphList {

    private GlyphList() {
    }

    /** The Unicode text of a glyph name (also uniXXXX and uXXXX names), or null. */
    public static String toUnicode(String glyphName) {
        if (glyphName == null) {
            return null;
        }
        return org.apache.pdfbox.pdmodel.font.encoding.GlyphList.getAdobeGlyphList().toUnicode(glyphName);
    }

    /** The glyph name of a code in the encoding of the given type, or null. */
    public static String getGlyphName(int code, int encodingType) {
        if (code < 0 || code > 255) {
            return null;
        }
        String name;
        switch (encodingType) {
            case 0:
                name = MacRomanEncoding.INSTANCE.getName(code);
                break;
            case 2:
                name = WinAnsiEncoding.INSTANCE.getName(code);
                break;
            default:
                name = StandardEncoding.INSTANCE.getName(code);
                break;
        }
        return ".notdef".equals(name) ? null : name;
    }
}
