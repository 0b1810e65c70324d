package welroren.secsignerext;

public class DrawingState {
	
	private final PdfPagesBuilder graphicsState;
	private PageWriter currentState;
	
	/**
	 * Creates its own builder and starts on that builder's first page.
	 */
	public DrawingState () {
		graphicsState = new PdfPagesBuilder();
		currentState = graphicsState.addPage();
	}
	
}
