/*
 * Radio-button field that takes its field dictionary and its On/Off appearance streams unchanged
 * from CheckBoxField2.
 */
package welroren.secsignerext;

/**
 * Implements an annotation that draws a radio button into the PDF.
 */
public class RadioButtonField extends CheckBoxField2 {

    /**
     * Runs CheckBoxField2's validation first, then applies the same field-name, width and height
     * rules.
     */
    @Override
    public void validate() {
        super.validate();

        if (getFieldName() == null || getFieldName().isEmpty()) {
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        }
        if (getWidth() <= 0) {
            throw new IllegalStateException("width cannot be equal or less than 0");
        }
        if (getHeight() <= 0) {
            throw new IllegalStateException("height cannot be equal or less than 0");
        }
    }
}
