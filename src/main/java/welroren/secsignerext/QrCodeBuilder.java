package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * The QR code of a portfolio view on a signed PDF: the view URL in the signature information of
 * the signature annotation, and a square annotation of its own right of it showing the code.
 */
public final class QrCodeBuilder {

    static final String VIEW_URL_KEY = "SecSignSP-View";

    /** Width of a signature annotation without one (as PdfDocument), and its share of an A4 page. */
    private static final int SIG_WIDTH = 180;
    private static final int SIG_WIDTH_PERCENT = 30;
    private static final int QR_SIZE = 60;

    private QrCodeBuilder() {
    }

    /** Adds the view URL to the signature information of the annotation. */
    public static void setQrValue(PDFAnnotationDataItem item, String url) {
        item.setSignatureInfoKeys(append(item.getSignatureInfoKeys(), VIEW_URL_KEY));
        item.setSignatureInfoValues(append(item.getSignatureInfoValues(), url));
    }

    /** An annotation-only item on the page of the signature annotation, right of it, showing the QR code of the URL. */
    public static PDFAnnotationDataItem createQrItem(PDFAnnotationDataItem sigItem, String url) throws ServiceException {
        final BufferedImage image = QrCodeGenerator.generate(url);
        if (image == null) {
            throw new ServiceException("Cannot create the QR code of the portfolio view " + url);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new ServiceException("Cannot write the QR code of the portfolio view " + url, e);
        }
        final boolean hasArray = sigItem.getPdfSigPositionArray() != null && sigItem.getPdfSigPositionArray().length >= 3;
        final int[] sigPos = hasArray ? sigItem.getPdfSigPositionArray() : sigItem.calcPdfSigPositionArrayFromSigPosition();
        final boolean percent = !hasArray || sigItem.isPdfSignaturePositionUsesPercent();
        final int sigWidth = sigItem.getPdfSigWidth() != null && sigItem.getPdfSigWidth() > 0 ? sigItem.getPdfSigWidth() : SIG_WIDTH;
        final int size = sigItem.getPdfSigHeight() != null && sigItem.getPdfSigHeight() > 0 ? sigItem.getPdfSigHeight() : QR_SIZE;

        final PDFAnnotationDataItem qrItem = new PDFAnnotationDataItem();
        qrItem.setIsAnnotationOnly(true);
        qrItem.setPdfSigBackgroundImage(png.toByteArray());
        qrItem.setPdfSigWidth(size);
        qrItem.setPdfSigHeight(size);
        qrItem.setPdfSignaturePositionUsesPercent(percent);
        qrItem.setPdfSigPositionArray(new int[] { sigPos[0], sigPos[1] + (percent ? SIG_WIDTH_PERCENT : sigWidth), sigPos[2] });
        return qrItem;
    }

    private static String[] append(String[] values, String value) {
        final String[] result = values == null ? new String[1] : Arrays.copyOf(values, values.length + 1);
        result[result.length - 1] = value;
        return result;
    }
}
