/*
 * Accepts the end-of-text-object operator. Extra operands only cause a warning, and rendering does
 * nothing, so no state set inside the text object is reset here.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * ET
 */
class EndText extends Operator {

    EndText(List<PdfObject> operands) {
        super(PdfOperator.ET, operands);
    }

    @Override
    public boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found " + operands.size() + " parameters for " + operator.name() + "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        // nothing
    }

}
