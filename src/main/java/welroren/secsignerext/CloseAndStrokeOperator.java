/*
 * Handles the s operator. It closes the current path held in the text state and then strokes it
 * through StrokePath.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class CloseAndStrokeOperator extends Operator {
    CloseAndStrokeOperator(List<PdfObject> operands) {
        super(PdfOperator.s, operands);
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
    void render(PdfRenderContext context, PdfPageRenderer renderer) throws ParseException, PdfFormException, PdfParseException {
        // Closing runs first so the stroke sees the closed path. Parse and form exceptions from
        // StrokePath.strokePath propagate unchanged.
        ClosePathOperator.closePath(context);
        StrokePath.strokePath(context, renderer);
    }
}
