/*
 * Implements the v operator, a cubic Bézier whose first control point is the current point, so
 * only the second control point and the end point are given. validate demands four numeric
 * operands before render casts them and passes them to curveToV on context.getTextState().
 */
package welroren.secsignerext;

import java.util.List;

class CurveVCommand extends Operator {

    /**
     * Names for x2, y2, x3 and y3 in operand order, used only in the not-a-number warning.
     */
    private static final String[] paramNames = new String[]{"x2", "y2", "x3", "y3"};

    CurveVCommand(List<PdfObject> operands) {
        super(PdfOperator.v, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.size() != 4) {
            Logger.logWarning("Expected 4 parameters for command v, but got " + this.operands.size());
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command v is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        float x2 = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
        float y2 = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();
        float x3 = (float) ((AbstractPdfNumber) this.operands.get(2)).doubleValue();
        float y3 = ((float) ((AbstractPdfNumber) this.operands.get(3)).doubleValue());

        context.getTextState().curveToV(x2, y2, x3, y3);
    }

}
