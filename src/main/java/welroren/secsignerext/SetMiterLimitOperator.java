/*
 * Handles M, storing the miter limit in the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetMiterLimitOperator extends Operator
{
    SetMiterLimitOperator(List<PdfObject> operands)
    {
        super(PdfOperator.M, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command M, but got " + operands.size());
            return false;
        }
        // Only the type is checked. Any value, including 0 or a negative one, passes and is stored
        // as given, narrowed to float.
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'miterLimit' for command M is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        renderContext.getGraphicsState().setMiterLimit((float) ((AbstractPdfNumber) operands.get(0)).doubleValue());
    }
}
