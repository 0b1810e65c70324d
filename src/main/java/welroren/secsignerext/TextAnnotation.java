/*
 * Page widget that writes multi-line text into a content stream, one Tm-positioned Tj per line
 * between BT and ET. The text, font and font-size setters each recompute the widget bounds from
 * per-character widths. The constructor sets 12 pt Helvetica in black.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Point;

public class TextAnnotation extends PageWidget {

    private String text;
    private FontFactory.FontName font;
    private int fontSize;

    public TextAnnotation() {
        this.setFontSize(12);
        this.setStrokeColor(Color.black);
        this.setFont(FontFactory.FontName.Helvetica);
    }

    @Override
    public void validate() {
        super.validate();

        if (text == null) {
            throw new IllegalStateException("text cannot be null");
        }
        if (font == null) {
            throw new IllegalStateException("font cannot be null");
        }
        if (fontSize <= 0) {
            throw new IllegalStateException("fontSize cannot be less than 0");
        }
        if (strokeColor == null) {
            throw new IllegalStateException("strokecolor cannot be null");
        }
    }

    @Override
    public void appendContent(PdfPagesBuilder documentBuilder, PageWriter pageWriter, StringBuilder builder) {
        super.appendContent(documentBuilder, pageWriter, builder);

        // Draw text
        builder.append(ColorFormatter.formatColor(this.strokeColor)).append(" rg\n");

        // adj is an extra downward offset added to every line; it is zero here.
        int adj = 0;
		Point point = pageWriter.toPdfPoint(getLocation());
		builder.append("BT\n");
		builder.append("/").append(pageWriter.getFontResourceName(font)).append(" ").append(fontSize).append(" Tf\n");
		String[] lines = getLines();
		for (int i = 0; i < lines.length; i++){
            final String line = lines[i];
			builder.append("1 0 0  1 ").append(point.x).append(" ").append(point.y - fontSize * (i + 1) - adj).append(" Tm\n");
			// Each line goes through PdfStrings.escape before it is placed inside the
			// literal-string parentheses.
			builder.append("(").append(PdfStrings.escape(line, null)).append(") Tj\n");
		}
		builder.append("ET\n");
    }

    private final String[] getLines() {
        // With no text this returns an empty array, so updateSize and appendContent do no per-line
        // work. This lets the constructor's setters run before any text exists.
        return (getText() == null) ? StringUtil.emptyStrings : getText().split("\n");
    }

    /**
     * Width is the widest line, found by summing charWidth for each character at the current font
     * and size. Height is fontSize per line, so two lines at 12 give 24. Both values are truncated
     * to int when stored in the bounds.
     */
    private final void updateSize() {
        float w = 0, h = 0;
        String[] lines = getLines();
        for (String line : lines) {
			float lw = 0;
            for (char aChar : line.toCharArray()) {
				lw += FontFactory.charWidth(getFont(), getFontSize(), aChar);
            }
            if (lw > w) w = lw;
			h += getFontSize();
		}
		getBounds().setSize((int) w, (int) h);
    }

    public String getText() {
        return text;
    }

    public TextAnnotation setText(String text) {
        this.text = text;
        updateSize();

        return this;
    }

    public FontFactory.FontName getFont() {
        return font;
    }

    public TextAnnotation setFont(FontFactory.FontName font) {
        this.font = font;
        updateSize();

        return this;
    }

    public int getFontSize() {
        return fontSize;
    }

    public TextAnnotation setFontSize(int fontSize) {
        this.fontSize = fontSize;
        updateSize();

        return this;
    }


}
