package welroren.secsignerext;

import java.awt.Color;

/**
 * The appearance of a comb text field: the characters centred one by one in equal cells across
 * the field.
 */
public final class CombTextAppearance {

    private CombTextAppearance() {
    }

    /**
     * @param text the value
     * @param rect the field rectangle
     * @param padding horizontal padding inside the field
     * @param comb the number of cells
     * @param fontSize the font size
     * @param fontKey the font resource name
     * @param color the text colour, black when null
     */
    public static String buildCombText(String text, PdfRectangle rect, float padding, float comb, float fontSize,
                                       String fontKey, Color color) {
        int cells = Math.max(1, Math.round(comb));
        float cellWidth = (rect.width - 2 * padding) / cells;
        float baseline = (rect.height - fontSize) / 2 + fontSize * 0.2f;
        StringBuilder sb = new StringBuilder("/Tx BMC\nq\nBT\n/").append(fontKey).append(' ').append(fontSize).append(" Tf\n");
        if (color != null) {
            sb.append(color.getRed() / 255f).append(' ').append(color.getGreen() / 255f).append(' ')
                    .append(color.getBlue() / 255f).append(" rg\n");
        } else {
            sb.append("0 g\n");
        }
        for (int i = 0; i < Math.min(cells, text.length()); i++) {
            String ch = text.substring(i, i + 1);
            float x = padding + i * cellWidth + (cellWidth - FontFactory.charWidth(FontFactory.FontName.Helvetica, fontSize, ch.charAt(0))) / 2;
            sb.append("1 0 0 1 ").append(x).append(' ').append(baseline).append(" Tm (")
                    .append(PdfCipher.escapeText(ch)).append(") Tj\n");
        }
        return sb.append("ET\nQ\nEMC\n").toString();
    }
}
