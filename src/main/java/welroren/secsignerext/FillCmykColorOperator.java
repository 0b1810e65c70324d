/*
 * Handles the k operator. validate requires exactly four numbers, each between 0 and 1 inclusive.
 * render sets the fill color space index to 2 and stores the four values as the fill components.
 * The checks run operand by operand, so the first failing operand decides the message.
 */
package welroren.secsignerext;

import java.util.List;

class FillCmykColorOperator extends Operator {
    /**
     * Operand labels in order, used only to name the bad operand in warnings.
     */
    private static final char[] COMPONENT_NAMES = {'c', 'm', 'y', 'k'};

    FillCmykColorOperator(List<PdfObject> operands) {super(PdfOperator.k, operands);}

    @Override final
    boolean validate(PdfRenderContext context) {
        if (operands.size() != 4) {
            Logger.logWarning("Expected 4 parameters for command k, but got "+operands.size());
            return false;
        }
        double number;
        for (int i = 0; i < 4; i++) {
            if (!(operands.get(i) instanceof AbstractPdfNumber)) {
                Logger.logWarning("Parameter '" + FillCmykColorOperator.COMPONENT_NAMES[i] +
                        "' for command k is not a number!");
                return false;
            }
            number = ((AbstractPdfNumber)operands.get(i)).doubleValue();
            // Example: operands 0, 0.5, -0.1, 1 fail at the third with a '>= 0' message, while 0
            // and 1 themselves pass.
            if (number < 0.0) {
                Logger.logWarning("Parameter '" + FillCmykColorOperator.COMPONENT_NAMES[i] +
                        "' for command k is smaller than 0! Must be >= 0.");
                return false;
            }
            if (number > 1.0) {
                Logger.logWarning("Parameter '" + FillCmykColorOperator.COMPONENT_NAMES[i] +
                        "' for command k is larger than 1! Must be <= 1.");
                return false;
            }
        }
        return true;
    }

    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) {
        // The index and the components change together. The doubles are narrowed to float and kept
        // in c, m, y, k order.
        context.getGraphicsState().setFillSpaceIndex(2);
        float c = (float)((AbstractPdfNumber)operands.get(0)).doubleValue();
        float m = (float)((AbstractPdfNumber)operands.get(1)).doubleValue();
        float y = (float)((AbstractPdfNumber)operands.get(2)).doubleValue();
        float k = (float)((AbstractPdfNumber)operands.get(3)).doubleValue();
        context.getGraphicsState().setFillComponents(new float[]{c, m, y, k});
    }
}
