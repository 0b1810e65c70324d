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
        // Exactly one PdfValue operand is required.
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
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) throws PdfFormException, PdfException2 {
        //getting textstring
        PdfValue ps = (PdfValue) operands.get(0);
        showText(context, ps, pageRenderer);
    }

    /**
     * Shared with the quote operators; paints one string with the current text state.
     */
    static void showText(PdfRenderContext context, PdfValue ps, PdfPageRenderer pageRenderer) throws PdfFormException, PdfException2 {
        /*
           rasterizing
         */
        if (context.rasterizer != null) {
            // With a rasterizer, the text state is replaced by a copy of the current text
            // attributes before painting.
            context.setTextState(context.getGraphicsState().getAttributes().copy());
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
            ((TextRun) context.rasterizer.getRuns().get(
                    context.rasterizer.getRuns().size() - 1)).setText(ps.asString());
        }
    }

}
