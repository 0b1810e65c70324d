/*
 * Implements the S operator: converts the current path to a device-space shape, strokes it unless
 * only clipping, adds it to the context's shapes and then clears the path.
 */
package welroren.secsignersigg;

import java.awt.Shape;
import java.text.ParseException;
import java.util.List;
import welroren.secsignerext.Logger;

class StrokePathOperator extends Operator {

    /**
     * Constructs a content stream operator
     *
     * @param operands list of parameters
     */
    StrokePathOperator(List<PdfObject> operands) {
        super(OperatorName.S, operands);
    }

    @Override
    public boolean isValid(RenderContext context) {
        // Extra operands are only warned about, and the operator stays valid.
        if (!operands.isEmpty()) {
            Logger.warn("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override
    final void execute(RenderContext context, ContentProcessor streamProcessor) {
        strokePath(context, streamProcessor);
    }

    static void strokePath(RenderContext context, ContentProcessor streamProcessor) {
        PdfPath path = context.getPath();
        Shape linePath = path.toShape(context.getGraphicsState().getTransform().values, path.getWindingRule());

        if (linePath != null) {
            // A path whose integer bounds are at most 1 wide, such as a vertical rule, is replaced
            // by its bounding rectangle.
            if (linePath.getBounds().getWidth() <= 1) {
                linePath = linePath.getBounds2D();
            }

            try {
                if (!context.clipOnly) {
                    PathPainter.paint(context, linePath, TextRenderMode.STROKE, streamProcessor);
                }
                // Added even in clip-only mode; a parse error while painting is logged and skips
                // this step, but the path is still reset.
                context.addShape(linePath);
            } catch (ParseException ex) {
                Logger.error(ex);
            }
        }

        // reset the current path
        context.setPath(new PdfPath());
    }
}
