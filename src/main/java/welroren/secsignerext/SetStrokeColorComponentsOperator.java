/*
 * Handles the SC operator, the stroking counterpart of sc. The operands are validated against the
 * stroke color space and stored as float stroke components.
 */
package welroren.secsignerext;

import java.util.List;

class SetStrokeColorComponentsOperator extends Operator {
    SetStrokeColorComponentsOperator(List<PdfObject> operands) {
        super(PdfOperator.SC, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        return ColorOperandValidator.validateColorOperands(operands, operator, /* stroking? */ true, context);
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // Operands are copied in order, with no range check here beyond what validate did.
        float[] color = new float[operands.size()];
        for (int i = 0; i < operands.size(); i++) {
            color[i] = (float)((AbstractPdfNumber)operands.get(i)).doubleValue();
        }
        context.getGraphicsState().setStrokeComponents(color);
    }
}
