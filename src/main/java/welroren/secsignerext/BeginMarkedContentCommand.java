/*
 * Handles the BMC operator, which opens a marked-content sequence named by a tag. validate
 * requires exactly one PdfName operand, and render relies on that to cast without checks. render
 * logs the tag at trace level, then pushes it onto context.textStrings.
 */
package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

class BeginMarkedContentCommand extends Operator {

    BeginMarkedContentCommand(List<PdfObject> operands) {
        super(PdfOperator.BMC, operands);
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.size() != 1) {
            Logger.logWarning("Expected 1 parameter for command BMC, but got " + this.operands.size());
            return false;
        }

        if (!(this.operands.get(0) instanceof PdfName)) {
            Logger.logWarning("Parameter 'tag' for command BMC is not a name!");
            return false;
        }

        return true;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) throws ParseException, PdfFormException, PdfParseException {
        String tag = ((PdfName) this.operands.get(0)).getName();

        // Every branch only logs, so no tag changes what is drawn, and the push below happens for
        // known and unknown tags alike.
        switch (tag) {
            case "Artifact":
            case "ReversedChars":
            case "Tx":
                Logger.logTrace("Encountered not yet implemented tag " + tag + " in BMC command!");
                break;
            default:
                Logger.logTrace("Encountered unknown tag " + tag + " in BMC command!");
        }

        context.textStrings.push(tag);
    }

}
