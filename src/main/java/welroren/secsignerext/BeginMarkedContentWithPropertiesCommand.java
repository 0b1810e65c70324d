package welroren.secsignerext;

import java.text.ParseException;
import java.util.List;

/**
 * "/Tag properties BDC"<br>
 * <br>
 * The BDC PDF operator starts a marked content sequence with a tag and a property list. For the tag "OC" (optional
 * content) the names given as properties are pushed as well.
 */
class BeginMarkedContentWithPropertiesCommand extends Operator {
	/**
	 * The operand list is kept as given. validate checks its count and types before render relies
	 * on them.
	 */
	BeginMarkedContentWithPropertiesCommand(final List<PdfObject> operands) {
		super(welroren.secsignerext.PdfOperator.BDC, operands);
	}

	/**
	 * Validates the parameters.
	 * 
	 * @param renderContext the render context
	 * @return true if the validation result is positive; otherwise false
	 */
	@Override
	final boolean validate(final PdfRenderContext renderContext) {
		// The check is on exact size. The tag and properties operands are both required, and extra
		// operands are rejected, not ignored.
		if (this.operands.size() != 2) {
			Logger.logWarning("Expected 2 parameters for command BDC, but got " + this.operands.size());
			return false;
		}

		if (!(this.operands.get(0) instanceof PdfName)) {
			Logger.logWarning("Parameter 'tag' for command BDC is not a name!");
			return false;
		}

		if (!(this.operands.get(1) instanceof PdfName || this.operands.get(1) instanceof PdfDictionary)) {
			Logger.logWarning("Parameter 'properties' for command BDC is neither a name nor a dictionary!");
			return false;
		}

		return true;
	}

	/**
	 * Renders the operation.
	 * 
	 * @param renderContext the render context
	 * @param pageRenderer the page renderer
	 * @throws ParseException if parsing error occurs
	 * @throws PdfFormException if rendering fails
	 * @throws PdfParseException if rendering fails
	 */
	@Override
	final void render(final PdfRenderContext renderContext, final PdfPageRenderer pageRenderer)
			    throws ParseException, PdfFormException, PdfParseException {
		// This cast is safe only after validate has accepted operand 0 as a PdfName.
		final String usedPdfTag = ((PdfName) this.operands.get(0)).getName();
		switch (usedPdfTag) {
		case "AF":
		case "Artifact":
		case "Span":
		case "P":
			Logger.logTrace("Encountered not yet implemented tag " + usedPdfTag + " in BDC command!");
			break;
		// For OC, "OC" is pushed first and then any name operands after the tag. A dictionary
		// operand adds nothing to pendingTexts.
		case "OC":
			renderContext.pendingTexts.push("OC");
			for (int i = 1; i < this.operands.size(); ++i) {
				if (this.operands.get(i) instanceof PdfName) {
					renderContext.pendingTexts.push(((PdfName) this.operands.get(i)).getName());
				}
			}
			break;
		default:
			Logger.logTrace("Encountered unknown tag " + usedPdfTag + " in BDC command!");
		}

		// The tag is pushed for every tag, including unknown and unimplemented ones.
		renderContext.textStrings.push(usedPdfTag);
	}
}
