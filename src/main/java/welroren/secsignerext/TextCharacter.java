/*
 * A text region of kind 2 for one glyph, whose character code is the first character of the glyph
 * name. The glyph name must not be empty, or charAt throws. order starts at 0 and is set by
 * callers, and isSpace compares the code with a space.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

public class TextCharacter extends TextRegion {
    private final GlyphInfo glyph;
    private final char charCode;
    private int order;

    public TextCharacter(Rectangle2D bounding, int index, GlyphInfo glyph) {
        super(bounding, index);
        this.glyph = glyph;
        this.charCode = glyph.getName().charAt(0);
        this.kind = 2;
        this.order = 0;
    }

    public char getCharCode() {
        return charCode;
    }

    @Override
    public String toString() {
        return glyph.getName();
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }

    public boolean isSpace() {
        return this.charCode == ' ';
    }

    public GlyphInfo getGlyph() {
        return glyph;
    }
}
