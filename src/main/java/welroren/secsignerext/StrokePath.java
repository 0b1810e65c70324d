/*
 * Strokes the current path. The path is turned into a shape under the graphics-state matrix,
 * painted in STROKE mode unless the page is rasterized, and passed to context.fillShape in every
 * case. The path is then replaced by an empty one.
 */
package welroren.secsignerext;

import java.awt.Shape;
import java.text.ParseException;
import java.util.List;

/**
 * S
 */
class StrokePath extends Operator {

    StrokePath(List<PdfObject> operands) {
        super(PdfOperator.S, operands);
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
        strokePath(context, pageRenderer);
    }

    static void strokePath(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        Shape shape;
        PathBuilder textState = context.getTextState();
        shape = textState.toShape(
                context.getGraphicsState().getMatrix().values,
                textState.isClipping());
        // With no shape, nothing is painted, but the path is still reset below.
        if (shape != null) {
            // A shape one unit wide or less, such as a vertical hairline, is replaced by its
            // bounding rectangle.
            if (shape.getBounds().getWidth() <= 1) {
                shape = shape.getBounds2D();
            }
            try {
                if (!context.rasterized) {
                    PathPainter.paintShape(context, shape, RenderMode.STROKE, pageRenderer);
                }
                context.fillShape(shape);
            } catch (ParseException e) {
                Logger.logStackTrace(e);
            }
        }
        // create a new empty path to get rid of the shape
        context.setTextState(new PathBuilder());
    }
}
