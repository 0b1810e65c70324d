/*
 * Builds a text form field. createField makes the Tx field dictionary with any flags, stores a
 * value that has text as V, and registers the field. createAppearanceStreams builds a single
 * normal appearance from the background plus the value, drawn either as comb text or as ordinary
 * text. Validation requires a field name, a font, a font color and a positive size.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

/**
 * A text form field.
 */
public class TextField extends FormField {

    @Override
    public void validate() {
        super.validate();

        if (StringUtil.isNullOrEmpty(getFieldName())) {
            throw new IllegalStateException("fieldName cannot be null or length of 0");
        }
        if (getFont() == null) {
            throw new IllegalStateException("font cannot be null");
        }
        if (getFontColor() == null) {
            throw new IllegalStateException("fontColor cannot be null");
        }
        if (getWidth() <= 0) {
            throw new IllegalStateException("width cannot be equal or less than 0");
        }
        if (getHeight() <= 0) {
            throw new IllegalStateException("height cannot be equal or less than 0");
        }
    }

    @Override
    public PdfDictionary createField(final PdfDocumentBuilder document, final int pageIndex, final PdfRectangle rect, final Boolean readonly) throws ParseException {
        int acrofFlags = 0;
        // readonly is unboxed, so it must not be null. When it is true, the flag value 1 << 12,
        // which is 4096, is passed on to createAppearance.
        if (readonly) {
            acrofFlags |= 1 << 12;
        }

        PdfDictionary field = createAppearance("Tx", document, pageIndex, rect, 4, acrofFlags);

        String value = getValue();
        // Values for which hasText is false are left out, so the field then has no V entry.
        if (StringUtil.hasText(value)) {
            field.putEntry(PdfName.V, new LiteralString(value));
        }
        document.createObjectEntry(field);
        return field;
    }

    @Override
    protected java.util.List<PdfDictionary> createAppearanceStreams(final PdfDocumentBuilder document, final PdfDictionary field, final PdfRectangle rect) throws ParseException {
        PdfDictionary norm = createBackgroundAppearance(document, rect);
        field.putEntry("SSCF", PdfBoolean.TRUE);

        boolean combEntry = false;
        // The comb layout is chosen whenever Ff holds any integer, whatever its bits are.
        if (field.getObject("Ff") instanceof PdfInteger) {
            combEntry = true;
        }

        StringBuilder stream = buildBackgroundStream(rect);

        String textValue = getValue();
        if (StringUtil.hasText(textValue)) {
            float padding = 1F;
            if (combEntry) {
                // Comb text uses a fixed font size of 10 and a comb value of 5 rather than the
                // field's own settings.
                float fontSize = 10;
                float comb = 5;
                String fontKey = PdfDocumentBuilder.fontKey(getFont());
                stream.append(CombTextAppearance.buildCombText(textValue, rect, padding, comb, fontSize, fontKey, getFontColor()));
            } else {
                stream.append(buildTextStream(textValue, rect, 1, padding, true));
            }
        }

        norm.setStream(stream.toString().getBytes(StandardCharsets.UTF_8), true);
        document.createObjectEntry(norm);

        // Only a normal (N) appearance is referenced; unlike the check box, there is no down
        // state.
        PdfDictionary ap = new PdfDictionary(document.getDocument());
        ap.putEntry(PdfName.N, norm.toReference());
        field.putEntry(PdfName.AP, ap);

        return Collections.singletonList(norm);
    }
}
