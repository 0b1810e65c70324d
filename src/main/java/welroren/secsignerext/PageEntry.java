package welroren.secsignerext;

/**
 * A page a signature annotation goes on: its index and, once known, the page itself.
 */
public class PageEntry {

    private int pageIndex;
    private PdfPage page;

    public PageEntry(int pageIndex, PdfPage page) {
        this.pageIndex = pageIndex;
        this.page = page;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public PdfPage getPage() {
        return page;
    }

    public void setPage(PdfPage page) {
        this.page = page;
    }
}
