/*
 * Handles the W operator. Operands are ignored with a warning, and rendering flags the current
 * path in the text state as a clip with winding rule 1.
 */
package welroren.secsignerext;

import java.util.List;

public class ClipNonZeroOperator extends Operator {
    public ClipNonZeroOperator(List<PdfObject> operands) {super(PdfOperator.W, operands);}

    @Override public
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    @Override public
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        applyClipNonZero(context);
    }

    /**
     * Public and static, so it can be called without an operator instance. It only sets the rule
     * and the clipping flag and builds no shape itself.
     */
    public static void applyClipNonZero(PdfRenderContext context) {
        context.getTextState().setWindingRule(1);
        context.getTextState().setClipping(true);
    }
}
