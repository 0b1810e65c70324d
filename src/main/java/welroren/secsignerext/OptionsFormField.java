package welroren.secsignerext;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The class holds information about an option form field.
 */
public class OptionsFormField extends PdfFormField {
	/**
	 * Creates an instance of the option field.
	 *
	 * @param dictionary the dictionary (the incoming instance must be an instance of the choice subset)
	 * @throws ParseException Thrown if an error occurs while reading a date or number.
	 */
	public OptionsFormField(final PdfDictionary dictionary) throws ParseException {
		super(dictionary);
	}

	/**
	 * Get the options.
	 * 
	 * @return List of the option pairs; empty if there is no Opt array
	 * @throws ParseException Thrown if an error occurs while reading a date or number.
	 */
	public List<OptionPair<String, String>> getOptions() throws ParseException {
		// A missing or non-array Opt gives an immutable empty list, never null.
		final PdfObject opt = (PdfObject) this.dictionary.getObject("Opt");
		if (opt == null || !(opt instanceof PdfArray)) {
			return Collections.emptyList();
		}

		final PdfArray arr = (PdfArray) opt;
		final List<OptionPair<String, String>> result = new ArrayList<>(arr.size());
		for (final PdfValue2 o : arr) {
			// An Opt entry may be a two-element array of export value and display text. Shorter
			// arrays are skipped, and extra elements are ignored.
			if (o instanceof PdfArray) {
				final List<String> value = ((PdfArray) o).toStringList();
				if (value.size() >= 2) {
					result.add(new OptionPair<>(value.get(0), value.get(1)));
				}
			} else if (o instanceof PdfValue) {
				final String value = ((PdfValue) o).asString();
				result.add(new OptionPair<>(value, value));
			}
		}

		return result;
	}

	/**
	 * Set the option index for the field.
	 * 
	 * @param document the document
	 * @param optionName the option
	 * @throws ParseException Thrown if an error occurs while reading a date or number.
	 * @throws PdfException Thrown if the value could not be set
	 */
	public void setOptionValue(final PdfDocumentBuilder document, final String optionName)
			    throws ParseException, PdfException {
		final PdfObject opt = (PdfObject) this.dictionary.getObject("Opt");
		if (opt != null && (opt instanceof PdfArray)) {
			final PdfArray arr = (PdfArray) opt;
			final int index = arr.indexOf(new LiteralString(optionName)); // can also hold two-dimensional data, but not possible with this method of selection
			if (index < 0) {
				this.dictionary.putEntry(PdfName.I, new PdfArray()); // If no match is found, clear the I-Entry.
			} else {
				this.dictionary.putEntry(PdfName.I, new PdfArray(new int[] { index }));
			}
		}

		this.setTextValue(document, optionName);
		this.dictionary.putEntry(PdfName.V, new LiteralString(optionName));
		// This registers the changed dictionary so the document writes it out.
		document.createObjectEntry(this.dictionary);
	}
}
