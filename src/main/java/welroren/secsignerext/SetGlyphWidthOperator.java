/*
 * Validates the two operands of d0, both of which must be numbers.
 */
package welroren.secsignerext;

import java.util.List;

class SetGlyphWidthOperator extends Operator
{
    /**
     * Indexed by operand position, so the loop below reports the first non-number by its own name;
     * for example, index 1 is reported as 'wy'.
     */
    private static final String[] paramNames = {"wx", "wy"};

    SetGlyphWidthOperator(List<PdfObject> operands)
    {
        super(PdfOperator.d0, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 2)
        {
            Logger.logWarning("Expected 2 parameters for command d0, but got " + operands.size());
            return false;
        }
        for (int i = 0; i < 2; ++i)
        {
            if (!(operands.get(i) instanceof AbstractPdfNumber))
            {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command d0 is not a number!");
                return false;
            }
        }
        return true;
    }
}
