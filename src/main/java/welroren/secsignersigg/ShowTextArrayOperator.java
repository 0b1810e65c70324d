/*
 * Implements the TJ operator, whose single array operand mixes strings drawn through GlyphRenderer
 * with numbers that shift the next string left or right. When a text collector is active, the text
 * of all strings is joined and stored on the last recorded run.
 */
package welroren.secsignersigg;

import java.util.List;
import welroren.secsignerext.Logger;

class ShowTextArrayOperator extends Operator {

    /**
     * Constructs a content stream operator
     *
     * @param operands list of parameters
     */
    ShowTextArrayOperator(List<PdfObject> operands) {
        super(OperatorName.TJ, operands);
    }

    @Override
    final boolean isValid(RenderContext context) {
        if (operands.size() != 1) {
            Logger.warn(
                    "Expected 1 parameter for command TJ, but got " + operands.size());
            return false;
        }

        PdfObject operand = operands.get(0);

        if (!(operand instanceof PdfArray)) {
            Logger.warn("Parameter 'Array' for command TJ is not an array!");
            return false;
        }

        PdfArray pdfArray = (PdfArray) operands.get(0);

        // One entry that is neither a string nor a number rejects the whole operator.
        for (PdfObject entry : pdfArray) {
            if (!(entry instanceof PdfString) && !(entry instanceof PdfNumber)) {
                Logger.warn("Parameter 'Array' for command TJ contains value " +
                        "that are neither a string nor a number!");
                return false;
            }
        }
        return true;
    }

    @Override
    final void execute(RenderContext context, ContentProcessor streamProcessor) throws PdfException, PdfParseException {
        // The current font is passed to the context before any glyph is recorded.
        if (context.textCollector != null) {
            context.setFont(context.getGraphicsState().getTextState().getFont());
        }

        StringBuilder sb = new StringBuilder();

        PdfArray array = (PdfArray) operands.get(0);
        for (PdfObject arrayEntry : array) {

            if (arrayEntry instanceof PdfNumber) {

                // Numbers add up in the pending offset and are consumed by the next string: -200
                // at font size 10 shifts it right by 2. A number after the last string stays
                // pending for later text.
                context.setTextOffset(context.getTextOffset() + ((PdfNumber) arrayEntry).getValue());
            }

            if (arrayEntry instanceof HexString) {
                sb.append(((PdfString) arrayEntry).getValue());
                GlyphRenderer.showText(context, (PdfString) arrayEntry, StringFormat.HEXADECIMAL_STRING, streamProcessor);
            }

            if (arrayEntry instanceof LiteralString) {
                sb.append(((PdfString) arrayEntry).getValue());
                GlyphRenderer.showText(context, (PdfString) arrayEntry, StringFormat.LITERAL_STRING, streamProcessor);
            }
        }
        if (context.textCollector != null) {
            // Gets the whole array's joined text, replacing what the most recent run held.
            TextRun lastRun = (TextRun) context.textCollector.getRuns().get(context.textCollector.getRuns().size() - 1);
            lastRun.setText(sb.toString());
        }

    }
}
