/*
 * Handles the double-quote operator, which sets word spacing and character spacing and then shows
 * a string. It reuses the static helpers of the word-spacing, character-spacing and quoted-text
 * operators.
 */
package welroren.secsignerext;

import java.util.List;

class ShowTextWithSpacingOperator extends Operator
{
    ShowTextWithSpacingOperator(List<PdfObject> operands)
    {
        super(PdfOperator.DOUBLE_QOUTE, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 3)
        {
            Logger.logWarning("Expected 3 parameters for command \" (double quote), but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'a_w' for command \" (double quote) is not a number!");
            return false;
        }
        if (!(operands.get(1) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'a_c' for command \" (double quote) is not a number!");
            return false;
        }
        // The string operand is only checked to be a PdfValue.
        if (!(operands.get(2) instanceof PdfValue))
        {
            Logger.logWarning("Parameter 'string' for command \" (double quote) is not a string!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer) throws PdfFormException, PdfParseException
    {
        double a_w = ((AbstractPdfNumber) operands.get(0)).doubleValue();
        double a_c = ((AbstractPdfNumber) operands.get(1)).doubleValue();
        PdfValue string = (PdfValue) operands.get(2);
        // Both spacings are stored first, so they are already updated when showQuotedText runs.
        // For example, operands 2, 0.5 and a string set word spacing 2 and character spacing 0.5
        // before the string is shown.
        SetWordSpacingOperator.setWordSpacing(renderContext, a_w);
        SetCharSpacingOperator.setCharSpacing(renderContext, a_c);
        NextLineShowQuoted.showQuotedText(renderContext, string, renderer);
    }
}
