/*
 * Implements the l operator, appending a straight segment from the current point to (x, y).
 * validate requires two numeric operands. render casts them without checks, converts them to
 * floats and calls lineTo on the path held by context.getTextState().
 */
package welroren.secsignerext;

import java.util.List;

class LineToCommand extends Operator {

    private static final String[] paramNames = new String[]{"x", "y"};

    LineToCommand(List<PdfObject> operands) {
        super(PdfOperator.l, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.size() != 2) {
            Logger.logWarning("Expected 2 parameters for command l, but got " + this.operands.size());
            return false;
        }

        for (int i = 0; i < 2; i++) {
            if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command l is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        float x = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
        float y = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();

        context.getTextState().lineTo(x, y);
    }

}
