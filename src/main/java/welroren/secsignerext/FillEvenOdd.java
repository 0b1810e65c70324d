/*
 * Fills the current path using the even-odd rule, then discards the path by installing a new
 * PathBuilder.
 */
package welroren.secsignerext;

import java.awt.geom.PathIterator;
import java.util.List;

/**
 * f*
 */
class FillEvenOdd extends Operator {

    FillEvenOdd(List<PdfObject> operands) {
        super(PdfOperator.f_STAR, operands);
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

        // paintPath receives only the context, so the winding rule must already be on the
        // context's path before the call.
        context.getTextState().setWindingRule(PathIterator.WIND_EVEN_ODD);
        PathPainter.paintPath(context, RenderMode.FILL, pageRenderer);
        // create a new empty path to get rid of the shape
        context.setTextState(new PathBuilder());
    }
}
