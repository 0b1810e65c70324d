/*
 * Handles the BT operator. Any operands only trigger a warning, and rendering resets the context's
 * text matrices to a fresh start.
 */
package welroren.secsignerext;

import java.util.List;

class BeginTextOperator extends Operator {
    BeginTextOperator(List<PdfObject> operands) {
        super(PdfOperator.BT, operands);
    }

    @Override public
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // Both matrices become the 3×3 identity, so nothing from an earlier text block carries
        // over.
        context.setBaseMatrix(Matrix.identity(3));
        context.setRenderMatrix(Matrix.identity(3));
    }
}
