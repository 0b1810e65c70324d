/*
 * Handles the EX operator. It takes no operands, warns about and ignores any it gets, and
 * overrides no rendering.
 */
package welroren.secsignerext;

import java.util.List;

class EndCompatibilityOperator extends Operator {
    EndCompatibilityOperator(List<PdfObject> operands) {super(PdfOperator.EX, operands);}

    @Override
    public
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }
}
