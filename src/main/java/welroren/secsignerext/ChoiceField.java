/*
 * Builds a combo-box choice field whose annotation lists the options, records the selected value
 * and its index, and shows the value as text over the field background in a single normal
 * appearance. createField uses the FormField createAppearance to build the widget dictionary and
 * to call createAppearanceStreams, then overwrites the flags and adds the choice entries.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

public class ChoiceField extends FormField
{
    private List<String> options;

    @Override
    public void validate()
    {
        super.validate();

        if (getFieldName() == null || getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if (getFont() == null)
            throw new IllegalStateException("font cannot be null");

        if (getFontColor() == null)
            throw new IllegalStateException("fontColor cannot be null");

        if (getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if (getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public void addToDocument(PdfPagesBuilder documentBuilder, PageWriter pageWriter, PdfDocumentBuilder document)
        throws ParseException, PdfException
    {
        super.addToDocument(documentBuilder, pageWriter, document);

        PdfRectangle fieldRectangle = PdfRectangle.fromRectangle(pageWriter.toPdfRectangle(getBounds()));
        int pageIndex = pageWriter.getPageIndex();

        document.addFormField(this, pageIndex, fieldRectangle);
    }

    @Override
    public PdfDictionary createField(PdfDocumentBuilder document, int pageIdx, PdfRectangle labelRect, Boolean password)
        throws ParseException
    {
        int formFlags = 4; // print annotation
        int fieldFlags = 67239936; // Flags: combo, commit on selection change
        PdfDictionary annotationDictionary = createAppearance("Ch", document, pageIdx, labelRect, formFlags);

        // Replaces the FF value 0 that createAppearance already wrote with the combo flags.
        annotationDictionary.putEntry(PdfName.FF, PdfInteger.valueOf(fieldFlags));

        List<String> options = getOptions();

        PdfArray choices = PdfArray.fromList(options);

        annotationDictionary.putEntry(PdfName.OPT, choices);

        // A null value is written as an empty string, so V is always present.
        String value = StringUtil.nullToEmpty(getValue());

        annotationDictionary.putEntry(PdfName.V, new LiteralString(value));

        if (options != null)
        {
            int idx = options.indexOf(value);

            if (idx < 0)
                annotationDictionary.putEntry(PdfName.I, new PdfArray());
            else
                annotationDictionary.putEntry(PdfName.I, new PdfArray(new int[]{idx}));
        }

        document.createObjectEntry(annotationDictionary);

        return annotationDictionary;
    }

    @Override
    protected List<PdfDictionary> createAppearanceStreams(PdfDocumentBuilder document, PdfDictionary annotDict, PdfRectangle rect)
        throws ParseException
    {
        PdfDictionary backgroundDict = createBackgroundAppearance(document, rect);
        StringBuilder stringBuilder = buildBackgroundStream(rect);
        String value = getValue();

        // Text is drawn only for a non-blank value, placed relative to the appearance box with one
        // unit of left and top margin.
        if (StringUtil.hasText(value))
            stringBuilder.append(buildTextStream(value, rect, 1, 1, true));

        backgroundDict.setStream(stringBuilder.toString().getBytes(StandardCharsets.UTF_8), true);

        document.createObjectEntry(backgroundDict);

        PdfDictionary stateDict = new PdfDictionary(document.getDocument());

        // Only a normal appearance is set; this field has no down or state variants.
        stateDict.putEntry(PdfName.N, backgroundDict.toReference());
        annotDict.putEntry(PdfName.AP, stateDict);

        return Collections.singletonList(backgroundDict);
    }

    public List<String> getOptions()
    {
        return options;
    }

    public void setOptions(List<String> options)
    {
        this.options = options;
    }
}
