/*
 * Paints one string operand with the current text state. When a rasterizer is present, a text run
 * is started with the current font before painting, and the decoded string is stored on the last
 * run afterwards. Hex strings and literal strings take different syntax paths in TextPainter. Any
 * other PdfValue passes validation but paints nothing.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Tj
 */
class ShowText extends Operator {

    ShowText(List<PdfObject> operands) {
        super(PdfOperator.Tj, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command Tj, but got " + operands.size());
            return false;
        } else if (!(operands.get(0) instanceof PdfValue)) {
            Logger.logWarning("Parameter 'string' for command Tj is not a string!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws PdfFormException, PdfParseException {
        //getting textstring
        PdfValue ps = (PdfValue) operands.get(0);
        showText(context, ps, pageRenderer);
    }

    /**
     * Shared with NextLineShowQuoted, which calls this after moving to the next line.
     */
    static void showText(PdfRenderContext context, PdfValue ps, PdfPageRenderer pageRenderer) throws PdfFormException, PdfParseException {
        /*
           rasterizing
         */
        if (context.rasterizer != null) {
            // The text run is registered with the current font before any glyph is added.
            context.drawGlyphs(context.getGraphicsState().getAttributes().getFont());
        }
        //find the font and call the paintText method using the pdf syntax
        if (ps instanceof PdfHexString) {
            TextPainter.paintText(context, ps, PdfStringSyntax.HEXADECIMAL_STRING, pageRenderer);
        }
        if (ps instanceof LiteralString) {
            TextPainter.paintText(context, ps, PdfStringSyntax.LITERAL_STRING, pageRenderer);
        }
        /*
             rasterizing
            */
        if (context.rasterizer != null) {
            // The last run is expected to be the one registered by drawGlyphs above. Its text is
            // set only after painting has finished.
            context.rasterizer.getTextRuns().get(
                    context.rasterizer.getTextRuns().size() - 1).setText(ps.asString());
        }
    }

}
