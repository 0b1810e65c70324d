/*
 * Handles the EI operator. Validation accepts any operands and warns when some are present, and
 * rendering does nothing.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class EndInlineImageOperator extends Operator {
    EndInlineImageOperator(List<PdfObject> operands) {super(PdfOperator.EI, operands);}

    @Override
    public
    boolean validate(PdfRenderContext context) {
        if (!operands.isEmpty()) {
            Logger.logWarning("Found "+operands.size()+" parameters for "+operator.name()+
                    "Expected 0. Ignoring parameters.");
        }
        return true;
    }

    /**
     * The body is empty, so EI changes no state in the render context, and none of the declared
     * exceptions is thrown here.
     */
    @Override final
    void render(PdfRenderContext context, PdfPageRenderer renderer) throws ParseException, PdfFormException, PdfParseException {
    }
}
