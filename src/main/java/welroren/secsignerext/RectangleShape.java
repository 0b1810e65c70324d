/*
 * Page widget that writes a filled and/or stroked rectangle into a page content stream. validate
 * requires a positive size and at least one of fillColor and strokeColor. appendContent sets
 * whichever colors are present, emits an re path from the widget bounds converted by the page
 * writer, and then picks the painting operator.
 */
package welroren.secsignerext;

import java.awt.Rectangle;

public class RectangleShape extends PageWidget {

    @Override
    public void validate() {
        super.validate();

        if (getWidth() <= 0) {
            throw new IllegalStateException("width cannot be equal or less than 0");
        }
        if (getHeight() <= 0) {
            throw new IllegalStateException("height cannot be equal or less than 0");
        }

        if (this.fillColor == null && this.strokeColor == null) {
            throw new IllegalStateException("Both fillColor and strokeColor cannot be null");
        }
    }

    @Override
    public void appendContent(PdfPagesBuilder documentBuilder, PageWriter pageWriter, StringBuilder builder) {
        super.appendContent(documentBuilder, pageWriter, builder);

        Rectangle rectangle = pageWriter.toPdfRectangle(getBounds());

        if (fillColor != null) {
            builder.append(ColorFormatter.formatColor(fillColor))
                    .append(" rg\n");
        }
        if (strokeColor != null) {
            builder.append(ColorFormatter.formatColor(strokeColor))
                    .append(" RG\n");
        }

        // The y value subtracts the height, taking rectangle.y as the top edge and giving re its
        // lower-left corner; for example, y 700 and height 50 give 650.
        builder.append(rectangle.x)
                .append(" ")
                .append(rectangle.y - rectangle.height)
                .append(" ")
                .append(rectangle.width)
                .append(" ")
                .append(rectangle.height)
                .append(" re\n");

        // f fills only, S strokes only, and B fills then strokes. validate rules out both colors
        // being null, so B is reached only when both are set.
        if (fillColor != null && strokeColor == null) {
            builder.append("f\n");
        } else if (strokeColor != null && fillColor == null) {
            builder.append("S\n");
        } else {
            builder.append("B\n");
        }
    }
}
