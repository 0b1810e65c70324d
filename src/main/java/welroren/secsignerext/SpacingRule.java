package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

/**
 * Prefers placements that lie on the page: the score is the weight times the share of the
 * signature rectangle inside the page.
 */
public class SpacingRule extends ScoringRule {

    public SpacingRule() {
        super(0.0f, 500.0f);
    }

    @Override
    public float score(TextRegion baseRegion, PageTextIndex containingPage, Rectangle2D signaturePlaceRect) {
        double area = signaturePlaceRect.getWidth() * signaturePlaceRect.getHeight();
        if (area <= 0) {
            return 0;
        }
        Rectangle2D page = new Rectangle2D.Double(0, 0, containingPage.getPageWidth(), containingPage.getPageHeight());
        Rectangle2D inside = signaturePlaceRect.createIntersection(page);
        double insideArea = inside.isEmpty() ? 0 : inside.getWidth() * inside.getHeight();
        return (float) (getWeight() * insideArea / area);
    }
}
