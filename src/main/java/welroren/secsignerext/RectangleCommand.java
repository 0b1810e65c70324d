/*
 * Implements the re operator, which adds a closed rectangle subpath given a corner (x, y) plus a
 * width and height. validate requires four numeric operands. render converts them to floats and
 * passes them to appendRectangle.
 */
package welroren.secsignerext;

import java.util.List;

public class RectangleCommand extends Operator {

    private static final String[] paramNames = new String[]{"x", "y", "width", "height"};

    RectangleCommand(List<PdfObject> operands) {
        super(PdfOperator.re, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.size() != 4) {
            Logger.logWarning("Expected 4 parameters for command re, but got " + this.operands.size());
            return false;
        }

        for (int i = 0; i < 4; i++) {
            if (!(this.operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + paramNames[i] + "' for command re is not a number!");
                return false;
            }
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) {
        float x = (float) ((AbstractPdfNumber) this.operands.get(0)).doubleValue();
        float y = (float) ((AbstractPdfNumber) this.operands.get(1)).doubleValue();
        float width = (float) ((AbstractPdfNumber) this.operands.get(2)).doubleValue();
        float height = (float) ((AbstractPdfNumber) this.operands.get(3)).doubleValue();

        appendRectangle(context, x, y, width, height);
    }

    /**
     * Public and static, so other code can add a rectangle to the current path without building an
     * operator. It calls addRect on context.getTextState() directly with no checks, so a negative
     * width or height is passed through as given.
     */
    public static void appendRectangle(PdfRenderContext context, float x, float y, float width, float height) {
        context.getTextState().addRect(x, y, width, height);
    }

}
