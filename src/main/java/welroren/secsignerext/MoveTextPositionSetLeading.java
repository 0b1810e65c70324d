/*
 * Sets the text leading to the negated ty, then moves the text position by tx and ty through
 * MoveTextPosition. Example: operands 0 and -14 set the leading to 14 and move the position down
 * 14 units.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * TD
 */
class MoveTextPositionSetLeading extends Operator {

    private static final String[] OPERAND_NAMES = {"tx", "ty"};

    MoveTextPositionSetLeading(List<PdfObject> operands) {
        super(PdfOperator.TD, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        // Both operands must be numbers, because the casts in render depend on it.
        if (operands.size() != 2) {
            Logger.logWarning("Expected 2 parameters for command TD, but got " + operands.size());
            return false;
        }

        for (int i = 0; i < 2; i++) {
            if (!(operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + OPERAND_NAMES[i] + "' for command TD is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer pageRenderer) {
        moveTextPositionSetLeading(context
            , ((AbstractPdfNumber) operands.get(0)).doubleValue()
            , ((AbstractPdfNumber) operands.get(1)).doubleValue());
    }

    static void moveTextPositionSetLeading(PdfRenderContext context, double tx, double ty) {
        // move the text position by tx and ty
        // negate the ty value and set it as the leading
        SetTextLeadingOperator.setTextLeading(context, -ty);
        // NextLine calls this with ty equal to the negated leading, so the leading written above
        // equals the value NextLine read.
        MoveTextPosition.moveTextPosition(context, tx, ty);
    }
}
