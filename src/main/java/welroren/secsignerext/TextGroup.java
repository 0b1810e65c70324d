/*
 * A text region of kind 4 that carries a string. The match-based constructors also take bounds,
 * index and children from the given matches.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public class TextGroup extends TextRegion {
    private final String text;

    public TextGroup(String text) {
        super();
        this.text = text;
        this.kind = 4;
    }

    public TextGroup(String text, TextMatch match) {
        this.text = text;
        this.kind = 4;
        this.setBounds(match.getBounds());
        this.setIndex(match.getIndex());
        this.setChildren(Collections.singletonList(match));
    }

    public TextGroup(String text, List<TextMatch> matches) {
        this.text = text;
        this.kind = 4;
        // With several matches, the bounds become the union of all match bounds and the index
        // becomes the largest match index, so indices 3, 7 and 5 give 7. An empty list leaves
        // index -1 and null bounds.
        int index = -1;
        Rectangle2D r = null;
        for(TextMatch match : matches) {
            if (r == null) {
                r = match.getBounds();
            }
            if (match.getIndex() > index) {
                index = match.getIndex();
            }
            Rectangle2D.union(r, match.getBounds(), r);
        }
        this.setBounds(r);
        this.setIndex(index);
        this.setChildren(matches);
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
