/*
 * Handles the b* operator. It closes the current path and then paints it through
 * FillStrokeEvenOdd.paintPath, and extra operands only cause a warning.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class CloseFillStrokeEvenOddOperator extends Operator {
    CloseFillStrokeEvenOddOperator(List<PdfObject> operands) {
        super(PdfOperator.b_STAR, operands);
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
        // Uses the same close-then-paint order as CloseFillStrokeOperator and differs only in
        // which painter gets the closed path. The painter's exceptions propagate.
        ClosePathOperator.closePath(context);
        FillStrokeEvenOdd.paintPath(context, renderer);
    }
}
