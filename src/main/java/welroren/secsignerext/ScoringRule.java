package welroren.secsignerext;

import java.awt.geom.Rectangle2D;

/**
 * A rule that scores a candidate signature placement on a page; SignatureMethod adds the scores
 * of its rules and keeps the best placement.
 */
public abstract class ScoringRule {

    private final float minimum;
    private final float weight;

    protected ScoringRule(float minimum, float weight) {
        this.minimum = minimum;
        this.weight = weight;
    }

    public float getMinimum() {
        return minimum;
    }

    public float getWeight() {
        return weight;
    }

    /**
     * @param baseRegion the text region the placement belongs to
     * @param containingPage the text index of the page
     * @param signaturePlaceRect the placed signature rectangle
     * @return the score of the placement, higher is better
     */
    public abstract float score(TextRegion baseRegion, PageTextIndex containingPage, Rectangle2D signaturePlaceRect);
}
