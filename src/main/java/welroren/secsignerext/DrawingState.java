/*
 * Creates a page builder and immediately adds its first page, keeping both as fields.
 */
package welroren.secsignerext;

public class DrawingState {
	
	private final PdfPagesBuilder pagesBuilder;
	private PageWriter currentPage;
	
	public DrawingState () {
		pagesBuilder = new PdfPagesBuilder();
		currentPage = pagesBuilder.addPage();
	}
	
}
