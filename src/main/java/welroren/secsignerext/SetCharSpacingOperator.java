/*
 * Handles the Tc operator. validate requires one numeric operand, and render stores it as the
 * character spacing in the graphics state's attributes.
 */
package welroren.secsignerext;

import java.util.List;

class SetCharSpacingOperator extends Operator {
    SetCharSpacingOperator(List<PdfObject> operands) {super(PdfOperator.Tc, operands);}

    @Override final
    boolean validate(PdfRenderContext context) {
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command Tc, but got "+operands.size());
            return false;
        }
        // Any numeric type passes, integer or real, and negative values are allowed.
        if (!(operands.get(0) instanceof AbstractPdfNumber)) {
            Logger.logWarning("Parameter 'charSpace' for command Tc is not a string!");
            return false;
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        setCharSpacing(context, ((AbstractPdfNumber)operands.get(0)).doubleValue());
    }

    /**
     * Being static, it can set the spacing without an operator instance. The double is narrowed to
     * float.
     */
    static void setCharSpacing(PdfRenderContext context, double charSpace) {
        context.getGraphicsState().getAttributes().setCharSpacing((float)charSpace);
    }
}
