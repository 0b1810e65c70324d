/*
 * Implements the Tj operator. It checks for a single string operand and draws it through
 * GlyphRenderer in hexadecimal or literal format according to its subtype. When collecting text,
 * it stores the string's value on the last recorded run.
 */
package welroren.secsignersigg;

import java.util.List;
import welroren.secsignerext.Logger;

class ShowTextOperator extends Operator {

    /**
     * Constructs a content stream operator
     *
     * @param operands list of parameters
     */
    ShowTextOperator(List<PdfObject> operands) {
        super(OperatorName.Tj, operands);
    }

    @Override
    final boolean isValid(RenderContext context) {
        if (operands.size() != 1) {
            Logger.warn(
                    "Expected 1 parameter for command Tj, but got " + operands.size());
            return false;
        }

        PdfObject operand = operands.get(0);

        // Numbers, arrays or any other object make the operator invalid.
        if (!(operand instanceof PdfString)) {
            Logger.warn("Parameter 'string' for command Tj is not a string!");
            return false;
        }
        return true;
    }

    @Override
    final void execute(RenderContext context, ContentProcessor streamProcessor) throws PdfException, PdfParseException {

        PdfString string = (PdfString) operands.get(0);
        showText(context, string, streamProcessor);

    }

    /**
     * Static, so callers can show a string without an operator instance; the collector's font is
     * set first so recorded glyphs carry it.
     */
    static void showText(RenderContext context, PdfString string, ContentProcessor streamProcessor) throws PdfException, PdfParseException {
        if (context.textCollector != null) {
            context.setFont(context.getGraphicsState().getTextState().getFont());
        }

        // show text
        if (string instanceof HexString) {
            GlyphRenderer.showText(context, string, StringFormat.HEXADECIMAL_STRING, streamProcessor);
        }

        if (string instanceof LiteralString) {
            GlyphRenderer.showText(context, string, StringFormat.LITERAL_STRING, streamProcessor);
        }

        // Store the text in the last recorded run
        if (context.textCollector != null) {
            // The run recorded last receives this string's value, replacing any text it had.
            TextRun lastRun = (TextRun) context.textCollector.getRuns().get(context.textCollector.getRuns().size() - 1);
            lastRun.setText(string.getValue());
        }
    }
}
