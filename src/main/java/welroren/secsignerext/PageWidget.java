/*
 * Base for anything drawn on a page: it keeps the widget's bounds and a resource name, and
 * provides validate, appendContent and addToDocument hooks that subclasses extend. Both document
 * hooks call validate first, so a subclass's validate rules are checked before it writes anything.
 */
package welroren.secsignerext;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.ParseException;

public abstract class PageWidget
{
    private Rectangle bounds;
    private String name;
    protected Color fillColor;
    protected Color strokeColor;

    protected PageWidget()
    {
        // Starts with an empty rectangle so setX, setWidth and the getters work before setBounds
        // is called; they change this rectangle in place.
        setBounds(new Rectangle());
    }

    public void validate()
    {

    }

    public boolean isImage()
    {
        return false;
    }

    public void writeStream(PdfDictionary xObjectDictionary)
    {

    }

    public void appendContent(PdfPagesBuilder document, PageWriter pageWriter, StringBuilder contentStream)
    {
        validate();
    }

    public void addToDocument(PdfPagesBuilder documentBuilder, PageWriter pageWriter, PdfDocumentBuilder document)
        throws ParseException, PdfException
    {
        validate();
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public PageWidget setBounds(Rectangle bounds)
    {
        this.bounds = bounds;
        return this;
    }

    public Point getLocation()
    {
        return getBounds().getLocation();
    }

    public PageWidget setX(int x)
    {
        bounds.setLocation(x, bounds.y);
        return this;
    }

    public PageWidget setY(int y)
    {
        bounds.setLocation(bounds.x, y);
        return this;
    }

    public int getWidth()
    {
        return bounds.width;
    }

    public PageWidget setWidth(int width)
    {
        bounds.setSize(width, bounds.height);
        return this;
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public PageWidget setHeight(int height)
    {
        bounds.setSize(bounds.width, height);
        return this;
    }

    public PageWidget setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
        return this;
    }

    public PageWidget setStrokeColor(Color strokeColor)
    {
        this.strokeColor = strokeColor;
        return this;
    }

    /**
     * Package-private; PageWriter uses it as the XObject resource name and assigns one to image
     * widgets that have none.
     */
    final String getName()
    {
        return name;
    }

    final PageWidget setName(String name)
    {
        this.name = name;
        return this;
    }
}
