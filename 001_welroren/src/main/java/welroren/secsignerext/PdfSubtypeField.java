package welroren.secsignerext;

import java.text.ParseException;

public class PdfSubtypeField extends FormField2 {
    /**
     * Adds no behaviour to FormField2.
     */
    public PdfSubtypeField(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }
}
