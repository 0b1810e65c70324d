/*
 * Handles rg, which sets an RGB fill color from three numbers in the range 0 to 1 and records fill
 * space index 1.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.util.List;

class SetRgbFillOperator extends Operator
{
    /**
     * Indexed by operand position so that warnings name the failing channel; for example, index 2
     * is reported as 'b'.
     */
    private static final char[] channelNames = {'r', 'g', 'b'};

    SetRgbFillOperator(List<PdfObject> operands)
    {
        super(PdfOperator.rg, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 3)
        {
            Logger.logWarning("Expected 3 parameters for command rg, but got " + operands.size());
            return false;
        }
        // Each channel is checked for type and then for range before the next one, so the first
        // failing channel ends validation. Both 0 and 1 are in range.
        for (int i = 0; i < 3; ++i)
        {
            if (!(operands.get(i) instanceof AbstractPdfNumber))
            {
                Logger.logWarning("Parameter '" + channelNames[i] + "' for command rg is not a number!");
                return false;
            }
            double channel = ((AbstractPdfNumber) operands.get(i)).doubleValue();
            if (channel < 0.f)
            {
                Logger.logWarning("Parameter '" + channelNames[i] + "' for command rg is smaller than 0! Must be >= 0.");
                return false;
            }
            if (channel > 1.f)
            {
                Logger.logWarning("Parameter '" + channelNames[i] + "' for command rg is larger than 1! Must be <= 1.");
                return false;
            }
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        renderContext.getGraphicsState().setFillSpaceIndex(1);
        // The casts rely on validate, because the float Color constructor throws for channels
        // outside 0..1. For example, 1, 0.5 and 0 give Color(1.0, 0.5, 0.0).
        float r = (float) ((AbstractPdfNumber) operands.get(0)).doubleValue();
        float g = (float) ((AbstractPdfNumber) operands.get(1)).doubleValue();
        float b = (float) ((AbstractPdfNumber) operands.get(2)).doubleValue();
        renderContext.getGraphicsState().setFillColor(new Color(r, g, b));
    }
}
