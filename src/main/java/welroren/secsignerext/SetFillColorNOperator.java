/*
 * Handles the scn operator. The operands are checked against the fill color space, then either a
 * named pattern or numeric components are stored as the fill color.
 */
package welroren.secsignerext;

import java.util.List;

class SetFillColorNOperator extends Operator {
    SetFillColorNOperator(List<PdfObject> operands) { super(PdfOperator.scn, operands); }

    @Override final
    boolean validate(PdfRenderContext context) {
        return ColorOperandValidator.validateColorOperands(operands, operator, /* stroking? */ false, context);
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // 11: pattern color space
        if (context.getGraphicsState().getFillSpace().getType() == 11) {
            // The pattern name is taken from the last operand, so any numbers before it are not
            // stored.
            String pattern = ((PdfName)operands.get(operands.size()-1)).getName();
            context.getGraphicsState().setFillPattern(pattern);
            if (operands.size() > 1) {
                //TODO implement uncolored tiling patterns
                Logger.logWarning("Unsupported uncoloured tiling pattern as color space: "+pattern);
            }
        } else {
            // Otherwise every operand is cast to a number and copied in order as a float.
            float[] color = new float[operands.size()];
            for (int i = 0; i < operands.size(); i++) {
                color[i] = (float)((AbstractPdfNumber)operands.get(i)).doubleValue();
            }
            context.getGraphicsState().setFillComponents(color);
        }
    }
}
