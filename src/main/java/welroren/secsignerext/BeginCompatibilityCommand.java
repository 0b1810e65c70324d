/*
 * Represents the BX content-stream operator. It takes no operands, so validate only warns about
 * any it receives and always accepts the command.
 */
package welroren.secsignerext;

import java.util.List;

class BeginCompatibilityCommand extends Operator {

    BeginCompatibilityCommand(List<PdfObject> operands) {
        super(PdfOperator.BX, operands);
    }

    @Override
    public boolean validate(PdfRenderContext context) {
        if (!this.operands.isEmpty()) {
            Logger.logWarning("Found " + this.operands.size() + " parameters for " + this.operator.name() + "Expected 0. Ignoring parameters.");
        }

        return true;
    }

}
