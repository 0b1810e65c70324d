/*
 * Handles the CS command. validate requires exactly one name operand and logs a warning otherwise.
 * render resolves that name through ColorOperandValidator.resolveColorSpace and stores the result
 * as the stroke space, which SetColorNCommand later reads through getStrokeSpace.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * CS command.
 */
class SetStrokeColorSpaceCommand extends Operator {
    /**
     * Creates command CS.
     * @param operands the operands.
     */
    SetStrokeColorSpaceCommand(List<PdfObject> operands) {
        super(PdfOperator.CS, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        if (this.operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command CS, but got " + this.operands.size());
            return false;
        }
        else if (!(this.operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'name' for command CS is not a name!");
            return false;
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext ctx, PdfPageRenderer contentWalker) {
        ctx.getGraphicsState().setStrokeSpace(ColorOperandValidator.resolveColorSpace(this.operands, ctx));
    }
}
