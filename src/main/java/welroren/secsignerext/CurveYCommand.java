package welroren.secsignerext;

import java.util.List;

/**
 * "x1 y1 x2 y2 y"<br>
 * <br>
 * Appends a cubic Bézier curve to the current path. The curve extends from the current point to the point (x2, y2),
 * using (x1, y1) and (x2, y2) as the Bézier control points. The new current point is (x2, y2).
 */
class CurveYCommand extends Operator {
	/**
	 * Gets the names of the coordinate pairs.
	 */
	private final static String[] PARAM_NAMES = new String[] { "x1", "y1", "x2", "y2" };

	CurveYCommand(final List<PdfObject> operands) {
		super(welroren.secsignerext.PdfOperator.y, operands);
	}

	/**
	 * Validates the parameters.
	 * 
	 * @param renderContext the render context
	 * @return true if the validation result is positive; otherwise false
	 */
	@Override
	final boolean validate(final PdfRenderContext renderContext) {
		if (this.operands.size() != 4) {
			Logger.logWarning("Expected 4 parameters for command y, but got " + this.operands.size());
			return false;
		}

		// The index picks the label from PARAM_NAMES, so the four names must stay in operand order
		// x1, y1, x2, y2.
		for (int i = 0; i < 4; ++i) {
			if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
				Logger.logWarning("Parameter '" + CurveYCommand.PARAM_NAMES[i] + "' for command y is not a number!");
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
		// These casts are safe only after validate has accepted four AbstractPdfNumber operands. The
		// values are narrowed from double to float and passed to curveTo in operand order.
		final float x1 = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
		final float y1 = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();
		final float x2 = (float) ((AbstractPdfNumber) this.operands.get(2)).doubleValue();
		final float y2 = (float) ((AbstractPdfNumber) this.operands.get(3)).doubleValue();

		renderContext.getTextState().curveToY(x1, y1, x2, y2);
	}
}
