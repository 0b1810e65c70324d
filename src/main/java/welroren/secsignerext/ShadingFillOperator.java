/*
 * Handles the sh operator. It looks up a named shading in the resources and fills the current
 * clip, or else the current path, with the shading's paint. The graphics paint is swapped in only
 * for the fill and restored afterwards.
 */
package welroren.secsignerext;

import java.awt.Paint;
import java.awt.Shape;
import java.util.List;

class ShadingFillOperator extends Operator {
    ShadingFillOperator(List<PdfObject> operands) {
        super(PdfOperator.sh, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command sh, but got "+operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'name' for command sh is not a name!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        PdfName name = (PdfName)operands.get(0);
        PdfShading shading = context.resources.getShading(name);
        // An unknown shading name is logged and the operator returns without drawing.
        if (shading == null) {
            Logger.logWarning("Shading "+name+" not found.");
            return;
        }

        Shape shape;
        if (context.clip != null) {
            shape = context.clip;
        } else {
            // Without a clip, the path is closed and converted to a shape using the current
            // graphics matrix.
            context.getTextState().closePath();
            shape = context.getTextState().toShape(context.getGraphicsState().getMatrix().values, false);
        }
        if (shape == null) {
            return;
        }
        // Shapes at most one unit wide, as measured by the integer getBounds, are replaced by
        // their floating-point bounding box.
        if (shape.getBounds().getWidth() <= 1) {
            shape = shape.getBounds2D();
        }
        Paint previousPaint = context.graphics.getPaint();
        java.awt.Paint paint = shading.toPaint();
        context.graphics.setPaint(paint);
        // When the context is marked rasterized nothing is drawn, but the paint is still set and
        // restored.
        if (!context.rasterized) {
            context.graphics.fill(shape);
        }
        context.graphics.setPaint(previousPaint);
    }
}
