/*
 * Fills the current path with the nonzero winding rule, closing the path first, then replaces the
 * path with an empty PathBuilder so the next path starts fresh.
 */
package welroren.secsignerext;

import java.awt.geom.PathIterator;
import java.util.List;

/**
 * f, F
 */
class Fill extends Operator {

    Fill(List<PdfObject> operands) {
        // Both f and F are built as this class, and both record PdfOperator.f.
        super(PdfOperator.f, operands);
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

        context.getTextState().setWindingRule(PathIterator.WIND_NON_ZERO);
        context.getTextState().closePath();
        PathPainter.paintPath(context, RenderMode.FILL, pageRenderer);
        // create a new empty path to get rid of the shape
        context.setTextState(new PathBuilder());
    }

}
