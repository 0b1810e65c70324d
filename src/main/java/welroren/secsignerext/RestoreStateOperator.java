/*
 * Handles the Q operator by popping the context's saved state. Any operands are ignored with a
 * warning.
 */
package welroren.secsignerext;

import java.util.List;

class RestoreStateOperator extends Operator {
    RestoreStateOperator(List<PdfObject> operands) {
        super(PdfOperator.Q, operands);
    }

    @Override final
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // Undoes the pushState of a matching q. What happens on an unmatched Q is up to
        // PdfRenderContext.popState.
        context.popState();
    }
}
