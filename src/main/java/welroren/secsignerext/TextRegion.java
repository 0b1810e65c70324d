package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Descriptor of region occupied by some element on page.
 */
public class TextRegion {

    private Rectangle2D bounds;
    private int index;
    protected int depth;

    private List<TextRegion> children;

    /**
     * 1 = just normal page element,
     * 2 = character,
     * 3 = text match (line)
     */
    public int kind = 1;


    /**
     * X coordinate four fifths of the way across the bounds, used as the right edge in overlap tests.
     */
    double anchorX;
    double minX;
    double width;

    protected TextRegion() {
        this(null, -1);
    }

    public TextRegion(Rectangle2D bounds, int index) {
        this(bounds, index, Collections.emptyList());
    }

    public TextRegion(Rectangle2D bounds, int index, List<? extends TextRegion> children) {
        setBounds(bounds);
        setIndex(index);
        this.children = new ArrayList<>(children);
    }

    /**
     * Recursively check if given text region is a descendant of this text region.
     * E.g. element is part of line.
     * @param region Text region (either character, match or line of text).
     * @return True if this text region is inside current text region.
     */
    public boolean hasDescendant(TextRegion region) {
        for(TextRegion child : getChildren()) {
            if (child == region) {
                return true;
            }

            if (child.hasDescendant(region)) {
                return true;
            }
        }

        return false;
    }

    protected void setBounds(Rectangle2D bounds) {
        this.bounds = bounds;
        if (bounds == null) {
            anchorX = 0;
            width = 0;
            minX = 0;
        } else {
            minX = bounds.getX();
            width = bounds.getWidth();
            anchorX = minX + width - width / 5;
        }
    }

    protected void setIndex(int index) {
        this.index = index;
    }

    protected void setChildren(List<? extends TextRegion> children) {
        this.children = new ArrayList<>(children);
    }

    public Rectangle2D getBounds() {
        return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
    }

    public double getCenterX() {
        return bounds.getCenterX();
    }
    public <RO extends TextRegion> RO findFirstOverlap(List<RO> chars) {
        TextRegion each;
        for(var it = chars.iterator(); it.hasNext(); ) {
            each = it.next();
            if (this.overlapsHorizontally(each)) {
                return (RO) each;
            }
        }

        return null;
    }

    public boolean overlapsHorizontally(TextRegion other) {
        return !(anchorX < other.minX) && !(minX > other.anchorX);
    }

    public int getIndex() {
        return index;
    }

    final void setDepth(int depth) {
        this.depth = depth;
    }

    public List<TextRegion> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public String toString() {
        return String.valueOf(bounds);
    }

    public void clearChildren() {
        children.clear();
        children = null;
    }
}
