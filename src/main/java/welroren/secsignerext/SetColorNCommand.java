/*
 * Handles a colour operator that writes to the stroke side of the graphics state. Validation is
 * handed to ColorOperandValidator with true as its third argument. Rendering then either records a
 * pattern name or stores numeric colour components, depending on the type of the current stroke
 * colour space.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * scn command.
 */
class SetColorNCommand extends Operator {
    /**
     * Creates command scn.
     * @param operands the operands.
     */
    SetColorNCommand(List<PdfObject> operands) {
        super(PdfOperator.SCN, operands);
    }

    @Override
    final boolean validate(PdfRenderContext ctx) {
        return ColorOperandValidator.validateColorOperands(this.operands, this.operator, true, ctx);
    }

    @Override
    final void render(PdfRenderContext ctx, PdfPageRenderer contentWalker) {
        // pattern colour space: the last operand names the pattern
        if (ctx.getGraphicsState().getStrokeSpace().getType() == 11) {
            // The cast has no check, so validate must already have accepted a name as the last
            // operand. If other operands come before the name, only the name is kept and a warning
            // is logged.
            PdfName patternNameObj = (PdfName) this.operands.get(this.operands.size() - 1);
            String  patternName    = patternNameObj.getName();
            ctx.getGraphicsState().setStrokePattern(patternName);

            if (this.operands.size() > 1) {
                Logger.logWarning("Unsupported uncoloured tiling pattern as color space: " + patternName);
            }
        } else {
            float[] values = new float[this.operands.size()];
            for (int i = 0; i < this.operands.size(); i++) {
                AbstractPdfNumber number = (AbstractPdfNumber) this.operands.get(i);
                values[i] = (float) number.doubleValue();
            }
            // Every operand is cast to a number, so three operands give three components.
            ctx.getGraphicsState().setStrokeComponents(values);
        }
    }

}
