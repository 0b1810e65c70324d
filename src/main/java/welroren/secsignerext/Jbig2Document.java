/*
 * Holds its own copy of the decoded page list. getPage returns null for an index out of range, and
 * after cleanup every lookup returns null.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a decoded JBIG2 stream.
 */
public class Jbig2Document {

    private final List<Jbig2Page> pages;

    public Jbig2Document(List<Jbig2Page> pages) {
        this.pages = new ArrayList<>(pages);
    }

    public Jbig2Page getPage(int index) {
        return index >= 0 && index < pages.size() ? pages.get(index) : null;
    }

    public void cleanup() {
        pages.clear();
    }
}
