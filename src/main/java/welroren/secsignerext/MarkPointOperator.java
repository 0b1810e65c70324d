/*
 * Validates the MP operator's single operand, which must be a name serving as the tag. No
 * rendering is overridden.
 */
package welroren.secsignerext;

import java.util.List;

class MarkPointOperator extends Operator {
    MarkPointOperator(List<PdfObject> operands) {
        super(PdfOperator.MP, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        // Zero or two operands both fail before the type check runs.
        if (operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command MP, but got "+operands.size());
            return false;
        }
        if (!(operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'tag' for command MP is not a name!");
            return false;
        }
        return true;
    }
}
