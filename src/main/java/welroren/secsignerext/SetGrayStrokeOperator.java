/*
 * Handles G, which sets a gray stroke color. validate accepts one number in the range 0 to 1, and
 * render stores it as an RGB Color with equal channels.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.util.List;

class SetGrayStrokeOperator extends Operator
{
    SetGrayStrokeOperator(List<PdfObject> operands)
    {
        super(PdfOperator.G, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command G, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'gray' for command G is not a number!");
            return false;
        }
        // Both ends of the range are inclusive: 0 and 1 pass, and 1.0001 is rejected.
        double gray = ((AbstractPdfNumber) operands.get(0)).doubleValue();
        if (gray < 0.f)
        {
            Logger.logWarning("Parameter 'gray' for command G is smaller than 0! Must be >= 0.");
            return false;
        }
        if (gray > 1.f)
        {
            Logger.logWarning("Parameter 'gray' for command G is larger than 1! Must be <= 1.");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // The cast trusts validate for both type and range. The float Color constructor throws
        // IllegalArgumentException outside 0..1. A gray of 0.25 gives Color(0.25, 0.25, 0.25).
        float gray = (float) ((AbstractPdfNumber) operands.get(0)).doubleValue();
        renderContext.getGraphicsState().setStrokeSpaceIndex(3);
        renderContext.getGraphicsState().setStrokeColor(new Color(gray, gray, gray));
    }
}
