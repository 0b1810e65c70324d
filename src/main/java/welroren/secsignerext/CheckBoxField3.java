package welroren.secsignerext;

import java.text.ParseException;
import java.util.Map;

/**
 * Holds information of a checkbox field.
 */
public class CheckBoxField3 extends AnnotationStateUtil {
	/**
	 * Initializes the field from an instance containing the values.
	 * 
	 * @param field the instance
	 * @throws ParseException Throw, if an parsing error occurs.
	 */
	public CheckBoxField3(final AnnotationStateUtil field) throws ParseException {
		// Java requires the super call first, so the dictionary is taken over before the checkbox
		// test can reject the field.
		super(field.getDictionary());

		if (!field.isCheckBox()) {
			throw new ParseException("Field cannot parsed as a checkbox.", 0);
		}
	}

	/**
	 * Sets the new form field value with regards to the states of the normal appearance.
	 * 
	 * @param document the document
	 * @param value true = checked; false = unchecked
	 * @throws ParseException Throw, if an parsing error occurs.
	 */
	public void setValue(final PdfDocumentBuilder document, final boolean value) throws ParseException {
		// This repeats the constructor's check. Here it only logs and returns, leaving the
		// dictionary untouched.
		if (!this.isCheckBox()) {
			Logger.logWarning("Cannot set value for form field because it's not an field \"" + this.getFieldName()
				    + "\" is not a checkbox.");
			return;
		}

		final PdfDictionary stateDict = this.getNormalAppearance();
		if (stateDict == null) {
			Logger.logWarning(
				    "Cannot set value for form field because AP/N dictionary was not found for field " + this.getFieldName());
			return;
		}

		final Map<String, PdfValue2> entries = stateDict.getNamedEntries();
		String usedState = null;

		// The first matching key in the map's iteration order wins, and the loop stops there.
		for (final String state : entries.keySet()) {
			boolean isActiveState = this.isOnState(state);
			boolean isNonCheckedState = !isActiveState && this.isOffState(state);

			if ((isActiveState && value) || (isNonCheckedState && !value)) {
				usedState = state;
				break;
			}
		}

		// If no state matches, V and AS keep their old values and nothing is registered with the
		// document.
		if (usedState == null) {
			Logger.logWarning("Cannot set value for form field because no state in AP/N dictionary was found for field "
				    + this.getFieldName());
			return;
		}

		// V and AS get the same name so that the stored value and the shown appearance state
		// agree.
		this.dictionary.putEntry(PdfName.V, new PdfName(usedState));
		this.dictionary.putEntry(PdfName.AS, new PdfName(usedState));
		document.createObjectEntry(this.dictionary);
	}
}
