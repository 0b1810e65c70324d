/*
 * Checks the operands of the i command: there must be exactly one, it must be a number, and its
 * value must lie between 0 and 100 inclusive. Each failed check logs a warning and makes validate
 * return false.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * i command.
 */
class FlatnessCommand extends Operator {
    /**
     * Creates command i.
     * @param operands the operands.
     */
    FlatnessCommand(List<PdfObject> operands) {
        super(PdfOperator.i, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        if (this.operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command i, but got " + this.operands.size());
            return false;
        }
        else if (!(this.operands.get(0) instanceof AbstractPdfNumber)) {
            Logger.logWarning("Parameter 'flatness' for command i is not a number!");
            return false;
        }

        // Converting to double lets integer and real operands share one range check, so 100 passes
        // but 100.5 or -0.1 fails.
        var flatness = ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
        if (flatness < 0) {
            Logger.logWarning("Parameter 'flatness' for command i is smaller than 0! Must be >= 0.");
            return false;
        }
        else if (flatness > 100) {
            Logger.logWarning("Parameter 'flatness' for command i is larger than 100! Must be <= 100.");
            return false;
        }

        return true;
    }

}
