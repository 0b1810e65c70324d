/*
 * Applies a named extended graphics state. validate requires a single name operand. render looks
 * that name up in the page's ExtGState resources and applies the resulting dictionary to the
 * graphics state.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class SetGraphicsStateOperator extends Operator
{
    SetGraphicsStateOperator(List<PdfObject> operands)
    {
        super(PdfOperator.gs, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 1)
        {
            Logger.logWarning("Expected 1 parameter for command gs, but got " + operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfName))
        {
            Logger.logWarning("Parameter 'dictName' for command gs is not a name!");
            return false;
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer) throws ParseException
    {
        String dictName = ((PdfName) operands.get(0)).getName();
        // The lookup uses the page's resources. If ExtGState or the named entry is not a
        // dictionary, render does nothing.
        PdfObject resources = renderContext.page.getResources().getResolved("ExtGState");
        if (resources instanceof PdfDictionary)
        {
            PdfObject state = ((PdfDictionary) resources).getResolved(dictName);
            if (state instanceof PdfDictionary)
            {
                try
                {
                    // Any exception thrown while applying the state is caught and discarded
                    // without a log entry, so rendering continues.
                    renderContext.getGraphicsState().applyExtGState((PdfDictionary) state);
                } catch (Exception ignored)
                {
                }
            }
        }
    }
}
