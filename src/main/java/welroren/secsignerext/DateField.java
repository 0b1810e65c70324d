package welroren.secsignerext;

import java.util.Date;

/**
 * Holds information of a date input field.
 */
public class DateField extends WidgetField {
	/**
	 * The Unique ID.
	 */
	private static final long serialVersionUID = -1150162504700868511L;

	public DateField(final String name, final Object value, final int page, final PdfRectangle rect)
			    throws PdfException {
		super(name, value, page, rect, false);
	}

	/**
	 * "Creates a normal form field".
	 * 
	 * @return FormField created from properties
	 */
	@Override
	public FormField createAnnotation() {
		final DefaultField result = (DefaultField) this.fillAnnotation(new DefaultField());

		// A null value leaves the field value unset. Any other value must be a Date, or the cast
		// throws ClassCastException.
		if (this.value != null) {
			result.setValue(DateUtils.toPdfDate((Date) this.value));
		}

		result.setFontColor(this.getBorderColor());
		result.setFont(this.getBorderStyle());

		return result;
	}
}
