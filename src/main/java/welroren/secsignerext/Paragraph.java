/*
 * Holds the text tokens of one page, kept in the order they are added, and joins their text into
 * one line. The page index is fixed when the object is created.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The words of one page of extracted text, in reading order.
 */
public class Paragraph implements Iterable<TextToken> {

    private final int pageIndex;
    private final List<TextToken> tokens = new ArrayList<>();

    public Paragraph(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void add(TextToken token) {
        tokens.add(token);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public List<TextToken> getTokens() {
        // Returns the list itself, not a copy, so anything added or removed through it changes
        // this paragraph.
        return tokens;
    }

    @Override
    public Iterator<TextToken> iterator() {
        return tokens.iterator();
    }

    /** The words joined with spaces. */
    public String getText() {
        StringBuilder sb = new StringBuilder();
        for (TextToken token : tokens) {
            // A space goes only between tokens. No tokens give "", and the tokens "Net" and
            // "sales" give "Net sales".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(token.getText());
        }
        return sb.toString();
    }
}
