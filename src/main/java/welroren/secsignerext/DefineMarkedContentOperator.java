/*
 * Checks the DP operator's operands: exactly two, a tag name followed by properties given as
 * either a name or a dictionary. It overrides validation only and defines no render method.
 */
package welroren.secsignerext;

import java.util.List;

class DefineMarkedContentOperator extends Operator {
    DefineMarkedContentOperator(List<PdfObject> operands) {
        super(PdfOperator.DP, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (operands.size() != 2) {
            Logger.logWarning("Expected 2 parameters for command DP, but got "+operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'tag' for command DP is not a name!");
            return false;
        }
        // Either type passes here, while numbers, strings or arrays fail.
        if (!(operands.get(1) instanceof PdfName) && !(operands.get(1) instanceof PdfDictionary)) {
            Logger.logWarning("Parameter 'properties' for command DP is neither a name nor a dictionary!");
            return false;
        }
        return true;
    }
}
