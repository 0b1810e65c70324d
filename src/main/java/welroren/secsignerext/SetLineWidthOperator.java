/*
 * Handles w, which sets the line width in the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetLineWidthOperator extends Operator
{
    SetLineWidthOperator(List<PdfObject> operands)
    {
        super(PdfOperator.w, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command w, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'lineWidth' for command w is not a number!");
            return false;
        }
        // Zero is allowed and only negative values are rejected. When stroking, PathPainter draws
        // a zero-width BasicStroke with width 1.
        if (((AbstractPdfNumber) operands.get(0)).doubleValue() < 0) {
            Logger.logWarning("Parameter 'lineWidth' for command w must be 0 or greater, but is negative!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer) {
        // The double operand is narrowed to float. render assumes validate has already checked
        // that it is a number.
        renderContext.getGraphicsState().setLineWidth((float) ((AbstractPdfNumber) operands.get(0)).doubleValue());
    }
}
