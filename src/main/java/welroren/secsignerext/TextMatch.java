/*
 * Represents text built from characters as a region of kind 3, with the given line number stored
 * as its depth. The public constructor merges all character bounds into one rectangle, takes the
 * largest character index as its own index, and keeps the characters as children. A lower-case
 * copy of the text is computed once.
 */
package welroren.secsignerext;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Text assembled from characters, with the bounds covering all of them.
 */
public class TextMatch extends TextRegion {

    private final String text;
    private final String lowerText;

    private TextMatch(String text, int line) {
        this.text = text;
        this.lowerText = text != null ? text.toLowerCase() : null;
        super.depth = line;
        super.kind = 3;
    }

    public TextMatch(String text, int line, List<TextCharacter> chars) {
        this(text, line);
        Rectangle2D cur = null;
        int         ord = -1;
        for (TextCharacter ch : chars) {
            if (cur == null) {
                cur = ch.getBounds();
            }

            if (ch.getIndex() > ord) {
                ord = ch.getIndex();
            }

            Rectangle2D.union(cur, ch.getBounds(), cur);
        }

        // With an empty character list the bounds stay null and the index stays -1.
        super.setBounds(cur);
        super.setIndex(ord);
        super.setChildren(chars);
    }

    public String getText() {
        return text;
    }

    public String getLowerText() {
        return this.lowerText;
    }

    @Override
    public String toString() {
        return this.text;
    }

}
