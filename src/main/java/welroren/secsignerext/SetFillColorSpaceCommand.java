/*
 * Handles the cs command. validate requires exactly one name operand and logs a warning otherwise.
 * render passes the operands to ColorOperandValidator.resolveColorSpace and stores the result as
 * the graphics state's fill space, which later fill colour operators then work in.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * cs command.
 */
class SetFillColorSpaceCommand extends Operator {
    /**
     * Creates command cs.
     * @param operands the operands.
     */
    SetFillColorSpaceCommand(List<PdfObject> operands) {
        super(PdfOperator.cs, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        if (this.operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command cs, but got " + this.operands.size());
            return false;
        }
        else if (!(this.operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'name' for command cs is not a name!");
            return false;
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext ctx, PdfPageRenderer contentWalker) {
        ctx.getGraphicsState().setFillSpace(ColorOperandValidator.resolveColorSpace(this.operands, ctx));
    }

}
