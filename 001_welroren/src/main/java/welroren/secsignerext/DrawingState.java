package welroren.secsignerext;

public class DrawingState {
	
	private final PdfDocumentBuilder2 graphicsState;
	private PageWriter currentState;
	
	/**
	 * Creates its own builder and starts on that builder's first page.
	 */
	public DrawingState () {
		graphicsState = new PdfDocumentBuilder2();
		currentState = graphicsState.addPage();
	}
	
}
