/*
 * Emits a marked-content block with a clip rectangle the size of the field, then the font, fill
 * colour, leading and start point, then one "Tj T*" per line from wrap. Each T* moves down by the
 * leading, so lines stack from the top. The line width comes from an average glyph width rather
 * than real font metrics.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the appearance stream of a multi-line text field: the text wrapped at word boundaries
 * into the field rectangle, one line under the other, starting at the top.
 */
public final class TextAppearanceBuilder {

    private static final float FONT_SIZE = 10f;
    /** Average glyph width of the standard sans-serif font, in text space units per point. */
    private static final float AVERAGE_GLYPH_WIDTH = 0.5f;

    private TextAppearanceBuilder() {
    }

    public static String buildMultiline(String text, PdfRectangle rect, float textX, float paddingV,
                                        float paddingH, String fontName, Color color) {
        float lineHeight = FONT_SIZE * 1.15f;
        // Example: width 100 and paddingH 2 give 96 / 5 = 19 characters. The floor of 1 keeps wrap
        // from looping forever on a long word.
        int maxChars = Math.max(1, (int) ((rect.width - 2 * paddingH) / (FONT_SIZE * AVERAGE_GLYPH_WIDTH)));
        StringBuilder sb = new StringBuilder("/Tx BMC\nq\n0 0 ").append(rect.width).append(' ')
                .append(rect.height).append(" re W n\nBT\n/").append(fontName == null ? "Helv" : fontName)
                .append(' ').append(FONT_SIZE).append(" Tf\n");
        if (color != null) {
            // The 0 to 255 channels are scaled to 0 to 1 for rg. Without a colour, "0 g" fills
            // black.
            sb.append(color.getRed() / 255f).append(' ').append(color.getGreen() / 255f).append(' ')
                    .append(color.getBlue() / 255f).append(" rg\n");
        } else {
            sb.append("0 g\n");
        }
        sb.append(lineHeight).append(" TL\n").append(textX + paddingH).append(' ')
                .append(rect.height - paddingV - FONT_SIZE).append(" Td\n");
        // Null text wraps like "", which yields one empty line and so one empty Tj.
        for (String line : wrap(text == null ? "" : text, maxChars)) {
            sb.append('(').append(PdfCipher.escapeText(line)).append(") Tj T*\n");
        }
        return sb.append("ET\nQ\nEMC\n").toString();
    }

    static List<String> wrap(String text, int maxChars) {
        List<String> lines = new ArrayList<>();
        // The limit -1 keeps trailing empty strings, so "a\n" gives the lines "a" and "".
        for (String paragraph : text.split("\r\n|\r|\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Splits words longer than a line into hard pieces. With maxChars 5, "abcdefghij"
                // adds "abcde", then "fghij" fits and is placed like any word.
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                // Needs room for the separating space too.
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // Adds each paragraph's last line even when empty, so blank input lines survive.
            lines.add(line.toString());
        }
        return lines;
    }
}
