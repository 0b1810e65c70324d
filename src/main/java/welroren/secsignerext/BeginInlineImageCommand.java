/*
 * Represents the BI operator that opens an inline image. Validation accepts it whatever its
 * operands are, with a warning if any are present, and rendering draws nothing.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class BeginInlineImageCommand extends Operator {

    BeginInlineImageCommand(List<PdfObject> operands) {
        super(PdfOperator.BI, operands);
    }

    @Override
    public boolean validate(PdfRenderContext context) {
        if (!this.operands.isEmpty()) {
            Logger.logWarning("Found " + this.operands.size() + " parameters for " + this.operator.name() + "Expected 0. Ignoring parameters.");
        }

        return true;
    }

    /**
     * Nothing is drawn here; InlineImageCommand draws the image from its own dictionary and data.
     */
    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) throws ParseException, PdfFormException, PdfParseException {
    }

}
