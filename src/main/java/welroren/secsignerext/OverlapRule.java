/*
 * Scores a proposed signature rectangle by how much of it would lie over other text regions on the
 * page. More overlap lowers the result.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class OverlapRule extends ScoringRule {

    public OverlapRule() {
        super(0.0f, 1000.0f);
    }

    @Override
    public float score(TextRegion baseRegion, PageTextIndex containingPage, Rectangle2D signaturePlaceRect) {
        List<TextRegion> regions = containingPage.getRegions();
        float score = 0.0f;
        // Regions that are the base region itself or one of its descendants are skipped. Every
        // other region adds the fraction of the rectangle it covers, so two regions that each
        // cover a quarter sum to 0.5.
        for (TextRegion region : regions) {
            if (baseRegion.equals(region))
                continue;
            else if (baseRegion.hasDescendant(region))
                continue;
            if (signaturePlaceRect.intersects(region.getBounds())) {
                Rectangle2D intersection = signaturePlaceRect.createIntersection(region.getBounds());
                double intersetionArea = intersection.getWidth() * intersection.getHeight();
                double baseRegionArea = signaturePlaceRect.getWidth() * signaturePlaceRect.getHeight();
                score = (float) (score + intersetionArea / baseRegionArea);
            }
        }
        // The penalty is the weight times the summed fraction, capped at 1000. A rectangle that
        // overlaps nothing therefore scores the full weight.
        return getWeight() - Math.min(getWeight() * score, 1000);
    }

}
