/*
 * Handles the h operator, which takes no operands and closes the current path stored in the
 * context's text state.
 */
package welroren.secsignerext;

import java.util.List;

class ClosePathOperator extends Operator {
    ClosePathOperator(List<PdfObject> operands) {
        super(PdfOperator.h, operands);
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
        ClosePathOperator.closePath(context);
    }

    /**
     * Also called by the s, b and b* operators before they paint. It only touches the text state's
     * path.
     */
    static void closePath(PdfRenderContext context) {
        context.getTextState().closePath();
    }
}
