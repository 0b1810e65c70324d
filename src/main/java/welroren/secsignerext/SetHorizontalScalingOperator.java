/*
 * Handles Tz, storing the horizontal text scaling, which is given as a percentage.
 */
package welroren.secsignerext;

import java.util.List;

class SetHorizontalScalingOperator extends Operator
{
    SetHorizontalScalingOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Tz, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command Tz, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'scale' for command Tz is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // The percentage is stored as a fraction: 100 becomes 1.0 and 50 becomes 0.5. Any number
        // passes validate, including 0 and negative values.
        float scale = (float) ((AbstractPdfNumber) operands.get(0)).doubleValue() / 100;
        renderContext.getGraphicsState().getAttributes().setHorizontalScaling(scale);
    }
}
