/*
 * Handles J, which sets the line cap style stored in the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetLineCapOperator extends Operator
{
    SetLineCapOperator(List<PdfObject> operands)
    {
        super(PdfOperator.J, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command J, but got " + operands.size());
            return false;
        }
        // Only a PdfInteger passes this check; a real number such as 1.0 is rejected rather than
        // rounded.
        if (!(operands.get(0) instanceof PdfInteger))
        {
            Logger.logWarning("Parameter 'lineCap' for command J is not an integer!");
            return false;
        }
        int style = ((AbstractPdfNumber) operands.get(0)).intValue();
        // Styles outside 0..2 are not rejected. The operand is replaced in place by 0, so render
        // must run after validate to see the fallback.
        if (style < 0 || style > 2)
        {
            Logger.logWarning("Unknown cap style " + style + " found for command J. Using fallback style 0");
            operands.set(0, PdfInteger.valueOf(0L));
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // This reads the operand that validate may have replaced, so a style of 5 reaches
        // setLineCap as 0.
        renderContext.getGraphicsState().setLineCap(((AbstractPdfNumber) operands.get(0)).intValue());
    }
}
