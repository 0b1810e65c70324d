/*
 * Handles Tr, which sets the text render mode. validate forces codes outside 0 to 7 to 0, and
 * render maps the code to a RenderMode.
 */
package welroren.secsignerext;

import java.util.List;

class SetTextRenderModeOperator extends Operator
{
    SetTextRenderModeOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Tr, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command Tr, but got " + operands.size());
            return false;
        }
        // Only a PdfInteger passes this check; a real number such as 2.0 is rejected.
        if (!(operands.get(0) instanceof PdfInteger))
        {
            Logger.logWarning("Parameter 'render' for command Tr is not an integer!");
            return false;
        }
        int mode = ((AbstractPdfNumber) operands.get(0)).intValue();
        // Out-of-range codes are replaced in place, so validation still succeeds and render reads
        // 0. For example, 9 becomes 0.
        if (mode < 0 || mode > 7)
        {
            Logger.logWarning("Unknown rendering mode " + mode + " found for command Tr. Using fallback mode 0 (fill text).");
            operands.set(0, PdfInteger.valueOf(0L));
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        int mode = ((AbstractPdfNumber) operands.get(0)).intValue();
        RenderMode renderMode = RenderMode.fromCode(mode);
        // This is a second fallback: if fromCode returns null for a code, FILL is stored instead.
        if (renderMode == null)
        {
            Logger.logWarning("Encountered unknown value '" + mode + "' for text rendering mode. Using fallback mode FILL.");
            renderMode = RenderMode.FILL;
        }
        renderContext.getGraphicsState().getAttributes().setRenderMode(renderMode);
    }
}
