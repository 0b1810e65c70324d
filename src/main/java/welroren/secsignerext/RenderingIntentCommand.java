/*
 * Validates the ri command. It accepts exactly one operand, which must be a name. Any other count
 * or type logs a warning and returns false, and the name's value itself is never checked.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * ri command.
 */
class RenderingIntentCommand extends Operator {
    /**
     * Creates command ri.
     * @param operands the operands.
     */
    RenderingIntentCommand(List<PdfObject> operands) {
        super(PdfOperator.ri, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        if (this.operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command ri, but got " + this.operands.size());
            return false;
        }
        else if (!(this.operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'intent' for command ri is not a name!");
            return false;
        }

        return true;
    }

}
