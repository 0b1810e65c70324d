/*
 * Handles the sc operator. ColorOperandValidator checks the operands against the current fill
 * color space, and they are then copied in order as floats into the fill components.
 */
package welroren.secsignerext;

import java.util.List;

class SetFillColorComponentsOperator extends Operator {
    SetFillColorComponentsOperator(List<PdfObject> operands) {
        super(PdfOperator.sc, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        return ColorOperandValidator.validateColorOperands(operands, operator, false, context);
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // The array has exactly as many entries as there are operands.
        float[] color = new float[operands.size()];
        for (int i = 0; i < operands.size(); i++) {
            color[i] = (float)((AbstractPdfNumber)operands.get(i)).doubleValue();
        }
        context.getGraphicsState().setFillComponents(color);
    }
}
