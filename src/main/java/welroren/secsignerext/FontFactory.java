package welroren.secsignerext;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.text.ParseException;
import java.util.Locale;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

/**
 * The standard fonts: their PDF font dictionaries, their metrics (from the standard AFM files)
 * and Java fonts that stand in for fonts that are not embedded.
 */
public final class FontFactory {

    /** The standard 14 fonts by their PDF base font names. */
    public enum FontName {
        Helvetica("Helvetica"), HelveticaBold("Helvetica-Bold"), HelveticaOblique("Helvetica-Oblique"),
        HelveticaBoldOblique("Helvetica-BoldOblique"), TimesRoman("Times-Roman"), TimesBold("Times-Bold"),
        TimesItalic("Times-Italic"), TimesBoldItalic("Times-BoldItalic"), Courier("Courier"),
        CourierBold("Courier-Bold"), CourierOblique("Courier-Oblique"), CourierBoldOblique("Courier-BoldOblique"),
        Symbol("Symbol"), ZapfDingbats("ZapfDingbats");

        private final String name;

        FontName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private static final FontRenderContext RENDER_CONTEXT = new FontRenderContext(null, true, true);

    private FontFactory() {
    }

    /**
     * A Java font of the given size for a PDF font name: the family from the name (sans serif,
     * serif or monospaced), the style from Bold, Italic and Oblique in it.
     */
    public static Font createJavaFont(String pdfFontName, int size) {
        String name = pdfFontName == null ? "" : pdfFontName.toLowerCase(Locale.ROOT);
        String family = Font.SANS_SERIF;
        if (name.contains("times") || name.contains("serif") && !name.contains("sans") || name.contains("roman")
                || name.contains("georgia") || name.contains("garamond")) {
            family = Font.SERIF;
        } else if (name.contains("courier") || name.contains("mono")) {
            family = Font.MONOSPACED;
        } else if (name.contains("zapf") || name.contains("dingbat")) {
            family = "Dialog";
        }
        int style = Font.PLAIN;
        if (name.contains("bold") || name.contains("black") || name.contains("heavy")) {
            style |= Font.BOLD;
        }
        if (name.contains("italic") || name.contains("oblique")) {
            style |= Font.ITALIC;
        }
        return new Font(family, style, Math.max(1, size));
    }

    public static Font getFont(String pdfFontName, int size) {
        return createJavaFont(pdfFontName, size);
    }

    /**
     * The width of a character code (WinAnsi) as a fraction of the font size: from the metrics of
     * the standard font the name maps to, else from the Java stand-in font; -1 when unknown.
     */
    public static float getGlyphWidth(String pdfFontName, int javaStyle, int code) {
        String glyph = code >= 0 && code < 256 ? WinAnsiEncoding.INSTANCE.getName(code) : null;
        FontMetrics metrics = pdfFontName == null ? null : Standard14Fonts.getAFM(mappedName(pdfFontName, javaStyle));
        if (metrics != null && glyph != null && !".notdef".equals(glyph)) {
            float width = metrics.getCharacterWidth(glyph);
            if (width > 0) {
                return width / 1000f;
            }
        }
        if (glyph == null || ".notdef".equals(glyph)) {
            return -1;
        }
        String text = GlyphList.getAdobeGlyphList().toUnicode(glyph);
        if (text == null) {
            return -1;
        }
        Font font = createJavaFont(pdfFontName, 1000).deriveFont(javaStyle);
        return (float) font.getStringBounds(text, RENDER_CONTEXT).getWidth() / 1000f;
    }

    private static String mappedName(String pdfFontName, int javaStyle) {
        if (Standard14Fonts.containsName(pdfFontName)) {
            return pdfFontName;
        }
        Font font = createJavaFont(pdfFontName, 1);
        int style = font.getStyle() | javaStyle;
        String base = Font.SERIF.equals(font.getFamily()) ? "Times" : Font.MONOSPACED.equals(font.getFamily()) ? "Courier"
                : "Helvetica";
        boolean bold = (style & Font.BOLD) != 0;
        boolean italic = (style & Font.ITALIC) != 0;
        if ("Times".equals(base)) {
            return bold && italic ? "Times-BoldItalic" : bold ? "Times-Bold" : italic ? "Times-Italic" : "Times-Roman";
        }
        String slant = "Oblique";
        return base + (bold && italic ? "-Bold" + slant : bold ? "-Bold" : italic ? "-" + slant : "");
    }

    /** Width of a character in a standard font at the given size. */
    public static float charWidth(FontName font, float fontSize, char c) {
        FontMetrics metrics = Standard14Fonts.getAFM(font.getName());
        String glyph = GlyphList.getAdobeGlyphList().codePointToName(c);
        float width = metrics == null ? 0 : metrics.getCharacterWidth(glyph);
        if (width <= 0 && metrics != null) {
            width = metrics.getAverageCharacterWidth();
        }
        return width * fontSize / 1000f;
    }

    /** Width of a text at the given size, with the standard (Helvetica) or the alternative (bold) widths. */
    public static float measureWidth(float fontSize, String text, boolean alternative) {
        return PdfStrings.measureWidthFor(text, fontSize, alternative);
    }

    /** The font dictionary of a standard font (Type1, WinAnsiEncoding) under a resource name. */
    public static PdfDictionary createFont(FontName font, String alias, PdfDocument document) throws ParseException {
        PdfDictionary dict = new PdfDictionary(document);
        dict.putEntry(PdfName.TYPE, PdfName.FONT);
        dict.putEntry("Subtype", new PdfName("Type1"));
        dict.putEntry(PdfName.BASE_FONT, new PdfName(font.getName()));
        if (font != FontName.Symbol && font != FontName.ZapfDingbats) {
            dict.putEntry(PdfName.ENCODING, new PdfName("WinAnsiEncoding"));
        }
        dict.putEntry("Name", new PdfName(alias));
        return dict;
    }

    /** Helvetica under the resource name. */
    public static PdfDictionary createFontDictionary(String alias, PdfDocument document) throws ParseException {
        return createFont(FontName.Helvetica, alias, document);
    }

    /** Helvetica-Oblique under the resource name. */
    public static PdfDictionary createFontObject(String alias, PdfDocument document) throws ParseException {
        return createFont(FontName.HelveticaOblique, alias, document);
    }

    /** Helvetica-Bold under the resource name. */
    public static PdfDictionary createFontReference(String alias, PdfDocument document) throws ParseException {
        return createFont(FontName.HelveticaBold, alias, document);
    }
}
