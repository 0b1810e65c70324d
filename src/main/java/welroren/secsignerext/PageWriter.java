/*
 * Writes one page: it collects widgets, binds to the page in the document builder through
 * loadPage, and in writePage emits them in three passes. First each image widget gets an XObject
 * object and a resource name, then every widget appends its drawing operators inside its own q/Q
 * pair to form the page content stream, and last every widget's addToDocument runs so form fields
 * are registered. A failure in one widget's addToDocument is logged and the remaining widgets
 * still run.
 */
package welroren.secsignerext;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class PageWriter
{
    private final int objectNumber;
    private final int generationNumber;
    private final int pageIndex;
    private final List<PageWidget> widgets;
    private PdfDocumentBuilder document;
    private PdfDictionary pageDictionary;
    private PdfDictionary contentsStream;
    private PdfDictionary xObjectDictionary;
    /**
     * Source of the resource names "0", "1" and so on for image widgets without a name; it counts
     * per writer.
     */
    private int nameCounter;

    public PageWriter(int objectNumber, int generationNumber, int pageIndex)
    {
        this.objectNumber = objectNumber;
        this.generationNumber = generationNumber;
        this.pageIndex = pageIndex;
        this.widgets = new ArrayList<>();
    }

    public <T extends PageWidget> T addWidget(T annotation)
    {
        widgets.add(annotation);

        return annotation;
    }

    /**
     * Must run before writePage; parse errors are thrown as an IllegalStateException.
     */
    public void loadPage(PdfDocumentBuilder document)
    {
        this.document = document;
        pageDictionary = this.document.addPage(objectNumber, generationNumber);

        try
        {
            contentsStream = this.document.getTypedValue(pageDictionary, "Contents", PdfDictionary.class);

            PdfDictionary resourcesDictionary = this.document.getTypedValue(pageDictionary, "Resources",
                PdfDictionary.class);

            xObjectDictionary = this.document.getTypedValue(resourcesDictionary, "XObject",
                PdfDictionary.class);
        }
        catch (ParseException e)
        {
            throw new IllegalStateException("Cannot load page of PDFCreatorPage!", e);
        }
    }

    /**
     * The parameter is the pages builder handed to the widgets; this.document is the document
     * builder stored by loadPage.
     */
    public void writePage(PdfPagesBuilder document)
    {
        for (PageWidget widget : widgets)
        {
            // Images are registered before any content is built, so the /name Do operators written
            // by appendContent refer to existing XObject entries.
            if (widget.isImage())
            {
                PdfDictionary subXObjectDictionary = new PdfDictionary(this.document.getDocument());
                widget.writeStream(subXObjectDictionary);

                if (widget.getName() == null)
                    widget.setName(String.valueOf(nameCounter++));

                this.document.createObjectEntry(subXObjectDictionary);
                xObjectDictionary.putEntry(widget.getName(), subXObjectDictionary.toReference());
            }
        }

        StringBuilder contentStream = new StringBuilder();

        for (PageWidget widget : widgets)
        {
            // Wrapping each widget in q/Q keeps its colour and matrix changes, such as an image's
            // cm, from affecting the next widget.
            contentStream.append("q\n");
            widget.appendContent(document, this, contentStream);
            contentStream.append("Q\n");
        }

        try
        {
            contentsStream.setStream(contentStream.toString().getBytes(StandardCharsets.UTF_8), true);
        }
        catch (ParseException e)
        {
            // The ParseException is logged and processing continues with the form fields below.
            Logger.logError("Cannot create ContentDictionary of PDFCreatorPage!");
        }

        for (PageWidget widget : widgets)
        {
            try
            {
                widget.addToDocument(document, this, this.document);
            }
            catch (Exception e)
            {
                Logger.logStackTraceWithMessage(e, "Cannot write object to document!");
            }
        }
    }

    public Point toPdfPoint(Point point)
    {
        Point transformedPoint = new Point(point);

        // Only y changes: it becomes generationNumber minus y, so with generationNumber 800 a
        // point at y 100 maps to 700; x is kept.
        transformedPoint.y = generationNumber - point.y;

        return transformedPoint;
    }

    public Rectangle toPdfRectangle(Rectangle rectangle)
    {
        // Works on a copy, so the widget's own bounds are not altered.
        Rectangle transformedRectangle = new Rectangle(rectangle);

        transformedRectangle.setLocation(toPdfPoint(transformedRectangle.getLocation()));

        return transformedRectangle;
    }

    public String getFontResourceName(FontFactory.FontName font)
    {
        try
        {
            PdfDictionary resourceDictionary = document.getTypedValue(pageDictionary, "Resources",
                            PdfDictionary.class);

            PdfDictionary fontDictionary = document.getTypedValue(resourceDictionary, "Font",
                    PdfDictionary.class);

          // Returns the resource key that addFont gives the font; a ParseException is logged and
          // yields null.
          return document.addFont(fontDictionary, font);
        }
        catch (ParseException e)
        {
            Logger.logStackTrace(e);
        }

        return null;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }
}
