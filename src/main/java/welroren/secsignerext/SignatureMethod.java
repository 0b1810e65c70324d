/*
 * Base class for strategies that find candidate signature rectangles on a page; each subclass
 * supplies findPositions. This class keeps the layout that placeRect uses to size and place a box
 * next to a matched region. It scores candidates with two rules, plus an optional proximity factor
 * based on an expected location. An instance keeps state across pages: pickBest picks one page's
 * top candidate, remembers it so later calls skip the same rectangle, and updates the overall best
 * that getBest returns. setExpectation only affects scores when area scoring is turned on.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class SignatureMethod {

    private double width;
    private double height;
    private HorizontalAlignment hAlign;
    private VerticalAlignment vAlign;
    /**
     * A candidate's score is the sum of both rules' results.
     */
    private final ScoringRule[] scoringRules = new ScoringRule[]{new OverlapRule(), new SpacingRule()};
    /**
     * Filled only by non-headless pickBest calls, and consulted only to skip a rectangle already
     * chosen on the same page.
     */
    private final List<SignaturePosition> chosenPositions = new ArrayList<>();
    private SignaturePosition bestPosition;
    /**
     * The expectation fields are set together by setExpectation and read only by computeScore.
     * They stay 0 until that call.
     */
    private long expectedPage;
    private long expectedX;
    private long expectedY;
    private long expectedHeight;
    private long expectedWidth;
    private long pageHeight;
    private long pageWidth;
    private boolean scoreByArea;

    protected SignatureMethod() {
    }

    public abstract List<? extends SignaturePosition> findPositions(PageTextIndex containingPage, boolean headless);

    public void setLayout(double width, double height, HorizontalAlignment hAlign, VerticalAlignment vAlign) {
        this.width = width;
        this.height = height;
        this.hAlign = hAlign;
        this.vAlign = vAlign;
    }

    public void setExpectation(long expectedPage, long expectedY, long expectedX, long expectedWidth, long expectedHeight,
                               long expectedPageWidth, long expectedPageHeight, boolean scoreByArea) {
        this.expectedPage = expectedPage;
        this.expectedY = expectedY;
        this.expectedX = expectedX;
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
        this.pageWidth = expectedPageWidth;
        this.pageHeight = expectedPageHeight;
        this.scoreByArea = scoreByArea;
    }

    /**
     * Keeps the highest score, with ties going to the earlier candidate. The first candidate is
     * always accepted, so a page whose scores are all zero or less still yields a pick.
     * findPositions is called with headless false; the headless parameter here only controls the
     * duplicate check and the recording. Only bounds exactly equal to an earlier choice on the
     * same page are skipped, not bounds that merely overlap.
     */
    public SignaturePosition pickBest(PageTextIndex containingPage, boolean headless) {
        SignaturePosition bestPosition = null;
        float bestScore = 0f;
        for (SignaturePosition signaturePosition : findPositions(containingPage, false)) {
            if (signaturePosition.getScore() > bestScore || bestPosition == null) {
                boolean overlapping = false;
                if (!headless) {
                    for (SignaturePosition chosenPosition : chosenPositions) {
                        if (chosenPosition.getPage() == signaturePosition.getPage()) {
                            if (chosenPosition.getBounds().equals(signaturePosition.getBounds())) {
                                overlapping = true;
                                break;
                            }
                        }
                    }
                }
                if (!overlapping) {
                    bestPosition = signaturePosition;
                    bestScore = signaturePosition.getScore();
                }
            }
        }
        if (!headless && bestPosition != null)
            chosenPositions.add(bestPosition);
        if (bestPosition != null) {
            // The overall best is replaced only by a strictly higher score, so an equal later
            // score keeps the earlier pick.
            if (this.bestPosition == null) {
                this.bestPosition = bestPosition;
            } else if (this.bestPosition.getScore() < bestPosition.getScore()) {
                this.bestPosition = bestPosition;
            }
        }
        return bestPosition;
    }

    public SignaturePosition getBest() {
        return bestPosition;
    }

    /**
     * If either alignment is unset, baseRect itself is returned. Otherwise START and END line the
     * box up with the base's min x and max x edges, LEFT and RIGHT place it just outside those
     * edges, and CENTER centres it. For vertical placement, TOP ends the box 5 units before the
     * base's min y, BOTTOM starts it 5 units past its max y, and CENTER centres it. For example, a
     * base of (100, 200, 50, 10), an 80x30 box, RIGHT and BOTTOM give (150, 215, 80, 30).
     */
    public Rectangle2D placeRect(PageTextIndex containingPage, Rectangle2D baseRect) {
        double x = 0;
        double y = 0;
        if (hAlign == null || vAlign == null)
            return baseRect;
        switch (hAlign) {
            case START -> x = baseRect.getMinX();
            case END -> x = baseRect.getMaxX() - width;
            case LEFT -> x = baseRect.getMinX() - width;
            case RIGHT -> x = baseRect.getMaxX();
            case CENTER -> x = baseRect.getCenterX() - width / 2;
        }
        switch (vAlign) {
            case TOP -> y = baseRect.getMinY() - height - 5;
            case BOTTOM -> y = baseRect.getMaxY() + 5;
            case CENTER -> y = baseRect.getCenterY() - height / 2;
        }
        Rectangle2D ret = new Rectangle2D.Double();
        ret.setFrame(x, y, width, height);
        // The box is then clamped to the page. Negative x or y becomes 0, and any overflow past
        // the page width or height is shifted back. The far-edge checks run last, so a box larger
        // than the page ends with a negative origin.
        if (ret.getMinX() < 0) {
            ret.setFrame(0, ret.getMinY(), ret.getWidth(), ret.getHeight());
        }
        if (ret.getMinY() < 0) { // shift to bottom
            ret.setFrame(ret.getMinX(), 0, ret.getWidth(), ret.getHeight());
        }
        if (ret.getMaxX() > containingPage.getPageWidth()) {
            double rightShift = ret.getMaxX() - containingPage.getPageWidth();
            ret.setFrame(ret.getMinX() - rightShift, ret.getMinY(), ret.getWidth(), ret.getHeight());
        }
        if (ret.getMaxY() > containingPage.getPageHeight()) {
            double topShift = ret.getMaxY() - containingPage.getPageHeight();
            ret.setFrame(ret.getMinX(), ret.getMinY() - topShift, ret.getWidth(), ret.getHeight());
        }
        return ret;
    }

    /**
     * Adds up all rule scores. When scoreByArea is set, the sum is multiplied by computeScore's
     * factor, which lies between 0 and 1.
     */
    protected float scoreCandidate(PageTextIndex containingPage, TextRegion baseRegion) {
        float score = 0;
        for (ScoringRule rule : scoringRules) {
            Rectangle2D placeRect = placeRect(containingPage, baseRegion.getBounds());
            if (placeRect != null)
                score += rule.score(baseRegion, containingPage, placeRect);
        }
        if (scoreByArea)
            return score * computeScore(baseRegion, containingPage);
        return score;
    }

    /**
     * Blends four closeness values and clamps the result to 0..1, with weights 0.2 for page, 0.5
     * for vertical position, 0.15 for horizontal position and 0.15 for size. Each closeness value
     * is 1/(1+d/s). For the page, s is 1, so finding the region one page late gives 0.5. For
     * positions, s is a tenth of the mean of the expected and actual page size. For size, s is the
     * expected dimension, or 1 if that is smaller.
     */
    private final float computeScore(@NotNull TextRegion baseRegion, @NotNull PageTextIndex containingPage) {
        // Page proximity.
        float pageProx = 1.0f / (1 + Math.abs(expectedPage - containingPage.getPageIndex()));
        // Vertical proximity.
        float pageHeight = containingPage.getPageHeight();
        // Adding page height times page index makes y positions document-wide, so a gap across a
        // page boundary counts the full page height.
        float vPosFound = (float) (baseRegion.getBounds().getY() + pageHeight * containingPage.getPageIndex());
        float vPosExpected = this.expectedY + this.pageHeight * this.expectedPage;
        float vPosDiff = Math.abs(vPosExpected - vPosFound);
        float avgVPageHeight = (this.pageHeight + pageHeight) / 2.0f;
        // For example, with both page heights at 800 and a gap of 80, this gives 1/(1+80/80) =
        // 0.5.
        float vPosProx = 1.0f / (1 + vPosDiff / (avgVPageHeight * 0.1f));
        // Horizontal proximity.
        float pageWidth = containingPage.getPageWidth();
        double hPosFound = baseRegion.getBounds().getX();
        double hPosExpected = this.expectedX;
        float hPosDiff = (float) Math.abs(hPosExpected - hPosFound);
        float avgHPageWidth = (this.pageWidth + pageWidth) / 2.0f;
        float hPosProx = 1.0f / (1 + hPosDiff / (avgHPageWidth * 0.1f));
        // Dimension similarity.
        float widthDiff = (float) Math.abs(this.expectedWidth - baseRegion.getBounds().getWidth());
        float heightDiff = (float) Math.abs(this.expectedHeight - baseRegion.getBounds().getHeight());
        float widthProx = 1.0f / (1 + widthDiff / Math.max(1, this.expectedWidth));
        float heightProx = 1.0f / (1 + heightDiff / Math.max(1, this.expectedHeight));

        float dimSim = (widthProx + heightProx) / 2.0f;
        // Additional heuristic (page break).

        boolean expectedHigh = this.expectedY > (this.pageHeight * 0.75f);
        boolean foundHigh = baseRegion.getBounds().getY() < (pageHeight * 0.25f);
        boolean expectedLow = this.expectedY < (this.pageHeight * 0.25f);
        boolean foundLow = baseRegion.getBounds().getY() > (pageHeight * 0.75f);
        // A match counts as pushed across a page break in two cases. In the first, the expected y
        // is past 75% of the page height and the found y is under 25% on the next page. In the
        // second, it is the reverse, on the previous page. Such a match gets page closeness 0.95
        // and vertical closeness of at least 0.85.
        boolean breakCandidate = expectedHigh && foundHigh && containingPage.getPageIndex() == expectedPage + 1 || expectedLow && foundLow && containingPage.getPageIndex() == expectedPage - 1;
        if (breakCandidate) {
            pageProx = 0.95f;
            vPosProx = Math.max(vPosProx, 0.85f);
        }
        float finalScore = pageProx * 0.2f + vPosProx * 0.50f + hPosProx * 0.15f + dimSim * 0.15f;
        finalScore = Math.min(1.0f, Math.max(0.0f, finalScore));
        return finalScore;
    }

    protected HorizontalAlignment getHAlign() {
        return hAlign;
    }

    protected VerticalAlignment getVAlign() {
        return vAlign;
    }
}
