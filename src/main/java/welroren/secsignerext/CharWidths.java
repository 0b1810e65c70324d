package welroren.secsignerext;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * Character widths, in units of the font size, of the standard fonts for the codes 0..255
 * (WinAnsi): Helvetica as the standard table and Helvetica-Bold as the alternative one. The last
 * entry is used for every character beyond the table.
 */
public final class CharWidths {

    public static final float[] STANDARD_WIDTHS = load("Helvetica");
    public static final float[] ALT_WIDTHS = load("Helvetica-Bold");

    private CharWidths() {
    }

    private static float[] load(String fontName) {
        float[] widths = new float[257];
        FontMetrics metrics = Standard14Fonts.getAFM(fontName);
        float average = metrics == null ? 556 : metrics.getAverageCharacterWidth();
        for (int code = 0; code < 256; code++) {
            String name = WinAnsiEncoding.INSTANCE.getName(code);
            float width = metrics == null || ".notdef".equals(name) ? 0 : metrics.getCharacterWidth(name);
            widths[code] = (width > 0 ? width : code < 32 ? 0 : average) / 1000f;
        }
        widths[256] = average / 1000f;
        return widths;
    }
}
