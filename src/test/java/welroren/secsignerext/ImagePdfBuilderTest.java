/*
 * Runs ImagePdfBuilder.imageToPdf on an ARGB drawing and on an RGB image, then checks the page
 * count and the decode filter name in the serialized bytes. It also decodes the encoder's first
 * output with CcittDecoder and compares it, pixel by pixel, with the drawing's alpha channel. A
 * second test switches the JVM default time zone to one with a half-hour offset and restores it in
 * finally.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * An image becomes a one-page PDF: an image with alpha channel as CCITT Group 4 data, any other
 * as DCT; the fax data decodes back to the image's black pixels.
 */
class ImagePdfBuilderTest {

	@Test
	void buildsOnePagePerImageAndCodesBilevelDataAsGroup4() throws Exception {
		// A width of 201 is not a multiple of 8, so each decoded row ends in padding bits:
		// rowBytes is (201+7)/8 = 26.
		BufferedImage signature = new BufferedImage(201, 60, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = signature.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(30, 10, 90, 25);
		g.drawString("Signed", 130, 40);
		g.dispose();
		BufferedImage photo = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);

		PdfDocument signaturePdf = ImagePdfBuilder.imageToPdf(signature, null);
		assertEquals(1, signaturePdf.getPageCount());
		// ISO-8859-1 maps every byte to one char, so binary stream data cannot break the search
		// for the filter name.
		assertTrue(new String(signaturePdf.toBytes(), StandardCharsets.ISO_8859_1).contains("CCITTFaxDecode"));
		PdfDocument photoPdf = ImagePdfBuilder.imageToPdf(photo, null);
		assertEquals(1, photoPdf.getPageCount());
		assertTrue(new String(photoPdf.toBytes(), StandardCharsets.ISO_8859_1).contains("DCTDecode"));

		// Only the first element of the returned array is decoded, as Group 4 data of the image's
		// size at one bit per pixel.
		byte[] fax = new FlateEncoder(new FlateOptions()).encode(signature)[0];
		int rowBytes = (signature.getWidth() + 7) / 8;
		byte[] bits = new byte[rowBytes * signature.getHeight()];
		new CcittDecoder(signature.getWidth(), signature.getHeight(), 1, FlateOptions.GROUP4).decode(fax, bits);
		for (int y = 0; y < signature.getHeight(); y++) {
			for (int x = 0; x < signature.getWidth(); x++) {
				// Bits are packed most significant first, so pixel x=9 is bit 7-9%8 = 6 of byte
				// 9/8 = 1 in its row.
				boolean black = ((bits[y * rowBytes + x / 8] >> (7 - x % 8)) & 1) == 1;
				// A pixel counts as black when its alpha is at least 128, and the untouched
				// background of a new ARGB image has alpha 0, so it must decode as white.
				assertEquals((signature.getRGB(x, y) >>> 24) >= 128, black, "pixel " + x + "," + y);
			}
		}
	}

	@Test
	void createDateKeepsTheMinutesOfTheOffset() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		// Asia/Kolkata is UTC+05:30, so an offset written with its hours alone would fail the
		// match below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			PdfDocument pdf = ImagePdfBuilder.imageToPdf(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), null);
			String text = new String(pdf.toBytes(), StandardCharsets.ISO_8859_1);
			// The failure message keeps only the CreateDate element instead of the whole PDF text.
			assertTrue(text.matches("(?s).*CreateDate>[^<]*\\+05:30<.*"), text.replaceAll("(?s).*?(CreateDate>[^<]*<).*", "$1"));
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
