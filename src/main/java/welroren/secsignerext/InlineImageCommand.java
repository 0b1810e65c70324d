/*
 * Handles the ID operator, which carries an inline image dictionary and its raw bytes. validate
 * checks for the dictionary, non-empty data, a positive Width and Height whose product fits in an
 * int, and a BitsPerComponent of 1, 2, 4, 8 or 16. render then relies on those values. It decodes
 * the data through the dictionary's Filter and DecodeParms, checks the decoded length, and hands
 * the pixels to PdfPageRenderer to build and draw the image.
 */
package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.List;

class InlineImageCommand extends Operator {

    /**
     * Image bytes, still encoded with the dictionary's filter; they are kept apart from the
     * operands.
     */
    private final byte[] imageData;

    InlineImageCommand(List<PdfObject> operands, byte[] imageData) {
        super(PdfOperator.ID, operands);
        this.imageData = imageData;
    }

    @Override
    final boolean validate(PdfRenderContext context) {
        if (this.operands.isEmpty()) {
            Logger.logWarning("Expected one parameter for command ID of type dictionary, but found no parameter!");
            return false;
        }

        if (!(this.operands.get(0) instanceof PdfDictionary)) {
            Logger.logWarning("Parameter for command ID is not a dictionary!");
            return false;
        }

        if ((this.imageData == null) || (this.imageData.length == 0)) {
            Logger.logWarning("No image data was provided for command ID!");
            return false;
        }

        PdfDictionary dict = (PdfDictionary) this.operands.get(0);
        Object width = dict.getObject("Width");
        Object height = dict.getObject("Height");
        Object bpc = dict.getObject("BitsPerComponent");
        if (!isPositiveInteger(width) || !isPositiveInteger(height)) {
            Logger.logWarning("Width or Height of inline image for command ID is missing or not a positive number!");
            return false;
        }
        // Multiplying as long avoids int overflow. For example, 50000 by 50000 is 2.5 billion,
        // which is above Integer.MAX_VALUE, so it is rejected.
        if ((long) ((AbstractPdfNumber) width).intValue() * ((AbstractPdfNumber) height).intValue() > Integer.MAX_VALUE) {
            Logger.logWarning("Dimensions of inline image for command ID are too large!");
            return false;
        }
        if (!(bpc instanceof AbstractPdfNumber)) {
            Logger.logWarning("BitsPerComponent of inline image for command ID is missing or not a number!");
            return false;
        }
        switch (((AbstractPdfNumber) bpc).intValue()) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 16:
                break;
            default:
                Logger.logWarning("BitsPerComponent of inline image for command ID has an invalid value!");
                return false;
        }

        return true;
    }

    /**
     * Null, non-numeric, zero and negative values all return false, since instanceof is false for
     * null.
     */
    private static boolean isPositiveInteger(Object value) {
        return (value instanceof AbstractPdfNumber) && ((AbstractPdfNumber) value).intValue() > 0;
    }

    @Override
    final void render(PdfRenderContext context, PdfPageRenderer renderer) throws ParseException, PdfFormException, PdfParseException {
        PdfDictionary dict = (PdfDictionary) this.operands.get(0);
        int imageWidth = ((AbstractPdfNumber) dict.getObject("Width")).intValue();
        int imageHeight = ((AbstractPdfNumber) dict.getObject("Height")).intValue();

        int bpc = ((AbstractPdfNumber) dict.getObject("BitsPerComponent")).intValue();

        boolean isMask = false;
        PdfBoolean imageMask = (PdfBoolean) dict.getObject("ImageMask");
        if ((imageMask != null) && imageMask.getValue()) {//Ignore 'ImageMask' if not set to PdfBoolean.TRUE
            PdfArray defaultDecode = new PdfArray();
            defaultDecode.add(PdfInteger.valueOf(1L));
            defaultDecode.add(PdfInteger.valueOf(0L));

            Object decode = dict.getObject("Decode");

            // The image counts as a mask only when ImageMask is true and Decode equals [1 0]; any
            // other Decode leaves isMask false.
            isMask = defaultDecode.equals(decode);
        }

        PdfObject filter = (PdfObject) dict.getObject("Filter");
        PdfObject decodeParmsField = (PdfObject) dict.getObject("DecodeParms");

        byte[] decodedData = StreamFilters.decodeStream(this.imageData, filter, decodeParmsField, imageWidth, imageHeight);

        // Minimum byte count for packed rows, with each row rounded up to whole bytes. For
        // example, width 10 at 1 bit is (10 + 7) / 8 = 2 bytes, and height 5 gives 10. A null
        // result skips this check and goes to decodeInlineImage unchanged.
        long minLength = (((long) imageWidth * bpc + 7) / 8) * imageHeight;
        if ((decodedData != null) && (decodedData.length < minLength)) {
            Logger.logWarning("Inline image data for command ID is shorter than its declared dimensions!");
            return;
        }

        BufferedImage image = PdfPageRenderer.decodeInlineImage(imageWidth, imageHeight, bpc, decodedData, null, null, isMask, context);

        if (image != null) {
            // Images with 1-bit pixels are drawn with antialiasing; deeper images are not.
            boolean antiAlias = image.getColorModel().getPixelSize() == 1;

            PdfPageRenderer.drawImage(image, null, antiAlias, context);
            // flush releases the image's cached resources once it has been drawn.
            image.flush();
        }
    }

}
