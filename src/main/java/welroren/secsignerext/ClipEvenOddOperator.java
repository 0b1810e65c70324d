/*
 * Handles the W* operator, which takes no operands. Rendering marks the text state's current path
 * for clipping with winding rule 0.
 */
package welroren.secsignerext;

import java.util.List;

class ClipEvenOddOperator extends Operator {
    ClipEvenOddOperator(List<PdfObject> operands) {super(PdfOperator.W_STAR, operands);}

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
        // The rule is set before clipping is switched on. ClipNonZeroOperator does the same with
        // rule 1.
        context.getTextState().setWindingRule(0);
        context.getTextState().setClipping(true);
    }
}
