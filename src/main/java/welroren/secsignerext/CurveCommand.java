/*
 * Implements the c operator, which appends a cubic Bézier segment to the current path using two
 * control points and an end point. validate requires exactly six numeric operands. render casts
 * them without checks, so it must only run on commands that passed validate. It passes them as
 * floats to the path held by context.getTextState().
 */
package welroren.secsignerext;

import java.util.List;

class CurveCommand extends Operator {

    /**
     * Operand names in order; they are used only to name the offending operand in the not-a-number
     * warning.
     */
    private static final String[] paramNames = new String[]{"x1", "y1", "x2", "y2", "x3", "y3"};

    CurveCommand(List<PdfObject> operands) {
        super(PdfOperator.c, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.size() != 6) {
            Logger.logWarning("Expected 6 parameters for command c, but got " + this.operands.size());
            return false;
        }

        for (int i = 0; i < 6; i++) {
            if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command c is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // Each value is read as a double and narrowed to float, so very large or very precise
        // values lose precision.
        float x1 = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
        float y1 = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();
        float x2 = (float) ((AbstractPdfNumber) this.operands.get(2)).doubleValue();
        float y2 = (float) ((AbstractPdfNumber) this.operands.get(3)).doubleValue();
        float x3 = (float) ((AbstractPdfNumber) this.operands.get(4)).doubleValue();
        float y3 = (float) ((AbstractPdfNumber) this.operands.get(5)).doubleValue();

        context.getTextState().cubicTo(x1, y1, x2, y2, x3, y3);
    }

}
