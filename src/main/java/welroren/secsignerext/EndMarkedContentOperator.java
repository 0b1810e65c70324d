/*
 * Handles the EMC operator by popping the context's textStrings stack. Any operands are ignored
 * with a warning.
 */
package welroren.secsignerext;

import java.util.List;

class EndMarkedContentOperator extends Operator {
    EndMarkedContentOperator(List<PdfObject> operands) { super(PdfOperator.EMC, operands); }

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
        // Pops exactly one entry, so each EMC must pair with an earlier push onto textStrings.
        context.textStrings.pop();
    }
}
