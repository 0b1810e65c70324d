/*
 * Validates the d1 command, which needs exactly six numeric operands. A wrong count logs a
 * warning. Otherwise the operands are checked in order, and the first one that is not a number is
 * reported by its name from paramNames. In both cases validate returns false.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * d1 command.
 */
class Type3GlyphWidthCommand extends Operator {
    private static final String[] paramNames = {"wx", "wy", "llx", "lly", "urx", "ury"};

    /**
     * Creates command d1.
     * @param operands the operands.
     */
    Type3GlyphWidthCommand(List<PdfObject> operands) {
        super(PdfOperator.d1, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        if (this.operands.size() != 6) {
            Logger.logWarning("Expected 6 parameters for command d1, but got " + this.operands.size());
            return false;
        }

        for (int i = 0; i < 6; i++) {
            if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command d1 is not a number!");
                return false;
            }
        }

        return true;
    }
}
