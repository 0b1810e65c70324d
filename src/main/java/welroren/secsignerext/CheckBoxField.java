/*
 * Builds a checkbox form field: a square widget annotation whose side is the field height, with
 * two appearance streams, one plain and one that adds a check or cross mark. createField calls the
 * overridden createAppearance, which fills the annotation dictionary, calls onAppearanceCreated to
 * write the alternate name as a text label into the page's own content stream, and then calls
 * createAppearanceStreams to build and attach the appearances. The state dictionary maps On to the
 * marked stream and Off to the plain one, so the AS entry written in createField decides what a
 * viewer shows.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CheckBoxField extends FormField
{
    /**
     * Chooses the mark drawn in the On appearance: a two-segment check path when true, or an X of
     * two diagonals when false, which is the default.
     */
    private boolean crossStyle;

    @Override
    public void validate()
    {
        super.validate();

        // No font or colour check is needed before drawing, because the FormField getters return
        // Helvetica and black when these are unset.
        if (getFieldName() == null || getFieldName().isEmpty())
            throw new IllegalStateException("fieldName cannot be null or length of 0");

        if (getWidth() <= 0)
            throw new IllegalStateException("width cannot be equal or less than 0");

        if (getHeight() <= 0)
            throw new IllegalStateException("height cannot be equal or less than 0");
    }

    @Override
    public PdfDictionary createField(PdfDocumentBuilder document, int pageIndex, PdfRectangle labelRect, Boolean maxLenMultiLine)
        throws ParseException
    {
        // Form flags 4 sets the annotation's print flag; labelRect supplies the position, and its
        // height sizes the square.
        PdfDictionary annotationDictionary = createAppearance("Btn", document, pageIndex, labelRect, 4);
        // Boolean.parseBoolean accepts only "true" in any letter case; null, empty or any other
        // text gives Off.
        String attributeValue = Boolean.parseBoolean(getValue()) ? "On" : "Off";

        // AS selects which entry of the appearance dictionary is displayed, and V holds the field
        // value; both get the same name so the shown state and the value agree.
        annotationDictionary.putEntry(PdfName.AS, new PdfName(attributeValue));
        annotationDictionary.putEntry(PdfName.V, new PdfName(attributeValue));

        document.createObjectEntry(annotationDictionary);

        return annotationDictionary;
    }

    @Override
    protected PdfDictionary createAppearance(String fieldTypeName, PdfDocumentBuilder document, int pageIndex, PdfRectangle rect,
                                             int formFlags)
        throws ParseException
    {
        PdfPage pdfPage = document.getPage(pageIndex);
        float pageOriginX = pdfPage.getOriginX();
        float pageOriginY = pdfPage.getOriginY();
        // Both the x and y extents use rect.height, so the annotation is square, and y runs
        // downward from lly. Example: llx 50, lly 700, height 12 and a zero page origin give [50,
        // 700, 62, 688].
        PdfArray rectArray = new PdfArray(new float[]{
            rect.llx + pageOriginX,
            rect.lly + pageOriginY,
            rect.llx + pageOriginX + rect.height,
            rect.lly + pageOriginY - rect.height
        });
        String daString = defaultAppearanceString();
        PdfDictionary pageDictionary = document.getPageDictionary(pageIndex);
        Date currentDate = new Date();
        PdfDictionary annotDict = new PdfDictionary(document.getDocument());
        annotDict.putEntry(PdfName.TYPE, PdfName.ANNOT);
        annotDict.putEntry(PdfName.SUBTYPE, PdfName.WIDGET);
        annotDict.putEntry(PdfName.P, pageDictionary.toReference());
        annotDict.putEntry(PdfName.DA, new LiteralString(daString));
        annotDict.putEntry(PdfName.RECT, rectArray);
        annotDict.putEntry(PdfName.T, new LiteralString(getFieldName()));
        annotDict.putEntry(PdfName.M, PdfDateParser.toPdfDate(currentDate));
        // NM joins the field's hash code, the document's hash code and the current time in
        // milliseconds with hyphens.
        annotDict.putEntry(PdfName.NM, new LiteralString(String.format("%s-%s-%s", hashCode(), document.hashCode(), currentDate.getTime())));

        // Runs before the remaining entries and the appearance streams; parent here is the page
        // dictionary, whose content stream receives the label text.
        onAppearanceCreated(document, pageDictionary, rect, pageIndex, formFlags);

        if (StringUtil.hasText(getAlternateName()))
            annotDict.putEntry(PdfName.TU, new LiteralString(getAlternateName()));

        annotDict.putEntry(PdfName.FT, new PdfName(fieldTypeName));
        // Unlike the FormField version, this override always writes the field flags as 0.
        annotDict.putEntry(PdfName.FF, PdfInteger.valueOf(0L));

        annotDict.putEntry(PdfName.F, PdfInteger.valueOf(formFlags));

        createAppearanceStreams(document, annotDict, rect);

        return annotDict;
    }

    @Override
    protected List<PdfDictionary> createAppearanceStreams(PdfDocumentBuilder document, PdfDictionary annotDict, PdfRectangle rect)
        throws ParseException
    {
        // Background
        PdfDictionary backgroundDict = createBackgroundAppearance(document, rect);
        List<PdfDictionary> appearances = new ArrayList<>(2);
        // The same builder is reused for the On stream below, so the marked appearance holds the
        // background operators followed by the mark.
        StringBuilder contentStream = buildBackgroundStream(rect);

        // Takes the text before the mark is appended; this text becomes the Off appearance.
        backgroundDict.setStream(contentStream.toString().getBytes(StandardCharsets.UTF_8),true);

        document.createObjectEntry(backgroundDict);
        appearances.add(backgroundDict);

        // Label
        PdfDictionary labelDict = createBackgroundAppearance(document, rect);

        if (crossStyle)
        {
            // Padding and border width inset the check from the box edge. Example: height 30 and
            // border 1 give a move to (6, 15), a line to (10, 6) and a line to (24, 24), stroked
            // at width 2 in the font colour.
            int padding = 5;
            int borderWidth = getBorderWidth();

            contentStream
                .append("\n\n")
                .append("q\n")
                .append(ColorFormatter.formatColor(getFontColor())).append(" RG\n")
                .append("2 w\n")
                .append(padding + borderWidth).append(" ").append(rect.height / 2).append(" m\n")
                .append(rect.height / 3).append(" ").append(padding + borderWidth).append(" l\n")
                .append(rect.height - borderWidth - padding).append(" ").append(rect.height - borderWidth - padding).append(" l\n")
                .append("S Q\n");
        }
        else
        {
            // Draws an X: one diagonal from (1, 1) to (h-1, h-1) and one from (1, h-1) to (h-1,
            // 1), stroked in the font colour; for height 12 the corner coordinates are 1 and 11.
            contentStream
                .append("\n\n")
                .append("q\n")
                .append(ColorFormatter.formatColor(getFontColor())).append(" RG\n")
                .append("1 1 m\n")
                .append(rect.height - 1).append(" ").append(rect.height - 1).append(" l\n")
                .append("1 ").append(rect.height - 1).append(" m\n")
                .append(rect.height - 1).append(" 1 l\n")
                .append("S Q\n");
        }

        labelDict.setStream(contentStream.toString().getBytes(StandardCharsets.UTF_8), true);

        document.createObjectEntry(labelDict);
        appearances.add(labelDict);

        // State dictionary
        PdfDictionary stateDictionary = createStateDictionary(document, labelDict.toReference(), backgroundDict.toReference());

        // The N and D sub-dictionaries from createStateDictionary are built alike, so the normal
        // and down appearances match for each state.
        annotDict.putEntry(PdfName.AP, stateDictionary);

        return appearances;
    }

    /**
     * Differs from the FormField version only in the bounding box, which is a square with the
     * field height as its side instead of width by height.
     */
    @Override
    protected PdfDictionary createBackgroundAppearance(PdfDocumentBuilder document, PdfRectangle rect)
    {
        // Square box with the field height as side length
        PdfArray bboxArray = new PdfArray(new float[]{0F, 0F, rect.height, rect.height});
        PdfArray matrixArray = new PdfArray(new int[]{1, 0, 0, 1, 0, 0});
        PdfDictionary fAppearance = new PdfDictionary(document.getDocument());

        fAppearance.putEntry(PdfName.TYPE, PdfName.XOBJECT);
        fAppearance.putEntry(PdfName.BBOX, bboxArray);
        fAppearance.putEntry(PdfName.MATRIX, matrixArray);
        fAppearance.putEntry(PdfName.FORM_TYPE, PdfInteger.valueOf(1L));
        fAppearance.putEntry(PdfName.SUBTYPE, PdfName.FORM);

        PdfDictionary fontDic = new PdfDictionary(document.getDocument());

        document.addFont(fontDic, getFont(), true);

        PdfDictionary fontResourceDict = new PdfDictionary(document.getDocument());

        fontResourceDict.putEntry(PdfName.FONT, fontDic);

        fAppearance.putEntry(PdfName.RESOURCES, fontResourceDict);

        return fAppearance;
    }

    @Override
    protected void onAppearanceCreated(PdfDocumentBuilder document, PdfDictionary parent, PdfRectangle rect, int pageIndex,
                                       int formFlags)
        throws ParseException
    {
        super.onAppearanceCreated(document, parent, rect, pageIndex, formFlags);

        // The page's Contents entry may be a single reference or an array of references; only a
        // resolved PdfDictionary can take the appended label.
        PdfValue2 contentsEntry = parent.getObject("Contents");
        PdfObject parentObject = null;

        if (contentsEntry instanceof PdfArray)
        {
            // Resolves references in order and stops at the first dictionary; if none is a
            // dictionary, parentObject keeps the last resolved value or null, and the warning
            // below applies.
            for (PdfObject pdfObject : (PdfArray)contentsEntry)
            {
                if (pdfObject instanceof PdfIndirectReference)
                {
                    parentObject = document.getObject(pdfObject.getObjectNumber());

                    if (parentObject instanceof PdfDictionary)
                        break;
                }
            }
        }
        else if (contentsEntry instanceof PdfIndirectReference)
        {
            parentObject = document.getObject(contentsEntry.getObjectNumber());
        }

        // Any other form of Contents, including a direct value or a missing entry, skips the label
        // with a warning and still lets the field be created.
        if (!(parentObject instanceof PdfDictionary))
        {
            Logger.logWarning("Could not handle page dict contents class " + (contentsEntry == null ? "null" : contentsEntry.getClass().getSimpleName())
                + ". Rendered PDF document might have missing checkbox labels");
            return;
        }

        // Draws the alternate name in absolute page coordinates (isRelative false), shifted right
        // by the box height so it starts beside the square; buildTextStream turns a null name into
        // an empty string.
        StringBuilder stringBuilder = buildTextStream(getAlternateName(), rect, rect.height, 0, false);
        // Appends to the decoded existing page content, so earlier drawing operators are kept.
        byte[] allContent = StringUtil.appendUtf8(((PdfDictionary)parentObject).getDecodedStream(), stringBuilder.toString());

        ((PdfDictionary)parentObject).setStream(allContent);

        // If the content stream resolved to the page dictionary's own object number, the page is
        // registered again; otherwise the changed content object is.
        if (parentObject.getObjectNumber() == parent.getObjectNumber())
            document.createObjectEntry(parent);
        else
            document.createObjectEntry(parentObject);
    }

    /**
     * Unlike the FormField version, a read-only box with border width 0 gets an empty stream
     * instead of a background fill, and both the fill and the ring use the height on both axes.
     */
    @Override
    protected StringBuilder buildBackgroundStream(PdfRectangle rect)
    {
        StringBuilder contentStream = new StringBuilder();

        if (!readOnly)
        {
            contentStream.append("q Q\n");
        }
        else
        {
            int borderWidth = getBorderWidth();

            if (borderWidth > 0)
            {
                // The ring comes from two rectangles filled with the even-odd rule: for height 20
                // and border 2, the outer square 0 0 20 20 minus the inner 2 2 16 16 leaves a
                // frame 2 units wide.
                contentStream
                    // Fill
                    .append("q\n")
                    .append(ColorFormatter.formatColor(getBackgroundColor())).append(" rg\n")
                    .append("0 0 ").append(rect.height).append(" ").append(rect.height).append(" re f\n")
                    .append("Q\n")

                    // Cutout
                    .append("q\n")
                    .append(ColorFormatter.formatColor(getBorderColor())).append(" rg\n")
                    .append("0 0 ").append(rect.height).append(" ").append(rect.height).append(" re\n")
                    .append(borderWidth).append(" ").append(borderWidth).append(" ")
                    .append(rect.height - 2 * borderWidth).append(" ").append(rect.height - 2 * borderWidth).append(" re\n")
                    .append("f*\n")
                    .append("Q\n");
            }
        }

        return contentStream;
    }

    /**
     * Both sub-dictionaries map On to the marked stream and Off to the plain background stream;
     * the parameter named dotReference is that background.
     */
    private static PdfDictionary createStateDictionary(PdfDocumentBuilder document, PdfIndirectReference labelReference,
                                                       PdfIndirectReference dotReference)
    {
        PdfDictionary onDict = new PdfDictionary(document.getDocument());

        onDict.putEntry(PdfName.ON, labelReference);
        onDict.putEntry(PdfName.OFF, dotReference);

        PdfDictionary offDict = new PdfDictionary(document.getDocument());

        offDict.putEntry(PdfName.ON, labelReference);
        offDict.putEntry(PdfName.OFF, dotReference);

        PdfDictionary stateDict = new PdfDictionary(document.getDocument());

        stateDict.putEntry(PdfName.N, onDict);
        stateDict.putEntry(PdfName.D, offDict);

        return stateDict;
    }

    public void setCrossStyle(boolean crossStyle)
    {
        this.crossStyle = crossStyle;
    }
}
