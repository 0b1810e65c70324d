/*
 * Handles Tm, which sets the text matrix from six numbers.
 */
package welroren.secsignerext;

import java.util.List;

class SetTextMatrixOperator extends Operator
{
    /**
     * Indexed by operand position so a warning names the first operand that is not a number.
     */
    private static final char[] matrixParamNames = {'a', 'b', 'c', 'd', 'e', 'f'};

    SetTextMatrixOperator(List<PdfObject> operands)
    {
        super(PdfOperator.Tm, operands);
    }

    @Override
    final boolean validate(PdfRenderContext renderContext)
    {
        if (operands.size() != 6)
        {
            Logger.logWarning("Expected 6 parameters for command Tm, but got " + operands.size());
            return false;
        }
        for (int i = 0; i < 6; ++i)
        {
            if (!(operands.get(i) instanceof AbstractPdfNumber))
            {
                Logger.logWarning("Parameter '" + matrixParamNames[i] + "' for command Tm is not a number!");
                return false;
            }
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext renderContext, PdfPageRenderer renderer)
    {
        // All six operands are mapped in order, a to f, into a double array for Matrix.fromAffine.
        // The casts rely on validate having checked each operand.
        Matrix matrix = Matrix.fromAffine(operands.stream().mapToDouble(o -> ((AbstractPdfNumber) o).doubleValue()).toArray());
        renderContext.setBaseMatrix(matrix);
        // The base matrix and the render matrix both start from this value. The render matrix
        // receives matrix.copy() rather than the same reference.
        renderContext.setRenderMatrix(matrix.copy());
    }
}
