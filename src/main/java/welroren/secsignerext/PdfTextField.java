/*
 * Builds a text-field annotation from a widget's name, value, flags and rectangle.
 */
package welroren.secsignerext;

public class PdfTextField
        extends WidgetField {
    private static final long serialVersionUID = 20230104001L;

    public PdfTextField(String fieldName, String value, int fieldFlags, PdfRectangle rect, boolean maxLen)
            throws PdfException {
        super(fieldName, value, fieldFlags, rect, maxLen);
    }

    @Override
    public FormField createAnnotation() {
        // Shared widget settings are filled in first. The value is set only when present, and the
        // border color and border style are then passed on as the font color and font.
        TextField textField = (TextField) fillAnnotation(new TextField());
        if (this.value != null) {
            textField.setValue((String) this.value);
        }
        textField.setFontColor(getBorderColor());
        textField.setFont(getBorderStyle());
        return textField;
    }
}
