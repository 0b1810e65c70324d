package welroren.secsignerext;

/**
 * Holds information of a checkbox form field.
 */
public class FlaggedFormField extends WidgetField {
	/**
	 * The Unique ID.
	 */
	private static final long serialVersionUID = 8259279075030988278L;

	/**
	 * Flag passed as cross style to the created checkbox.
	 */
	private boolean hidden = false;

	/**
	 * Creates a new instance.
	 * 
	 * @param name the (unique) field name
	 * @param value the field value
	 * @param page the page number the field is located
	 * @param rect the bounds rectangle
	 * @throws PdfException Thrown if the name, page number or location is invalid
	 */
	public FlaggedFormField(final String name, final Boolean value, final int page, final PdfRectangle rect)
			    throws PdfException {
		// This field type is always created unlocked.
		super(name, value, page, rect, false);
	}

	/**
	 * Creates a normal form field
	 * 
	 * @return FormField
	 */
	@Override
	public FormField createAnnotation() {
		// fillAnnotation sets the shared values first. The checkbox-specific setters below then
		// add to or overwrite them.
		final CheckBoxField result = new CheckBoxField();
		this.fillAnnotation(result);

		// Set values of CheckBoxField
		result.setValue(this.value.toString());

		// Set values specific to this field
		result.setCrossStyle(this.getHidden());
		result.setAlternateName(this.getAlternateName());
		return result;
	}

	/**
	 * Gets the hidden.
	 * 
	 * @return the flag
	 */
	public boolean getHidden() {
		// Nothing shown assigns this flag, so it stays at its initial false.
		return this.hidden;
	}
}
