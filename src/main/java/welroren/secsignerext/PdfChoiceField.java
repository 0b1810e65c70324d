/*
 * Turns a choice value into a check-box or radio-button form annotation, depending on how many
 * options are held. The value is kept as a string, or as null when none was given.
 */
package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

public class PdfChoiceField
        extends WidgetField {
    private static final long serialVersionUID = 8259279075030988278L;
    private List<String> options;
    private String value3;

    public PdfChoiceField(String name, Object value, int page, PdfRectangle rect) throws PdfException {
        super(name, value, page, rect, false);
        this.value3 = value == null ? null : value.toString();
    }

    @Override
    public FormField createAnnotation() {
        CheckBoxField2 form;

        int optionSize = CollectionUtils.size((Collection) this.options);
        // Fewer than two options give a single check box; with two or more, the options go to a
        // radio group.
        if (optionSize < 2) {
            form = new CheckBoxField2();
            form.setValue(this.value3);
        } else {
            RadioButtonField radioButtonField = new RadioButtonField();
            radioButtonField.setOptions(this.options);
            radioButtonField.setValue(this.value3);
            form = radioButtonField;
        }

        fillAnnotation(form);
        return form;
    }
}
