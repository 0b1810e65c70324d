/*
 * Finds signature candidates by searching a page's text for a keyword. Each match is scored with
 * the inherited rules and turned into a placement rectangle beside the match using the inherited
 * layout. It is then wrapped, together with the keyword, into a keyword position.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class KeywordSignatureMethod extends SignatureMethod {

    private final String keyword;

    public KeywordSignatureMethod(String keyword) {
        this.keyword = keyword;
    }


    @Override
    public List<? extends SignaturePosition> findPositions(PageTextIndex containingPage, boolean headless) {
        List<KeywordSignaturePosition> ret = new ArrayList<>();
        Logger.logTraceSupplier(() -> "[AUTO-SIG-POS] Find signature positions for \"" + keyword + "\" on page " + (containingPage.getPageIndex() + 1));
        // The headless flag is passed through to the page search; this class does no other work
        // with it.
        List<TextGroup> matches = containingPage.search(keyword, headless);
        for (TextGroup match : matches) {
            float score = scoreCandidate(containingPage, match);
            Rectangle2D signaturePlaceRect = placeRect(containingPage, match.getBounds());
            ret.add(new KeywordSignaturePosition(containingPage, signaturePlaceRect, score, getHAlign(), getVAlign(), this.keyword));
        }
        // Counts the keyword's words split on single spaces. The trace divides the result count by
        // this number with integer division, so a two-word keyword with 5 matches logs 2.
        int occurrenceSize = keyword.split(" ").length;
        Logger.logTraceSupplier(() -> "[AUTO-SIG-POS] Found " + ret.size() / occurrenceSize + " signature positions for \"" + this.keyword + "\" on page " + (containingPage.getPageIndex() + 1));
        return ret;
    }

    @Override
    public String toString() {
        return "PDFSigPosKeywordMethod(" + keyword + ")";
    }

}
