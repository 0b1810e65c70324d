/*
 * Paints an array of strings and numeric adjustments in order. Each number is added to the
 * context's line-width value, which MoveTextPosition resets to zero, so an adjustment applies to
 * the strings after it. Strings are painted through TextPainter with hex or literal syntax, and
 * their text is concatenated. With a rasterizer, one text run is started before the loop and
 * receives the joined text of every string afterwards.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * TJ
 */
class ShowTextArray extends Operator {

    ShowTextArray(List<PdfObject> operands) {
        super(PdfOperator.TJ, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command TJ, but got " + operands.size());
            return false;
        } else if (!(operands.get(0) instanceof PdfArray)) {
            Logger.logWarning("Parameter 'Array' for command TJ is not an array!");
            return false;
        } else {
            PdfArray dobjects = (PdfArray) operands.get(0);
            for (PdfObject dobject : dobjects) {
                // Every element must be a string-like PdfValue or a number. A single element of
                // any other type rejects the whole array.
                if (!((dobject instanceof PdfValue)
                            || (dobject instanceof AbstractPdfNumber))) {
                    Logger.logWarning("Parameter 'Array' for command TJ contains value that are neither a string nor a number!");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws PdfFormException, PdfParseException {

        /*
          rasterizing
         */
        if (context.rasterizer != null) {
            // The text run is registered with the current font before any glyph is added.
            context.drawGlyphs(context.getGraphicsState().getAttributes().getFont());
        }

        // Holds the joined text for the rasterizer run. Numbers add nothing to it, so [(A) -250
        // (B)] gives AB.
        StringBuilder text = new StringBuilder();
        //iterate over TJ Array
        PdfArray dobjects = (PdfArray) operands.get(0);
        for (PdfObject dobject : dobjects) {
            if (dobject instanceof AbstractPdfNumber) {
                // Example: for [(A) -250 (B)] the value drops by 250 between painting A and
                // painting B. It is not scaled here.
                context.setLineWidth(context.getLineWidth() + ((AbstractPdfNumber) dobject).doubleValue());
            }
            if (dobject instanceof PdfHexString) {
                text.append(((PdfValue)dobject).asString());
                TextPainter.paintText(context, (PdfValue) dobject, PdfStringSyntax.HEXADECIMAL_STRING, pageRenderer);
            }
            if (dobject instanceof LiteralString) {
                text.append(((PdfValue)dobject).asString());

                TextPainter.paintText(context, (PdfValue) dobject, PdfStringSyntax.LITERAL_STRING, pageRenderer);
            }
        }
        /*
          rasterizing
         */
        if (context.rasterizer != null) {
            // Only the last run gets the text, so all strings of the array end up in the single
            // run started above.
            TextRun status = context.rasterizer.getTextRuns().get(context.rasterizer.getTextRuns().size() - 1);
            status.setText(text.toString());
        }

    }
}
