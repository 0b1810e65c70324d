/*
 * Handles j, which sets the line join style stored in the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetLineJoinOperator extends Operator
{
    SetLineJoinOperator(List<PdfObject> operands)
    {
        super(PdfOperator.j, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command j, but got " + operands.size());
            return false;
        }
        // Only a PdfInteger passes this check; a real number such as 2.0 is rejected rather than
        // rounded.
        if (!(operands.get(0) instanceof PdfInteger))
        {
            Logger.logWarning("Parameter 'lineJoin' for command j is not an integer!");
            return false;
        }
        int style = ((AbstractPdfNumber) operands.get(0)).intValue();
        // Styles outside 0..2 are replaced in place by 0 and validation still succeeds, so render
        // must run after validate to see the fallback.
        if (style < 0 || style > 2)
        {
            Logger.logWarning("Unknown line join style " + style + " found for command j. Using fallback style 0");
            operands.set(0, PdfInteger.valueOf(0L));
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // This reads the operand that validate may have replaced, so a style of 7 reaches
        // setLineJoin as 0.
        renderContext.getGraphicsState().setLineJoin(((AbstractPdfNumber) operands.get(0)).intValue());
    }
}
