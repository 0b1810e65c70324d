/*
 * Handles the q operator by pushing the context's current state, which a later Q restores. Any
 * operands are ignored with a warning.
 */
package welroren.secsignerext;

import java.util.List;

class SaveStateOperator extends Operator {
    SaveStateOperator(List<PdfObject> operands) {
        super(PdfOperator.q, operands);
    }

    @Override
    public
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        context.pushState();
    }
}
