package welroren.secsignerext;

import java.text.ParseException;

/**
 * Form field whose appearance is built as multi-line text when field flag 4096 is set.
 */
public class PdfComboBoxField extends PdfFormField {
    /**
     * @param dictionary
     * @throws ParseException
     */
    public PdfComboBoxField(PdfDictionary dictionary) throws ParseException {
        super(dictionary);
    }


    /**
     * sets the text value of the field and writes it as /V literal string
     *
     * @throws ParseException
     * @throws PdfException
     */
    public void setValue(PdfDocumentBuilder document, String text) throws ParseException, PdfException {
        // The text is set before /V is written. createObjectEntry runs last so the stored entry
        // includes /V.
        setTextValue(document, text);
        dictionary.putEntry(PdfName.V, new LiteralString(text));
        document.createObjectEntry((PdfObject) dictionary);
    }

    @Override
    protected void appendAppearance(StringBuilder tSB, String text, PdfRectangle newRectangle, String fontName,
                                    float cellWidth, float cellHeight, String[] lines, PdfFontImpl f) throws ParseException {
        // When the flag is set, cellWidth, cellHeight, lines and fontName are ignored. Text starts
        // at x 1 with padding 5 vertical and 10 horizontal.
        if (getFullName()) {
            float textX = 1.0F;
            float paddingV = 5.0F;
            float paddingH = 10.0F;
            String fontNames = null;
            // With no font object, the font name passed on is null.
            if (f != null) {
                fontNames = f.getFontName();
            }
            tSB.append(TextAppearanceBuilder.buildMultiline(text, newRectangle, textX, paddingV, paddingH, fontNames, null));
        } else {
            super.appendAppearance(tSB, text, newRectangle, fontName, cellWidth, cellHeight, lines, f);
        }
    }

    /**
     * @return true if field flag 4096 is set
     */
    public boolean getFullName() {
        // 1 << 12 is 4096.
        return hasFlag(1 << 12);
    }
}
