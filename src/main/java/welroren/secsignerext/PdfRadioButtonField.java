/*
 * Wraps a field's dictionary as a radio-button group whose /V entry names the selected state.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PdfRadioButtonField extends AnnotationStateUtil {

    protected PdfRadioButtonField(AnnotationStateUtil field) throws ParseException {
        super(field.getDictionary());
        boolean isParentField = dictionary.hasKey("Kids");
        // Rejects a field that does not report itself as a radio button when it is a widget or has
        // no /Kids.
        if (!field.isRadioButton() && (isWidget() || !isParentField)) {
            throw new ParseException("Field cannot parsed as a radio button.", 0);
        }

    }

    public void setValue(PdfDocumentBuilder document, String newValue) throws ParseException {
        // A null or empty value removes /V, leaving no option selected.
        if (StringUtil.isNullOrEmpty(newValue))
            dictionary.removeKey(PdfName.V);
        else
            dictionary.putEntry(PdfName.V, new PdfName(newValue));

        document.createObjectEntry((PdfObject) dictionary);
    }


}
