/*
 * Handles Tw, storing the word spacing in the text attributes of the graphics state.
 */
package welroren.secsignerext;

import java.util.List;

class SetWordSpacingOperator extends Operator
{
    SetWordSpacingOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Tw, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command Tw, but got " + operands.size());
            return false;
        }
        // Any number is accepted; there is no range check.
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'wordSpace' for command Tw is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        setWordSpacing(renderContext, ((AbstractPdfNumber) operands.get(0)).doubleValue());
    }

    /**
     * This helper is static and does not use the operand list, so ShowTextWithSpacingOperator can
     * set word spacing from its own operand. It narrows the double to float.
     */
    static void setWordSpacing(PdfRenderContext renderContext, double wordSpacing)
    {
        renderContext.getGraphicsState().getAttributes().setWordSpacing((float) wordSpacing);
    }
}
