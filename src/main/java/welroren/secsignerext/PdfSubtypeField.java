/*
 * Form field created directly from a parsed dictionary and handled entirely by the PdfFormField
 * base.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PdfSubtypeField extends PdfFormField {
    /**
     * Adds no behaviour to PdfFormField.
     */
    public PdfSubtypeField(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }
}
