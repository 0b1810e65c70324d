package welroren.secsignerext;

import java.awt.Color;

/**
 * One line of text to be written into a content stream: text, font resource and size, an optional
 * ToUnicode map for hex-encoded fonts and a suffix appended after the text operators.
 */
public class TextLine {

    private String text = "";
    private float fontSize = 10f;
    private String fontResource = "F1";
    private String suffix = "";
    private ToUnicodeMap mapper;

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontResource(String fontResource) {
        this.fontResource = fontResource;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix == null ? "" : suffix;
    }

    public void setMapper(ToUnicodeMap mapper) {
        this.mapper = mapper;
    }

    /** "BT /font size Tf x y Td (text) Tj ET", in the colour when one is given. */
    public String toContentStream(int x, int y, Color color) {
        StringBuilder sb = new StringBuilder("BT\n");
        if (color != null) {
            sb.append(color.getRed() / 255f).append(' ').append(color.getGreen() / 255f).append(' ')
                    .append(color.getBlue() / 255f).append(" rg\n");
        }
        sb.append('/').append(fontResource).append(' ').append(fontSize).append(" Tf\n")
                .append(x).append(' ').append(y).append(" Td\n");
        if (mapper != null) {
            sb.append('<').append(PdfStrings.toHexString(text, mapper)).append("> Tj\n");
        } else {
            sb.append('(').append(PdfStrings.escape(text, null)).append(") Tj\n");
        }
        return sb.append("ET\n").append(suffix).toString();
    }
}
