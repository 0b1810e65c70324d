/*
 * Places an image on the page as an image XObject and draws it within the widget's bounds.
 * loadImage records the pixel size, reading it from the image unless both dimensions are given,
 * and converts the bytes with PdfImageUtils. PageWriter calls writeStream before building the page
 * content because isImage returns true, and appendContent then draws the named XObject scaled to
 * the widget size.
 */
package welroren.secsignerext;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;

import javax.imageio.ImageIO;

public class ImageField extends PageWidget
{
    private byte[] imageData;
    private int imageWidth;
    private int imageHeight;

    @Override
    public void validate()
    {
        super.validate();

        if (imageData == null)
            throw new IllegalStateException("Image data cannot be null");

        // Zero width or height is allowed and means the image's own size is used when drawing.
        if (getWidth() < 0)
            throw new IllegalStateException("Width cannot be less than 0");

        if (getHeight() < 0)
            throw new IllegalStateException("Height cannot be less than 0");
    }

    @Override
    public boolean isImage()
    {
        return true;
    }

    @Override
    public void appendContent(PdfPagesBuilder document, PageWriter pageWriter, StringBuilder contentStream)
    {
        super.appendContent(document, pageWriter, contentStream);

        int width = getWidth() == 0 ? imageWidth : getWidth();
        int height = getHeight() == 0 ? imageHeight : getHeight();
        Rectangle transformedBounds = pageWriter.toPdfRectangle(getBounds());

        // The cm matrix scales the unit image square to width by height and shifts it so the
        // transformed y becomes its top edge. Example: a 200x100 image, widget size 0 and
        // transformed location (50, 700) give 200 0 0 100 50.0 600.0 cm.
        contentStream
            .append(width).append(" 0 0 ").append(height).append(" ")
            .append(transformedBounds.getX()).append(" ").append(transformedBounds.getY() - height).append(" cm\n")
            .append("/").append(getName()).append(" Do\n");
    }

    @Override
    public void writeStream(PdfDictionary xObjectDictionary)
    {
        try
        {
            xObjectDictionary.putEntry(PdfName.TYPE, PdfName.XOBJECT);
            xObjectDictionary.putEntry(PdfName.SUBTYPE, PdfName.IMAGE);
            // The data is declared with the DCT filter, so it must be the JPEG bytes that
            // loadImage produces; components are declared as 8 bits.
            xObjectDictionary.putEntry(PdfName.FILTER, PdfName.DCT_DECODE);
            xObjectDictionary.putEntry(PdfName.COLOR_SPACE, new PdfName(PdfImageUtils.getColorSpaceName(imageData)));
            xObjectDictionary.putEntry(PdfName.WIDTH, PdfInteger.valueOf(imageWidth));
            xObjectDictionary.putEntry(PdfName.HEIGHT, PdfInteger.valueOf(imageHeight));
            xObjectDictionary.putEntry(PdfName.BITS_PER_COMPONENT, PdfInteger.valueOf(8L));
            xObjectDictionary.setStream(imageData, false);
        }
        catch (ParseException e)
        {
            // Failures are logged and rethrown, since a partly filled dictionary cannot be used.
            Logger.logStackTraceWithMessage(e, "Cannot write SubDictionary stream content");
            throw new IllegalStateException("Cannot write SubDictionary stream content", e);
        }
    }

    public ImageField loadImage(byte[] imageData)
            throws IOException
    {
        return loadImage(imageData, 0, 0);
    }

    public ImageField loadImage(byte[] imageData, int width, int height)
        throws IOException
    {
        // If either dimension is missing, both come from the decoded image: width 300 with height
        // 0 still uses the image's own width.
        if (width <= 0 || height <= 0)
        {
            BufferedImage bufferedImage = ImageIO.read(new ByteArrayInputStream(imageData));
            if (bufferedImage == null)
                throw new IOException("Unsupported image format");

            imageWidth = bufferedImage.getWidth();
            imageHeight = bufferedImage.getHeight();
        }
        else
        {
            imageWidth = width;
            imageHeight = height;
        }

        // The conversion runs on the given bytes whichever branch set the size.
        this.imageData = PdfImageUtils.decodeImageData(imageData, null, false);

        if (this.imageData == null)
            throw new IOException("Couldn't convert image data to JPEG");

        return this;
    }
}
