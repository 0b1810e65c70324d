/*
 * Builds a check-box button field. createField creates the Btn field dictionary, sets its AS and V
 * state from the boolean value and registers it in the document. createAppearanceStreams builds an
 * off stream and an on stream, then links them into the field's AP through createAppearanceStates.
 * The on stream reuses the off stream's content and appends a check mark when bordered is set, or
 * an X otherwise. Validation requires a non-empty field name and a positive width and height.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements an annotation that draws a check box into the PDF.
 */
public class CheckBoxField2 extends FormField {

    /**
     * Picks the check-mark drawing over the X in the on appearance; nothing in this class assigns
     * it.
     */
    protected boolean bordered;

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

    public void setOptions(List<String> options) {
    }

    @Override
    public PdfDictionary createField(final PdfDocumentBuilder document, final int pageIndex, final PdfRectangle rect, final Boolean readonly) throws ParseException {
        PdfDictionary field = createAppearance("Btn", document, pageIndex, rect, 4);

        // Boolean.parseBoolean ignores case and returns false for null, so only a value such as
        // "true" or "TRUE" gives On; anything else, including null or "1", gives Off.
        String value = Boolean.parseBoolean(getValue()) ? "On" : "Off";
        field.putEntry(PdfName.AS, new PdfName(value));
        field.putEntry(PdfName.V, new PdfName(value));
        document.createObjectEntry(field);
        return field;
    }

    @Override
    protected java.util.List<PdfDictionary> createAppearanceStreams(final PdfDocumentBuilder document, final PdfDictionary field, final PdfRectangle rect) throws ParseException {
        PdfDictionary norm = createBackgroundAppearance(document, rect);
        StringBuilder stream = buildBackgroundStream(rect);
        // An editable box gets an empty q Q stream as its off look instead of the background, so
        // the on look built below starts from that empty stream too.
        if (!this.isReadOnly()) {
			/*Draw an empty/neutral stream in the case that this form field
			 *is not read-only.*/
            stream = new StringBuilder();
            stream.append("q Q\n");
        } else {
            if (bordered) {

            }
        }
        // The stream text is turned into bytes at this point, so the mark appended later to the
        // same builder changes only the down appearance.
        norm.setStream(stream.toString().getBytes(StandardCharsets.UTF_8), true);
        document.createObjectEntry(norm);

        List<PdfDictionary> resultList = new ArrayList<>(2);
        resultList.add(norm);

        PdfDictionary down = createBackgroundAppearance(document, rect);

        // Example: for a 30 by 30 rect with border width 1, the mark runs from (6, 15) down to
        // (10, 6) and up to (24, 24), stroked 2 units wide in the font color.
        if (bordered) {
            int inset = 5;
            final int border = getBorderWidth();
            stream.append("\n\n")
                    .append("q\n")
                    .append(ColorFormatter.formatColor(this.getFontColor()))
                    .append(" RG\n")
                    .append("2 w\n")
                    .append(border + inset).append(" ").append(rect.height / 2).append(" m\n") // m
                    .append(rect.width / 3).append(" ").append(border + inset).append(" l\n") // l
                    .append(rect.width - border - inset).append(" ").append(rect.height - border - inset).append(" l\n") // l
                    .append("S Q\n");
        } else {
            // The X is two diagonals inset by one unit. For a 30 by 30 rect they run from (1, 1)
            // to (29, 29) and from (1, 29) to (29, 1), stroked in the font color.
            stream.append("\n\n")
                    .append("q\n")
                    .append(ColorFormatter.formatColor(this.getFontColor()))
                    .append(" RG\n")
                    .append("1 1 m\n").append(rect.width - 1).append(" ").append(rect.height - 1).append(" l\n")
                    .append("1 ").append(rect.height - 1).append(" m\n").append(rect.width - 1).append(" 1 l\n")
                    .append("S Q\n");
        }
        down.setStream(stream.toString().getBytes(StandardCharsets.UTF_8), true);
        document.createObjectEntry(down);
        resultList.add(down);

        // down holds the marked stream and norm the plain one; these become the On and Off states.
        PdfDictionary ap = createAppearanceStates(document, down.toReference(), norm.toReference());
        field.putEntry(PdfName.AP, ap);

        return resultList;
    }

    /**
     * Builds the AP dictionary with N and D subdictionaries that both map On to the marked stream
     * and Off to the plain one, so the pressed look matches the resting look. The On and Off names
     * match the AS and V values that createField writes.
     */
    protected static PdfDictionary createAppearanceStates(final PdfDocumentBuilder document, final PdfValue2 down, final PdfValue2 norm) {
        PdfDictionary n = new PdfDictionary(document.getDocument());
        n.putEntry(PdfName.ON, down);
        n.putEntry(PdfName.OFF, norm);

        PdfDictionary d = new PdfDictionary(document.getDocument());
        d.putEntry(PdfName.ON, down);
        d.putEntry(PdfName.OFF, norm);

        PdfDictionary ap = new PdfDictionary(document.getDocument());
        ap.putEntry(PdfName.N, n);
        ap.putEntry(PdfName.D, d);

        return ap;
    }


}
