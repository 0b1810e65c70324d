/*
 * Handles the cm operator, which takes six numbers and multiplies them into the current
 * transformation matrix held by the graphics state. validate guarantees the count and numeric type
 * that the casts in render need, and concatMatrix performs the multiplication.
 */
package welroren.secsignerext;

import java.util.List;

public class ConcatMatrixOperator extends Operator {
    /**
     * Labels for the six operands in order, used only in validation messages.
     */
    private static final char[] MATRIX_NAMES = {'a', 'b', 'c', 'd', 'e', 'f'};

    ConcatMatrixOperator(List<PdfObject> operands) {super(PdfOperator.cm, operands);}

    @Override final
    boolean validate(PdfRenderContext context) {
        if (operands.size() != 6) {
            Logger.logWarning("Expected 6 parameters for command cm, but got "+operands.size());
            return false;
        }
        for (int i = 0; i < 6; i++) {
            if (!(operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + MATRIX_NAMES[i] +
                        "' for command cm is not a number!");
                return false;
            }
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        Matrix matrix = Matrix.fromAffine(this.operands.stream()
                .mapToDouble(o -> ((AbstractPdfNumber)o).doubleValue()).toArray()
        );

        // The operands are passed in their given order, a through f.
        concatMatrix(context, operands.stream()
                .mapToDouble(o -> ((AbstractPdfNumber)o).doubleValue()).toArray()
        );
    }

    public static void concatMatrix(PdfRenderContext context, double[] affine) {
        // The operand matrix is the left factor and the current matrix the right. Swapping them
        // changes the result whenever the two do not commute, such as a scale and a translation.
        Matrix transform = Matrix.multiply(
                Matrix.fromAffine(affine),
                context.getGraphicsState().getMatrix()
        );
        context.getGraphicsState().setMatrix(transform);
    }
}
