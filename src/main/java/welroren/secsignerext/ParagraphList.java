/*
 * Keeps a document's per-page paragraphs in the order they are added, for access by position or by
 * iteration.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The extracted text of a document: one Paragraph per page.
 */
public class ParagraphList implements Iterable<Paragraph> {

    private final List<Paragraph> paragraphs = new ArrayList<>();

    public void add(Paragraph paragraph) {
        paragraphs.add(paragraph);
    }

    public int size() {
        return paragraphs.size();
    }

    /**
     * Like ArrayList.get, this throws IndexOutOfBoundsException for an index outside 0 to size() -
     * 1.
     */
    public Paragraph get(int index) {
        return paragraphs.get(index);
    }

    @Override
    public Iterator<Paragraph> iterator() {
        return paragraphs.iterator();
    }
}
