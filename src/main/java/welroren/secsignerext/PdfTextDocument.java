package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The text of a document's pages for searching: each page is rendered once into a PageTextIndex
 * (glyph positions and text runs) and kept until release().
 */
public class PdfTextDocument {

    private final PdfPageRenderer renderer;
    private final Map<Integer, PageTextIndex> pages = new HashMap<>();

    public PdfTextDocument(byte[] data) throws ParseException, PdfException {
        this.renderer = new PdfPageRenderer(data);
    }

    public PdfTextDocument(PdfDocument document) {
        this.renderer = new PdfPageRenderer(document);
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    /** The text index of a page (0-based), or null when the page cannot be read. */
    public PageTextIndex getPage(int pageIndex) {
        PageTextIndex page = pages.get(pageIndex);
        if (page == null && pageIndex >= 0 && pageIndex < getPageCount()) {
            try {
                page = renderer.renderPageToResult(pageIndex);
                pages.put(pageIndex, page);
            } catch (ParseException | RuntimeException e) {
                Logger.logWarning("Cannot read the text of page " + pageIndex + ": " + e.getMessage());
            }
        }
        return page;
    }

    /** Runs the action on the text index of each of the pages that can be read. */
    public void forEachPage(List<? extends Number> pageIndexes, Consumer<PageTextIndex> action) {
        if (pageIndexes == null) {
            return;
        }
        for (Number index : pageIndexes) {
            PageTextIndex page = index == null ? null : getPage(index.intValue());
            if (page != null) {
                action.accept(page);
            }
        }
    }

    /** The results of the function on each page, joined in page order. */
    public <T> List<T> mapPages(List<Integer> pageIndexes, Function<PageTextIndex, ? extends List<? extends T>> function) {
        List<T> result = new ArrayList<>();
        forEachPage(pageIndexes, page -> {
            List<? extends T> items = function.apply(page);
            if (items != null) {
                result.addAll(items);
            }
        });
        return result;
    }

    public PdfPageRenderer getRenderer() {
        return renderer;
    }

    public void setRenderAnnotations(boolean renderAnnotations) {
        renderer.setRenderAnnotations(renderAnnotations);
        pages.clear();
    }

    public void release() {
        pages.clear();
        renderer.close();
    }
}
