/*
 * Base for interactive form fields placed on a page: it holds the field name, alternate name,
 * value, font, colours, border and read-only flag, and produces the PDF widget annotation for
 * them. addToDocument validates the field, converts its bounds to PDF coordinates and hands the
 * field to the document builder through addFormField; appendContent can draw an attached shape
 * over the same bounds. Subclasses implement createField, usually by calling createAppearance,
 * which fills the annotation dictionary, calls the onAppearanceCreated hook and then the
 * subclass's createAppearanceStreams. The stream helpers produce the background box and text
 * drawing operators that the subclasses share.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public abstract class FormField extends PageWidget
{
    private String fieldName;
    private String alternateName;
    private String value;
    /**
     * Optional shape drawn over the field; appendContent gives it the field's own bounds before
     * drawing it.
     */
    private RectangleShape action;
    private FontFactory.FontName font;
    private Color fontColor;
    private Color backgroundColor;
    private Color borderColor;
    private int borderWidth;
    /**
     * Protected so subclass background builders can read it directly; it decides whether a
     * background and border are painted.
     */
    protected boolean readOnly;

    @Override
    public void appendContent(PdfPagesBuilder documentBuilder, PageWriter pageWriter, StringBuilder contentStream)
    {
        super.appendContent(documentBuilder, pageWriter, contentStream);

        if (action != null)
        {
            // Passes the same Rectangle object, not a copy, so later setX, setWidth and similar
            // calls on either widget move both.
            action.setBounds(getBounds());
            action.appendContent(documentBuilder, pageWriter, contentStream);
        }
    }

    @Override
    public void addToDocument(PdfPagesBuilder documentBuilder, PageWriter pageWriter, PdfDocumentBuilder document)
        throws ParseException, PdfException
    {
        super.addToDocument(documentBuilder, pageWriter, document);

        // toPdfRectangle flips the y coordinate of a copy of the bounds; the page index tells the
        // builder which page the annotation belongs to.
        PdfRectangle fieldRectangle = PdfRectangle.fromRectangle(pageWriter.toPdfRectangle(getBounds()));
        int pageIndex = pageWriter.getPageIndex();

        document.addFormField(this, pageIndex, fieldRectangle);
    }

    /**
     * The checkbox and choice subclasses shown here ignore the last argument.
     */
    public abstract PdfDictionary createField(PdfDocumentBuilder document, int pageIndex, PdfRectangle rect,
                                              Boolean forceMultiline) throws ParseException;

    protected abstract List<PdfDictionary> createAppearanceStreams(PdfDocumentBuilder builder, PdfDictionary annotDict,
                                                                   PdfRectangle rect)
        throws ParseException;

    protected PdfDictionary createBackgroundAppearance(PdfDocumentBuilder document, PdfRectangle rect)
    {
        // The bounding box spans the full field width and height from the lower-left origin, and
        // the identity matrix maps it unchanged onto the annotation rectangle.
        PdfArray bboxArray = new PdfArray(new float[]{0F, 0F, rect.width, rect.height});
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

    protected PdfDictionary createAppearance(String fieldTypeName, PdfDocumentBuilder document, int pageIndex,
                                             PdfRectangle rect, int formFlags)
        throws ParseException
    {
        // Writes field flags 0; a subclass that needs flags either uses the six-argument overload
        // or overwrites FF afterwards.
        return createAppearance(fieldTypeName, document, pageIndex, rect, formFlags, 0);
    }

    protected PdfDictionary createAppearance(String fieldTypeName, PdfDocumentBuilder document, int pageIndex,
                                             PdfRectangle rect, int formFlags, int fieldFlags)
        throws ParseException
    {
        PdfPage pdfPage = document.getPage(pageIndex);
        float pageOriginX = pdfPage.getOriginX();
        float pageOriginY = pdfPage.getOriginY();
        // The right edge is llx plus width and the second y is lly minus height, so lly acts as
        // the top edge. Example: llx 50, lly 700, width 100, height 20 and page origin (0, 0) give
        // [50, 700, 150, 680].
        PdfArray rectArray = new PdfArray(new float[]
        {
            rect.llx + pageOriginX, rect.lly + pageOriginY, rect.llx + pageOriginX + rect.width,
            rect.lly + pageOriginY - rect.height
        });
        String daString = defaultAppearanceString();
        PdfDictionary pageDictionary = document.getPageDictionary(pageIndex);
        Date currentDate = new Date();
        PdfDictionary fieldDictionary = new PdfDictionary(document.getDocument());

        fieldDictionary.putEntry(PdfName.TYPE, PdfName.ANNOT);
        fieldDictionary.putEntry(PdfName.SUBTYPE, PdfName.WIDGET);
        fieldDictionary.putEntry(PdfName.P, pageDictionary.toReference());
        fieldDictionary.putEntry(PdfName.DA, new LiteralString(daString));
        fieldDictionary.putEntry(PdfName.RECT, rectArray);
        fieldDictionary.putEntry(PdfName.T, new LiteralString(getFieldName()));
        fieldDictionary.putEntry(PdfName.M, PdfDateParser.toPdfDate(currentDate));
        // NM joins this field's hash code, the document's hash code and the current time in
        // milliseconds with hyphens.
        fieldDictionary.putEntry(PdfName.NM, new LiteralString(String.format("%s-%s-%s", hashCode(), document.hashCode(), currentDate.getTime())));

        // The hook runs before the type, flag and tooltip entries and before the appearance
        // streams are built; the parent it receives is the page dictionary.
        onAppearanceCreated(document, pageDictionary, rect, pageIndex, formFlags);
        if (StringUtil.hasText(getAlternateName()))
            fieldDictionary.putEntry(PdfName.TU, new LiteralString(getAlternateName()));

        fieldDictionary.putEntry(PdfName.FT, new PdfName(fieldTypeName));
        fieldDictionary.putEntry(PdfName.FF, PdfInteger.valueOf(fieldFlags));
        fieldDictionary.putEntry(PdfName.F, PdfInteger.valueOf(formFlags));

        // The subclass attaches its appearance dictionary to fieldDictionary under AP; the
        // returned list is not used here.
        createAppearanceStreams(document, fieldDictionary, rect);

        return fieldDictionary;
    }

    /**
     * Empty by default; CheckBoxField overrides it to write a text label into the page content.
     */
    protected void onAppearanceCreated(PdfDocumentBuilder document, PdfDictionary parent, PdfRectangle rect, int pageIndex,
                                       int formFlags)
        throws ParseException
    {

    }

    protected String defaultAppearanceString()
    {
        String fontName = PdfDocumentBuilder.fontKey(getFont());

        // A font size of 0 in a default appearance string asks the viewer to size the text
        // automatically; the colour sets the non-stroking fill used for text.
        return "/" + fontName + " 0 Tf " + ColorFormatter.formatColor(getFontColor()) + " rg";
    }

    protected StringBuilder buildBackgroundStream(PdfRectangle rect)
    {
        StringBuilder contentStream = new StringBuilder();

        // Editable fields get only an empty save/restore pair, so nothing is painted behind the
        // field.
        if (!readOnly)
        {
            contentStream.append("q Q\n");
        }
        else
        {
            int borderWidth = getBorderWidth();

            contentStream
                // Fill
                .append("q\n")
                .append(ColorFormatter.formatColor(getBackgroundColor())).append(" rg\n")
                .append("0 0 ").append(rect.width).append(" ").append(rect.height).append(" re f\n")
                .append("Q\n");

            // The border is a ring: both rectangles are filled with the even-odd rule, so only the
            // area between them takes the border colour. Example: width 100, height 20 and border
            // 2 give an inner rectangle 2 2 96 16.
            if (borderWidth > 0)
            {
                contentStream
                    // Cutout
                    .append("q\n")
                    .append(ColorFormatter.formatColor(getBorderColor())).append(" rg\n")
                    .append("0 0 ").append(rect.width).append(" ").append(rect.height).append(" re\n")
                    .append(borderWidth).append(" ").append(borderWidth).append(" ")
                    .append(rect.width - 2 * borderWidth).append(" ").append(rect.height - 2 * borderWidth).append(" re\n")
                    .append("f*\n")
                    .append("Q\n");
            }
        }

        return contentStream;
    }

    protected StringBuilder buildTextStream(String text, PdfRectangle rectangle, float marginLeft, float marginTop,
                                            boolean isRelative)
    {
        if (text == null) text = "";

        String encodedText = PdfHexString.encodeHex(text, false);
        // The size comes from PdfComboBoxField.computeFontSize, which uses the margins, the
        // rectangle and the text; the first argument passed is 0.
        float fontSize = PdfComboBoxField.computeFontSize(0.0F, marginLeft, marginTop, rectangle, text);
        float yAdjustment = PdfComboBoxField.computeVerticalOffset(fontSize, rectangle);
        String fontKey = PdfDocumentBuilder.fontKey(getFont());
        float xOffset = isRelative ? 0 : rectangle.llx;
        // Relative placement draws inside an appearance box starting at x 0; absolute placement
        // centres the text vertically on the rectangle in page coordinates. Example: lly 700,
        // height 20, font size 10 and adjustment 0 give y 700 - 15 = 685.
        float yOffset = isRelative ? yAdjustment : rectangle.lly - (rectangle.height + fontSize) / 2F + yAdjustment;

        StringBuilder stringBuilder = new StringBuilder();

        // The /Tx BMC and EMC pair marks the text as variable form content, and the q/Q pair keeps
        // its colour and text state from reaching later operators.
        stringBuilder.append("/Tx BMC\n").append("q\n").append("BT\n")
            .append(ColorFormatter.formatColor(getFontColor())).append(" rg\n")
            .append("1 0 0 1 ").append(xOffset + marginLeft).append(" ").append(yOffset).append(" Tm\n")
            .append("/").append(fontKey).append(" ").append(fontSize).append(" Tf\n")
            .append(encodedText).append(" Tj\n")
            .append("ET\n")
            .append("Q\n")
            .append("EMC\n")
            .append("\n");

        return stringBuilder;
    }

    public String getFieldName()
    {
        return fieldName;
    }

    public FormField setFieldName(String fieldName)
    {
        this.fieldName = fieldName;
        return this;
    }

    public String getAlternateName()
    {
        return alternateName;
    }

    public FormField setAlternateName(String alternateName)
    {
        this.alternateName = alternateName;
        return this;
    }

    public String getValue()
    {
        return value;
    }

    public FormField setValue(String value)
    {
        this.value = value;
        return this;
    }

    public FormField setAction(RectangleShape action)
    {
        this.action = action;
        return this;
    }

    public FontFactory.FontName getFont()
    {
        // Like the colour getters below, this replaces an unset value with a default (Helvetica;
        // black text, white background, black border), so these getters never return null.
        return font != null ? font : FontFactory.FontName.Helvetica;
    }

    public FormField setFont(FontFactory.FontName font)
    {
        this.font = font;
        return this;
    }

    public Color getFontColor()
    {
        return fontColor != null ? fontColor : Color.BLACK;
    }

    public FormField setFontColor(Color fontColor)
    {
        this.fontColor = fontColor;
        return this;
    }

    public Color getBackgroundColor()
    {
        return backgroundColor != null ? backgroundColor : Color.WHITE;
    }

    public void setBackgroundColor(Color backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public Color getBorderColor()
    {
        return borderColor != null ? borderColor : Color.BLACK;
    }

    public void setBorderColor(Color borderColor)
    {
        this.borderColor = borderColor;
    }

    public int getBorderWidth()
    {
        return borderWidth;
    }

    public void setBorderWidth(int borderWidth)
    {
        this.borderWidth = borderWidth;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }
}
