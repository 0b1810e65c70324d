/*
 * Finds places on a page where a stored arrangement of text regions repeats. Any region with the
 * same class and whole-unit size as the template's first region serves as an anchor. The
 * non-character regions that intersect a pattern-sized box at the anchor's offset are collected
 * and paired against the template. Matches become positions that are placed and scored through the
 * inherited placeRect and scoreCandidate. The template must hold at least one region before
 * findPositions runs.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class TemplateSignatureMethod extends SignatureMethod {

    private int patternWidth;
    private int patternHeight;
    private List<TextRegion> template;

    @Override
    public List<? extends SignaturePosition> findPositions(PageTextIndex containingPage, boolean headless) {
        containingPage.getMatches();
        List<SignaturePosition> ret = new ArrayList<>();
        List<TextRegion> regions = containingPage.getRegions();
        TextRegion firstRegion = template.get(0);
        for (TextRegion region : regions) {
            if (firstRegion.getClass().equals(region.getClass())
                    && (int) region.getBounds().getWidth() == (int) firstRegion.getBounds().getWidth()
                    && (int) region.getBounds().getHeight() == (int) firstRegion.getBounds().getHeight()) {
                // The box's origin is the anchor's offset from the template's first region, so
                // adding a template region's coordinates to it gives that region's expected place
                // on the page. For example, a first region at (10, 20) and an anchor at (110, 220)
                // give an origin of (100, 200).
                double distX = region.getBounds().getMinX() - firstRegion.getBounds().getMinX();
                double distY = region.getBounds().getMinY() - firstRegion.getBounds().getMinY();
                Rectangle2D searchRect = new Rectangle2D.Double();
                searchRect.setFrame(distX, distY, this.patternWidth, this.patternHeight);
                // TextCharacter regions are left out, so only larger regions are compared with the
                // template.
                List<TextRegion> found = regions.stream()
                        .filter(r -> !(r instanceof TextCharacter))
                        .filter(r -> searchRect.intersects(r.getBounds()))
                        .collect(Collectors.toList());
                if (matchesTemplate(searchRect, found)) {
                    Rectangle2D bounds = placeRect(containingPage, searchRect.getBounds());
                    // found is not empty here, because matchesTemplate requires it to be the same
                    // size as the template, which has at least one region.
                    float score = scoreCandidate(containingPage, new TextRegion(bounds, found.get(0).getIndex(), found));
                    ret.add(new SignaturePosition(containingPage, bounds, score, this.getHAlign(), this.getVAlign()));
                }
            }
        }
        return ret;
    }

    /**
     * Pairs regions greedily. Each pass takes the first remaining template region and removes it
     * together with the first found region that has the same class and whole-unit size and whose
     * origin lies within 5 units of the box origin plus the template offset. TextMatch regions
     * must also have equal, non-null text. The loop stops when a pass pairs nothing or no found
     * regions remain. The result is true only if every template region was paired.
     */
    private final boolean matchesTemplate(Rectangle2D searchRect, List<TextRegion> found) {
        if (found.size() != this.template.size())
            return false;
        List<TextRegion> templateCopy = new ArrayList<>(this.template);
        List<TextRegion> foundCopy = new ArrayList<>(found);
        boolean anyChanges;
        do {
            anyChanges = false;
            TextRegion first = templateCopy.get(0);
            for (TextRegion region : foundCopy) {
                if (first.getClass().equals(region.getClass())
                        && (int) region.getBounds().getWidth() == (int) first.getBounds().getWidth()
                        && (int) region.getBounds().getHeight() == (int) first.getBounds().getHeight()) {
                    double distX = searchRect.getMinX() + first.getBounds().getMinX();
                    double distY = searchRect.getMinY() + first.getBounds().getMinY();
                    if (Math.abs(region.getBounds().getMinX() - distX) <= 5
                    && Math.abs(region.getBounds().getMinY() - distY) <= 5) {
                        if (first instanceof TextMatch templateMatch) {
                            // The class check above already ensures that region is a TextMatch, so
                            // this cast cannot fail.
                            TextMatch foundMatch = (TextMatch) region;
                            if (!(templateMatch.getText() != null
                                    && foundMatch.getText() != null
                                    && templateMatch.getText().equals(foundMatch.getText()))) {
                                // On a text mismatch, the next found region is tried for the same
                                // template region.
                                continue;
                            }
                        }
                        templateCopy.remove(first);
                        foundCopy.remove(region);
                        anyChanges = true;
                        break;
                    }
                }
            }
        } while (anyChanges && !foundCopy.isEmpty());
        return templateCopy.isEmpty();
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + this.template + ")";
    }

}
