/*
 * Runs the next-line move and then shows its single string operand. These are the same two steps
 * as NextLine followed by ShowText, so the text lands on the new line.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * '
 */
class NextLineShowQuoted extends Operator {

    NextLineShowQuoted(List<PdfObject> operands) {
        super(PdfOperator.SINGLE_QOUTE, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        // Exactly one PdfValue operand is accepted, and render casts it without further checks.
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command ' (single quote), but got " + operands.size());
            return false;
        } else if (!(operands.get(0) instanceof PdfValue)) {
            Logger.logWarning("Parameter 'name' for command Do is not a string!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws PdfFormException, PdfParseException {

        showQuotedText(context, (PdfValue) operands.get(0), pageRenderer);
    }

    static void showQuotedText(PdfRenderContext context, PdfValue text, PdfPageRenderer pageRenderer) throws PdfFormException, PdfParseException {
        // The move comes first because ShowText paints at the text matrix that this call updates.
        NextLine.moveToNextLine(context);
        ShowText.showText(context, text, pageRenderer);
    }
}
