/*
 * Handles TL, storing the text leading in the text attributes of the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetTextLeadingOperator extends Operator
{
    SetTextLeadingOperator(List<PdfObject> operands)
    {
        super(PdfOperator.TL, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command TL, but got " + operands.size());
            return false;
        }
        // Any number is accepted; there is no range check.
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'leading' for command TL is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        setTextLeading(renderContext, ((AbstractPdfNumber) operands.get(0)).doubleValue());
    }

    /**
     * This helper is static and does not use the operand list. It takes the leading as a double
     * and narrows it to float before storing it.
     */
    static void setTextLeading(PdfRenderContext renderContext, double leading)
    {
        renderContext.getGraphicsState().getAttributes().setLeading((float) leading);
    }
}
