package welroren.secsignerext;

import java.util.List;

/**
 * "x y m"<br>
 * <br>
 * Begins a new subpath by moving the current point to coordinates(x, y), omitting any connecting line segment.
 */
class MoveToCommand extends Operator {
	/**
	 * Gets the names of the coordinate pair.
	 */
	private final static String[] COORD_NAMES = new String[] { "x", "y" };

	MoveToCommand(final List<PdfObject> operands) {
		super(welroren.secsignerext.PdfOperator.m, operands);
	}

	/**
	 * Validates the parameters.
	 * 
	 * @param renderContext the render context
	 * @return true if the validation result is positive; otherwise false
	 */
	@Override
	final boolean validate(final PdfRenderContext renderContext) {
		if (this.operands.size() != 2) {
			Logger.logWarning("Expected 2 parameters for command m, but got " + this.operands.size());
			return false;
		}

		// The index also selects the label from COORD_NAMES, so the loop bound and that array must
		// stay the same length.
		for (int i = 0; i < 2; ++i) {
			if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
				Logger.logWarning("Parameter '" + MoveToCommand.COORD_NAMES[i] + "' for command m is not a number!");
				return false;
			}
		}

		return true;
	}

	/**
	 * Renders the operation.
	 * 
	 * @param renderContext the render context
	 * @param pageRenderer the page renderer
	 */
	@Override
	final void render(final PdfRenderContext renderContext, final PdfPageRenderer pageRenderer) {
		// Both casts depend on validate having accepted two AbstractPdfNumber operands. The values are
		// narrowed from double to float.
		final float x = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
		final float y = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();

		renderContext.getTextState().moveTo(x, y);
	}
}
