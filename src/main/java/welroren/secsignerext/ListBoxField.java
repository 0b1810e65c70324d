package welroren.secsignerext;

import java.util.List;

/**
 * Holds information of a choice an input field.
 */
public class ListBoxField extends WidgetField {
	/**
	 * The Unique ID.
	 */
	private static final long serialVersionUID = 8259279075030988278L;

	/**
	 * The values.
	 */
	private List<String> values;

	/**
	 * The value of the form field.
	 */
	private String value2;

	public ListBoxField(final String name, final Object value, final int page, final PdfRectangle rect)
			    throws PdfException {
		// List boxes are always created unlocked.
		super(name, value, page, rect, false);
		this.value2 = value == null ? null : value.toString();
	}

	/**
	 * "Creates a normal form field".
	 * 
	 * @return FormField created from properties
	 */
	@Override
	public FormField createAnnotation() {
		// The shared values are filled first, then the choice value and the option list.
		final ChoiceField result = new ChoiceField();
		this.fillAnnotation(result);

		// Set the value
		result.setValue(this.value2);

		// Set values of ChoiceField
		result.setOptions(this.values);

		return result;
	}
}
