/*
 * Moves to the start of the next line by calling the leading-setting move with tx 0 and ty equal
 * to the negative current leading. With a leading of 12 that is a move of -12, and the leading
 * stays 12.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * T*
 */
class NextLine extends Operator {

    NextLine(List<PdfObject> operands) {
        super(PdfOperator.T_STAR, operands);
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
        moveToNextLine(context);
    }

    static void moveToNextLine(PdfRenderContext context) {
        MoveTextPositionSetLeading.moveTextPositionSetLeading(context, 0, -context.getGraphicsState().getAttributes().getLeading());
    }
}
