/*
 * Validates and applies the font operator Tf, which sets the current font and font size from a
 * resource name and a number.
 */
package welroren.secsignerext;

import java.util.List;

class SetFontOperator extends Operator
{
    SetFontOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Tf, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        // render casts both operands without checking them, so it depends on this method having
        // returned true.
        if (operands.size() != 2)
        {
            Logger.logWarning("Expected 2 parameters for command Tf, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfName))
        {
            Logger.logWarning("Parameter 'font' for command Tf is not a name!");
            return false;
        }
        if (!(operands.get(1) instanceof AbstractPdfNumber))
        {
            Logger.logWarning("Parameter 'size' for command TF is not a number!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // The font is looked up in the context's resources by the name operand. It is stored
        // together with the size, which is narrowed from double to float.
        PdfFontImpl font = renderContext.resources.getFont((PdfName) operands.get(0));
        renderContext.getGraphicsState().getAttributes().setFont(font);
        renderContext.getGraphicsState().getAttributes().setFontSize((float) ((AbstractPdfNumber) operands.get(1)).doubleValue());
    }
}
