/*
 * Fills and strokes the current path with the even-odd winding rule through PathPainter in
 * FILL_STROKE mode, then resets the path. The static paintPath lets other operators share this
 * sequence.
 */
package welroren.secsignerext;

import java.awt.geom.Path2D;
import java.util.List;

/**
 * B*
 */
class FillStrokeEvenOdd extends Operator {

    FillStrokeEvenOdd(List<PdfObject> operands) {
        super(PdfOperator.B_STAR, operands);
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
     * The rule is set on the context's path before painting, because painting reads that path. The
     * reset comes after painting, so the shape is used once.
     */
    static void paintPath(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        context.getTextState().setWindingRule(Path2D.WIND_EVEN_ODD);
        PathPainter.paintPath(context, RenderMode.FILL_STROKE, pageRenderer);
        // create a new empty path to get rid of the shape
        context.setTextState(new PathBuilder());
    }
}
