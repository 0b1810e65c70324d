package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

/**
 * One word of extracted text with its place on the page.
 */
public class TextToken {

    private final String text;
    private final Rectangle2D bounds;

    public TextToken(String text, Rectangle2D bounds) {
        this.text = text;
        this.bounds = bounds;
    }

    public String getText() {
        return text;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    @Override
    public String toString() {
        return text;
    }
}
