/*
 * Fills and strokes the current path with the nonzero winding rule through PathPainter in
 * FILL_STROKE mode, then resets the path. The static paintPath lets other operators reuse the same
 * sequence without building this class.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

/**
 * B
 */
class FillStroke extends Operator {

    FillStroke(List<PdfObject> operands) {
        super(PdfOperator.B, operands);
    }

    @Override
    public boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) {

        paintPath(context, pageRenderer);

    }

    /**
     * The rule goes onto the path before painting and the reset comes after, because painting
     * reads the context's current path.
     */
    static void paintPath(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        context.getTextState().setWindingRule(Path2D.WIND_NON_ZERO);
        PathPainter.paintPath(context, RenderMode.FILL_STROKE, pageRenderer);
        // create a new empty path to get rid of the shape
        context.setTextState(new PathBuilder());
    }
}
