/*
 * Moves the text position by tx and ty. After checking for exactly two numeric operands, it writes
 * them as the translation of the context's transformMatrix, multiplies that onto the current
 * render matrix, and stores the result as both the base and the render matrix. The static helper
 * is shared with MoveTextPositionSetLeading and, through it, with NextLine.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * Td
 */
class MoveTextPosition extends Operator {

    private static final String[] OPERAND_NAMES = {"tx", "ty"};

    MoveTextPosition(List<PdfObject> operands) {
        super(PdfOperator.Td, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (operands.size() != 2) {
            Logger.logWarning("Expected 2 parameters for command Td, but got " + operands.size());
            return false;
        }

        for (int i = 0; i < 2; i++) {
            if (!(operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + OPERAND_NAMES[i] + "' for command Td is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        moveTextPosition(context
            , ((AbstractPdfNumber) operands.get(0)).doubleValue()
            , ((AbstractPdfNumber) operands.get(1)).doubleValue());
    }

    static void moveTextPosition(PdfRenderContext context, double tx, double ty) {
        // sets the translation to the values tx and ty
        context.transformMatrix[2][0] = tx;
        // Only the translation entries, row 2 at columns 0 and 1, are written. The other entries
        // keep whatever transformMatrix already holds.
        context.transformMatrix[2][1] = ty;

        Matrix renderMatrix = context.getRenderMatrix();
        // Example: with an identity render matrix, tx=10 and ty=20 give translation (10, 20). With
        // a render translation of (100, 700) and otherwise identity entries, the result is (110,
        // 720).
        Matrix newMatrix = Matrix.multiply(new Matrix(context.transformMatrix), renderMatrix);
        context.setBaseMatrix(newMatrix);
        // The render matrix gets a copy, so later changes to it leave the base matrix as it is.
        context.setRenderMatrix(newMatrix.copy());
        // ShowTextArray adds its numeric adjustments to this value, so they start again from zero
        // after each move.
        context.setLineWidth(0);
    }
}
