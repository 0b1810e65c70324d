/*
 * Holds a candidate signature rectangle with its score, the alignments used to place it, and the
 * page index and size copied from the page's text index. The bounds object is stored and returned
 * as is, so changes made through getBounds, as SignatureLocator.alignChunks makes, are seen by
 * every holder of the position.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class SignaturePosition {

    private final Rectangle2D bounds;
    private final float score;
    private final HorizontalAlignment hAlign;
    private final VerticalAlignment vAlign;
    private final int page;
    private final int pageWidth;
    private final int pageHeight;

    /**
     * Every numeric value is truncated toward zero, so a score of 0.87 becomes 0 and an x of 12.9
     * becomes 12.
     */
    public static Map<String, Object> toMap(@NotNull SignaturePosition position) {
        Objects.requireNonNull(position, "Cannot convert PDFSigPosPosition to a map. PDFSigPosPosition is null.");
        Map<String, Object> ret = new HashMap<>();
        ret.put("score", (int) position.getScore());
        ret.put("page", position.getPage());
        ret.put("x", (int) position.getBounds().getMinX());
        ret.put("y", (int) position.getBounds().getMinY());
        ret.put("width", (int) position.getBounds().getWidth());
        ret.put("height", (int) position.getBounds().getHeight());
        return ret;
    }

    /**
     * The page index is read only here and not kept, so the position stays fixed even if the
     * page's values change later.
     */
    public SignaturePosition(PageTextIndex pageContents, Rectangle2D bounds, float score, HorizontalAlignment hAlign, VerticalAlignment vAlign) {
        this.page = pageContents.getPageIndex();
        this.pageWidth = pageContents.getPageWidth();
        this.pageHeight = pageContents.getPageHeight();
        this.bounds = bounds;
        this.score = score;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public Rectangle2D getBounds() {
        return bounds;
    }

    public float getScore() {
        return score;
    }

    public HorizontalAlignment getHAlign() {
        return hAlign;
    }

    public VerticalAlignment getVAlign() {
        return vAlign;
    }

    public int getPage() {
        return page;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }
}
