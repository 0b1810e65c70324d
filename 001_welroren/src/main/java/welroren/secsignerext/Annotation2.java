package welroren.secsignerext;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.ParseException;

/**
 * Base for anything drawn on a page: bounds, an optional name and colours; subclasses add
 * validation and output.
 */
public abstract class Annotation2
{
    private Rectangle bounds;
    private String name;
    protected Color fillColor;
    protected Color strokeColor;

    protected Annotation2()
    {
        // Bounds start as an empty rectangle, so the position and size setters work without
        // setBounds.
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
        // Validation runs on both output paths, so an invalid widget fails before anything is
        // written.
        validate();
    }

    public void addToDocument(PdfPagesBuilder documentBuilder, PageWriter pageWriter, PdfDocumentBuilder document)
        throws ParseException, PdfException
    {
        validate();
    }

    public Rectangle getBounds()
    {
        // Returns the live rectangle, so changing it changes this widget.
        return bounds;
    }

    public Annotation2 setBounds(Rectangle bounds)
    {
        this.bounds = bounds;
        return this;
    }

    public Point getLocation()
    {
        return getBounds().getLocation();
    }

    public Annotation2 setX(int x)
    {
        bounds.setLocation(x, bounds.y);
        return this;
    }

    public Annotation2 setY(int y)
    {
        bounds.setLocation(bounds.x, y);
        return this;
    }

    public int getWidth()
    {
        return bounds.width;
    }

    public Annotation2 setWidth(int width)
    {
        bounds.setSize(width, bounds.height);
        return this;
    }

    public int getHeight()
    {
        return bounds.height;
    }

    public Annotation2 setHeight(int height)
    {
        bounds.setSize(bounds.width, height);
        return this;
    }

    public Annotation2 setFillColor(Color fillColor)
    {
        this.fillColor = fillColor;
        return this;
    }

    public Annotation2 setStrokeColor(Color strokeColor)
    {
        this.strokeColor = strokeColor;
        return this;
    }

    /**
     * Package-private, because the name is the image XObject key that PageWriter assigns.
     */
    final String getName()
    {
        return name;
    }

    final Annotation2 setName(String name)
    {
        this.name = name;
        return this;
    }
}
