/*
 * Handles Ts, storing the text rise in the text attributes.
 */
package welroren.secsignerext;

import java.util.List;

class SetTextRiseOperator extends Operator
{
    SetTextRiseOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Ts, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command Ts, but got " + operands.size());
            return false;
        }
        // Any number is accepted, including negative ones.
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'rise' for command Ts is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // render assumes validate has passed, and it narrows the double to float.
        renderContext.getGraphicsState().getAttributes().setRise((float) ((AbstractPdfNumber) operands.get(0)).doubleValue());
    }
}
