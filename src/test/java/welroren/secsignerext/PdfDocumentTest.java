/*
 * Tests PdfDocument and its helper classes on small PDFs from TestPdfs, on object lists written by
 * hand and on files saved by Apache PDFBox. They cover page facts, cross-reference repair, text
 * extraction, keyword location, rendering, form filling, signing with byte ranges, validation data
 * and merging. Most tests that change a document re-read the resulting bytes with a new
 * PdfDocument, so they check the written file rather than in-memory state. The helpers renderText
 * and pdfBoxDocument build the fixtures for the font and encryption cases.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;
import org.junit.jupiter.api.Test;

class PdfDocumentTest {

    @Test
    void readsTheFactsOfADocument() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        assertEquals(1, pdf.getPageCount());
        // 612 by 792 points is US Letter at 72 points per inch.
        assertEquals(612f, pdf.getWidth());
        assertEquals(792f, pdf.getHeight());
        assertEquals(1, pdf.getRevisionCount());
        assertEquals(0, pdf.getSignatureCount());
        assertFalse(pdf.hasEncryption());
        assertTrue(pdf.hasFormFields());
        assertEquals("name", pdf.getFormFields().get(0).getFieldName());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, pdf.getDocumentId());
    }

    @Test
    void describesTheDocumentAsDocumentInfoServiceDoes() {
        welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
        document.setDocumentName("contract.pdf");
        document.setDocumentBytes(TestPdfs.onePage());
        // With a scale of 1f the rendered width equals the page width of 612; form fields are
        // keyed by the field name joined with the page index, so "name" on page 0 becomes
        // "name@p0".
        java.util.Map<String, Object> info = new DocumentInfoService().getDocumentInfo(document, 0, 1f);
        assertEquals("pdf", info.get("type"));
        assertEquals(1, info.get("numberofpages"));
        assertEquals(0, info.get("numberofsigs"));
        assertEquals(Boolean.FALSE, info.get("pdfencrypted"));
        assertTrue(((java.util.Map<?, ?>) info.get("formfields")).containsKey("name@p0"));
        assertEquals("image/jpeg", info.get("mimetypepage"));
        assertEquals(612f, info.get("renderedwidth"));
    }

    @Test
    void reportsTheScaledSizeOfAWideImagePreview() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new BufferedImage(1000, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        welroren.workflow.bo.WorkflDocument document = new welroren.workflow.bo.WorkflDocument();
        document.setDocumentName("scan.png");
        document.setDocumentBytes(png.toByteArray());
        // With null, the 1000 by 200 image is reported scaled by 0.5 to 500 by 100, which keeps
        // its 5:1 ratio.
        java.util.Map<String, Object> info = new DocumentInfoService().getDocumentInfo(document, 0, null);
        assertEquals(1000, info.get("width"));
        assertEquals(500f, info.get("renderedwidth"));
        assertEquals(100f, info.get("renderedheight"));
        assertEquals(0.5f, info.get("scalingfactor"));
    }

    @Test
    void rebuildsADamagedCrossReference() throws Exception {
        // Unlike the other hand-written fixtures, this one is written with the flag false, and
        // PdfDocument must still find its one page and the 200-wide MediaBox.
        byte[] broken = TestPdfs.write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>"}, false);
        PdfDocument pdf = new PdfDocument(broken);
        assertEquals(1, pdf.getPageCount());
        assertEquals(200f, pdf.getWidth());
    }

    @Test
    void rejectsDataThatIsNoPdf() {
        // Text without a PDF structure makes the constructor throw instead of yielding an empty
        // document.
        assertThrows(PdfException.class, () -> new PdfDocument("no pdf at all, just text".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void extractsTheText() {
        ParagraphList pages = TextExtractor.extractParagraphs(TestPdfs.onePage());
        assertEquals(1, pages.size());
        assertEquals(TestPdfs.TEXT, pages.get(0).getText());
        assertEquals(0, TextExtractor.extractParagraphs(new byte[] {1, 2, 3}).size());
    }

    @Test
    void findsTheKeywordPosition() throws Exception {
        SignatureLocator locator = new SignatureLocator(TestPdfs.onePage());
        List<? extends SignaturePosition> positions =
            locator.findAllPositions(List.of(new KeywordSignatureMethod("customer")), false);
        assertEquals(1, positions.size());
        SignaturePosition position = positions.get(0);
        assertEquals(0, position.getPage());
        assertTrue(position.getBounds().getX() > 72, "the keyword stands right of the line start");
        assertTrue(locator.findAllPositions(List.of(new KeywordSignatureMethod("missing")), false).isEmpty());
        // The locator is released when done; the keyword lies on the only page, index 0.
        locator.release();
    }

    @Test
    void aLigatureBeforeTheKeywordShiftsNoGlyph() {
        // The ligature glyph "fi" stands for two characters, so character offset 2 falls on x and
        // the run of length 2 is [x, y].
        TextRun run = new TextRun("", null);
        for (String name : new String[] {"fi", "x", "y"}) {
            GlyphInfo glyph = new GlyphInfo(0, 0);
            glyph.setName(name);
            run.addGlyph(new TextCharacter(new java.awt.geom.Rectangle2D.Double(), 0, glyph));
        }
        assertEquals("[x, y]", run.getGlyphs(2, 2).toString());
        // Registering a single replacement is enough to make hasReplacements true.
        run.addReplacement("xy", "z");
        assertTrue(run.hasReplacements());
    }

    @Test
    void theKeywordBoxCoversItsGlyphs() throws Exception {
        // The bounds use top-down page coordinates, so at scale 1 they match image pixel rows and
        // columns directly.
        java.util.Map<?, ?> box = (java.util.Map<?, ?>) AutoSigPosFinder.findKeywordOccurrences(TestPdfs.onePage(), "customer").get(0).get("bounds");
        double left = (double) box.get("x");
        double top = (double) box.get("y");
        PdfPageRenderer renderer = new PdfPageRenderer(TestPdfs.onePage());
        BufferedImage image = renderer.renderPage(0, 1f);
        renderer.close();
        int first = -1;
        int last = -1;
        // The scan covers the top 200 rows and only the columns inside the box, inset by 2 pixels
        // on each side, and records the first and last row holding a dark pixel, judged by the low
        // byte below 128.
        for (int y = 0; y < 200; y++) {
            for (int x = (int) left + 2; x < left + (double) box.get("w") - 2; x++) {
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    first = first < 0 ? y : first;
                    last = y;
                }
            }
        }
        // The box top may lie at most one pixel below the first inked row, and the last inked row
        // must fall above the box's bottom edge.
        assertTrue(first >= 0 && top <= first + 1 && last < top + (double) box.get("h"),
            "glyph rows " + first + "-" + last + " lie in the box from " + top + " height " + box.get("h"));
    }

    @Test
    void findsKeywordOccurrencesThroughAutoSigPosFinder() throws Exception {
        List<java.util.Map<String, Object>> found = AutoSigPosFinder.findKeywordOccurrences(TestPdfs.onePage(), "customer");
        assertEquals(1, found.size());
        assertEquals(0, found.get(0).get("pageIndex"));
        assertTrue((double) ((java.util.Map<?, ?>) found.get(0).get("bounds")).get("x") > 72);
        assertTrue(AutoSigPosFinder.findKeywordOccurrences(TestPdfs.onePage(), "missing").isEmpty());
    }

    @Test
    void rendersAPage() throws Exception {
        PdfPageRenderer renderer = new PdfPageRenderer(TestPdfs.onePage());
        BufferedImage image = renderer.renderPage(0, 1f);
        // At scale 1 one point is one pixel, so the image is 612 by 792.
        assertEquals(612, image.getWidth());
        assertEquals(792, image.getHeight());
        int dark = 0;
        // Dark pixels are counted in the band of x 72 to 399 and rows 75 to 99, and more than 50
        // are required.
        for (int x = 72; x < 400; x++) {
            for (int y = 75; y < 100; y++) {
                if ((image.getRGB(x, y) & 0xff) < 128) {
                    dark++;
                }
            }
        }
        assertTrue(dark > 50, "the text line is drawn");
        renderer.close();
    }

    @Test
    void drawsALineWithAnUnknownCapAndJoinStyle() throws Exception {
        // The content sets width 10 and cap and join style 3, outside the values 0 to 2 that PDF
        // defines, then strokes from (100,700) to (300,700). PDF y 700 on a 792-high page is image
        // row 92, so pixel (200,92) lies on the line.
        String content = "10 w 3 J 3 j 100 700 m 300 700 l S";
        PdfPageRenderer renderer = new PdfPageRenderer(TestPdfs.write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" }, true));
        BufferedImage image = renderer.renderPage(0, 1f);
        renderer.close();
        assertTrue((image.getRGB(200, 92) & 0xff) < 128, "the line is drawn with the fallback styles");
    }

    @Test
    void drawsEachFontWrittenDirectlyInTheResources() throws Exception {
        // The font dictionaries sit directly in the page's Font resources rather than as indirect
        // objects.
        String courier = "/F2 << /Type /Font /Subtype /Type1 /BaseFont /Courier >>";
        BufferedImage alone = renderText(courier);
        // Helvetica is added as F1 before F2. Narrow i and wide W differ greatly between a
        // proportional font and monospaced Courier, so a pixel-for-pixel match shows that F2 is
        // still drawn in Courier.
        BufferedImage second = renderText("/F1 << /Type /Font /Subtype /Type1 /BaseFont /Helvetica >> " + courier);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 100; y++) {
                assertEquals(alone.getRGB(x, y), second.getRGB(x, y), "the text in /F2 is drawn in Courier");
            }
        }
    }

    private static BufferedImage renderText(String fonts) throws Exception {
        // The text is drawn with F2 at size 30 starting at (20,50) on a 300 by 100 page.
        String content = "BT /F2 30 Tf 20 50 Td (iiiiWWWW) Tj ET";
        PdfPageRenderer renderer = new PdfPageRenderer(TestPdfs.write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 100] /Contents 4 0 R /Resources << /Font << " + fonts + " >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream" }, true));
        BufferedImage image = renderer.renderPage(0, 1f);
        renderer.close();
        return image;
    }

    @Test
    void fillsFormFieldsAsAnIncrementalUpdate() throws Exception {
        byte[] original = TestPdfs.onePage();
        PdfDocumentHolder holder = PdfDocument.fillFormFields(original,
            new PdfFormFieldItem[] {new PdfFormFieldItem("name", "Max Muster")});
        assertTrue(holder.getIncremental());
        PdfDocument filled = holder.getDocument();
        assertEquals(2, filled.getRevisionCount());
        assertEquals("Max Muster", filled.findFormFieldByName("name").getValue());
        byte[] bytes = filled.getRawBytes();
        // An incremental update only appends, so the first original.length bytes must equal the
        // input.
        assertArrayEquals(original, java.util.Arrays.copyOf(bytes, original.length), "the original bytes stay unchanged");

        // A name that matches no field changes nothing, and the holder reports no incremental
        // update.
        PdfDocumentHolder unchanged = PdfDocument.fillFormFields(original,
            new PdfFormFieldItem[] {new PdfFormFieldItem("unknown", "x")});
        assertFalse(unchanged.getIncremental());
    }

    @Test
    void preparesWritesAndReadsBackASignature() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        Date time = new Date(1_700_000_000_000L);
        // Fixing the signing time makes the covered bytes repeatable, which the second call on a
        // fresh document confirms.
        byte[] covered = pdf.signDocument(0, time, null, null, false);
        assertArrayEquals(covered, new PdfDocument(TestPdfs.onePage()).signDocument(0, time, null, null, false),
            "the same inputs give the same bytes to hash");

        byte[] cms = {0x30, (byte) 0x82, 0x01, 0x02, 0x03};
        // writeSignature puts these bytes into the space reserved by signDocument on the same
        // instance.
        pdf.writeSignature(cms);
        byte[] signed = pdf.getRawBytes();
        PdfDocument reread = new PdfDocument(signed);
        assertEquals(2, reread.getRevisionCount());
        assertEquals(1, reread.getSignatureCount());

        PdfSignedRevision signature = reread.getSignatures()[0];
        assertArrayEquals(covered, signature.getSignedBytes());
        // Only the first cms.length bytes are compared, because the Contents value read back may
        // be longer than what was written.
        assertArrayEquals(cms, java.util.Arrays.copyOf(signature.getContents(), cms.length));
        assertTrue(signature.coversWholeDocument());
        assertTrue(PdfSignedRevision.hasRevisions(signed));
        // The unsigned fixture has no appended revision.
        assertFalse(PdfSignedRevision.hasRevisions(TestPdfs.onePage()));

        String text = new String(signed, StandardCharsets.ISO_8859_1);
        // The last /ByteRange holds [start1 len1 start2 len2], and the signed bytes are [start1,
        // start1+len1) and [start2, start2+len2). So start2 + len2 must equal the file length and
        // len1 + len2 the covered length. Byte len1 opens the hex Contents string with '<',
        // followed by "30820102", the hex of the first four cms bytes.
        String range = text.substring(text.lastIndexOf("/ByteRange"));
        String[] parts = range.substring(range.indexOf('[') + 1, range.indexOf(']')).trim().split("\\s+");
        int start2 = Integer.parseInt(parts[2]);
        int len1 = Integer.parseInt(parts[1]);
        assertEquals(signed.length, start2 + Integer.parseInt(parts[3]), "the byte range ends at the end of file");
        assertEquals(covered.length, len1 + Integer.parseInt(parts[3]));
        assertEquals('<', signed[len1]);
        assertTrue(text.substring(len1 + 1).startsWith("30820102"), "the signature is in Contents");
    }

    @Test
    void signsVisiblyOverTheKeywordOnItsPage() throws Exception {
        PdfDocument twoPages = new PdfDocument(TestPdfs.onePage());
        // Appending onePage to itself gives two pages that both hold the keyword.
        twoPages.append(TestPdfs.onePage());
        byte[] original = twoPages.getRawBytes();
        // Occurrence 1 is the one on the second page, so the widget must land on page index 1.
        java.util.Map<String, Object> found = AutoSigPosFinder.findKeywordOccurrences(original, "customer").get(1);
        java.util.Map<?, ?> box = (java.util.Map<?, ?>) found.get("bounds");
        // The box coordinates are floored to whole points for the annotation item; width 120 and
        // height 40 are the sizes checked on the widget below.
        int left = (int) Math.floor((double) box.get("x"));
        int top = (int) Math.floor((double) box.get("y"));
        welroren.pdf.PDFAnnotationDataItem[] items = {SignatureProcessBase.buildAnnotationItem(null, (Integer) found.get("pageIndex"),
            left, top, false, 120, 40, false, false, null, false)};
        Date time = new Date(1_700_000_000_000L);
        PdfDocument pdf = new PdfDocument(original);
        // The page argument is null here, and the page comes from the annotation item.
        byte[] covered = pdf.signDocument(null, time, items, null, false);
        assertArrayEquals(covered, new PdfDocument(original).signDocument(null, time, items, null, false),
            "the same inputs give the same bytes to hash");
        pdf.writeSignature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});

        PdfDocument signed = new PdfDocument(pdf.getRawBytes());
        assertEquals(1, signed.getSignatureCount());
        PdfFormField widget = signed.findFormFieldByName("Signature1");
        // The widget's /P entry must reference the object of the second page.
        assertEquals(signed.getPage(1).getPageDict().getObjectNumber(), widget.getDictionary().getObject("P").getObjectNumber());
        PdfRectangle rect = widget.getRect();
        assertEquals(120f, rect.width, 0.01f);
        assertEquals(40f, rect.height, 0.01f);
        assertTrue(rect.llx <= left && left + (double) box.get("w") <= rect.llx + rect.width, "the widget spans the keyword");
        // The box's top-down y becomes PDF y as 792 - top; for example, top 100 and h 12 put the
        // keyword between 680 and 692, which must lie inside lly to lly + height.
        assertTrue(792 - top <= rect.lly + rect.height && 792 - top - (double) box.get("h") >= rect.lly, "the widget covers the keyword's height");
        assertTrue(widget.getDictionary().hasKey("AP"), "the widget has an appearance");
    }

    @Test
    void rejectsASignatureLargerThanTheReservedSpace() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        // 1024 is reserved, so writing 4096 bytes must throw.
        pdf.prepareSignature(1024, new Date(), null, false);
        assertThrows(PdfException.class, () -> pdf.writeSignature(new byte[4096]));
        // Calling writeSignature without any prior prepare also throws.
        assertThrows(PdfException.class, () -> new PdfDocument(TestPdfs.onePage()).writeSignature(new byte[1]));
    }

    /** A two-page document written by Apache PDFBox: object and xref streams, optionally encrypted. */
    private static byte[] pdfBoxDocument(boolean compress, int keyLength) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            // The same LiberationSans file bundled with PDFBox is loaded once as a Type0 font and
            // once as a TrueType font with WinAnsi encoding, so page 1 and page 2 use different
            // font kinds.
            PDFont type0 = PDType0Font.load(doc, PDDocument.class.getResourceAsStream(
                "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"));
            PDFont trueType = PDTrueTypeFont.load(doc, PDDocument.class.getResourceAsStream(
                "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf"), WinAnsiEncoding.INSTANCE);
            for (int p = 0; p < 2; p++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(p == 0 ? type0 : trueType, 14);
                    cs.newLineAtOffset(50, 700);
                    // The umlaut and ß check that non-ASCII characters map back correctly in each
                    // font kind.
                    cs.showText("Seite " + (p + 1) + " Grüße Unterschrift");
                    cs.endText();
                }
            }
            // A key length of 0 leaves the file unencrypted; the empty user password lets it open
            // without a password.
            if (keyLength > 0) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "", new AccessPermission());
                policy.setEncryptionKeyLength(keyLength);
                doc.protect(policy);
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Default compression writes object and xref streams; NO_COMPRESSION writes plain
            // objects and a classic table.
            doc.save(out, compress ? CompressParameters.DEFAULT_COMPRESSION : CompressParameters.NO_COMPRESSION);
            return out.toByteArray();
        }
    }

    @Test
    void readsStreamsEmbeddedFontsAndEncryption() throws Exception {
        // Each case is {compress flag, key length}, mixing compressed and uncompressed files with
        // no encryption and with 40-, 128- and 256-bit keys.
        int[][] cases = {{1, 0}, {0, 40}, {0, 128}, {1, 256}};
        for (int[] c : cases) {
            byte[] bytes = pdfBoxDocument(c[0] == 1, c[1]);
            PdfDocument pdf = new PdfDocument(bytes);
            assertEquals(2, pdf.getPageCount());
            assertEquals(c[1] > 0, pdf.hasEncryption());
            ParagraphList pages = TextExtractor.extractParagraphs(bytes);
            assertEquals("Seite 1 Grüße Unterschrift", pages.get(0).getText(), "case " + c[0] + "/" + c[1]);
            assertEquals("Seite 2 Grüße Unterschrift", pages.get(1).getText(), "case " + c[0] + "/" + c[1]);
        }
    }

    @Test
    void asksForTheUserPasswordWhenTheDocumentNeedsOne() throws Exception {
        for (int keyLength : new int[] {40, 128, 256}) {
            byte[] bytes;
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage());
                // A non-empty user password means opening without one must fail with the
                // USER_PASSWORD_REQUIRED code for each key length.
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "secret", new AccessPermission());
                policy.setEncryptionKeyLength(keyLength);
                doc.protect(policy);
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                doc.save(out);
                bytes = out.toByteArray();
            }
            PdfException e = assertThrows(PdfException.class, () -> new PdfDocument(bytes));
            assertEquals(PdfCipher.USER_PASSWORD_REQUIRED, e.getCode());
        }
    }

    @Test
    void fillsCheckBoxesAndRadioButtons() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.buttons());
        List<String> names = new java.util.ArrayList<>();
        pdf.getFormFields().forEach(field -> names.add(field.getFieldName()));
        // The radio group "choice" is listed before its two kids, followed by the checkbox
        // "agree".
        assertEquals(List.of("choice", "choice.A_SecSignRB", "choice.B_SecSignRB", "agree"), names);

        PdfDocument filled = PdfDocument.fillFormFields(pdf, new PdfFormFieldItem[] {
            new PdfFormFieldItem("agree", Boolean.TRUE), new PdfFormFieldItem("choice.B_SecSignRB", Boolean.TRUE)}).getDocument();
        assertEquals("Yes", filled.findFormFieldByName("agree").getValue());
        assertEquals("B", filled.findFormFieldByName("choice").getValue());
        assertEquals("/Off", PdfValue2.toPdfString(filled.findFormFieldByName("choice.A_SecSignRB").getDictionary().getObject("AS")));
    }

    @Test
    void addsValidationDataWithoutTouchingTheSignature() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        // The reserved space is 2048, and the returned bytes are what the signature covers.
        byte[] covered = pdf.prepareSignature(2048, new Date(0), null, false);
        pdf.writeSignature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
        byte[] certificate = {0x30, 0x01, 0x00};
        byte[] ocsp = {0x30, 0x02, 0x0A, 0x00};
        pdf.addValidationInfo(new byte[][] {certificate}, new byte[][] {ocsp}, null);

        PdfDocument withDss = new PdfDocument(pdf.getRawBytes());
        // The three revisions are the original, the signature and the appended DSS data.
        assertEquals(3, withDss.getRevisionCount());
        PdfDictionary dss = (PdfDictionary) withDss.getRootCatalog().getResolved("DSS");
        PdfArray certs = (PdfArray) dss.getResolved("Certs");
        assertEquals(1, certs.size());
        // Each Certs entry is a reference to a stream whose decoded content is the certificate
        // bytes.
        assertArrayEquals(certificate, ((PdfDictionary) withDss.resolveObject(certs.get(0))).getDecodedStream());
        assertEquals(1, ((PdfArray) dss.getResolved("OCSPs")).size());
        PdfSignedRevision signature = withDss.getSignatures()[0];
        assertArrayEquals(covered, signature.getSignedBytes(), "the signed bytes stay as they were");
        // After the DSS revision is appended the signature no longer reaches the end of file, but
        // its signed bytes are unchanged.
        assertFalse(signature.coversWholeDocument());

        int before = pdf.getRawBytes().length;
        pdf.addValidationInfo(new byte[][] {certificate}, null, null);
        // The certificate is already in the store, so adding it again appends nothing and the file
        // length stays the same.
        assertEquals(before, pdf.getRawBytes().length, "data already in the store is not added again");
    }

    @Test
    void addsAFormFieldToAnIndirectAcroForm() throws Exception {
        // The catalog references the AcroForm as indirect object 5 instead of holding it inline.
        byte[] original = TestPdfs.write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R /AcroForm 5 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << >> /Annots [4 0 R] >>",
            "<< /Type /Annot /Subtype /Widget /FT /Tx /T (name) /Rect [72 600 300 620] /P 3 0 R >>",
            "<< /Fields [4 0 R] /DA (/Helv 0 Tf 0 g) >>"}, true);
        // Adding a new text field to the existing form gives two fields, the original "name" and
        // "added".
        PdfDocument filled = PdfDocument.fillFormFields(new PdfDocument(original),
            List.of(new PdfTextField("added", "x", 0, new PdfRectangle(72, 500, 200, 20), false))).getDocument();
        assertEquals(2, filled.getFormFields().size());
        assertEquals("x", filled.findFormFieldByName("added").getValue());
    }

    @Test
    void aRectangleSetsItsColourBeforeItsPath() {
        RectangleShape shape = new RectangleShape();
        shape.setBounds(new java.awt.Rectangle(10, 50, 30, 20));
        shape.setFillColor(java.awt.Color.red);
        StringBuilder content = new StringBuilder();
        // The expected y of 30 equals 100 - 50 - 20, which flips the top-down bounds. The fill
        // colour (rg) comes before the path (re), which is then filled (f), and red becomes 1.0
        // 0.0 0.0.
        shape.appendContent(null, new PageWriter(1, 100, 0), content);
        assertEquals("1.0 0.0 0.0 rg\n10 30 30 20 re\nf\n", content.toString());
    }

    @Test
    void appendsThePagesOfAnotherDocument() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        // the page takes its media box from its parent, which it loses by the merge
        pdf.append(TestPdfs.write(new String[] {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 /MediaBox [0 0 200 100] >>",
            "<< /Type /Page /Parent 2 0 R /Resources << >> >>"}, true));
        // The buttons fixture adds the third page, whose width is 300.
        pdf.append(TestPdfs.buttons());

        PdfDocument merged = new PdfDocument(pdf.getRawBytes());
        assertEquals(3, merged.getPageCount());
        assertEquals(612f, merged.getPage(0).getWidth());
        // The second page keeps the 200-wide MediaBox it took from its parent in the source
        // document.
        assertEquals(200f, merged.getPage(1).getWidth());
        assertEquals(300f, merged.getPage(2).getWidth());
        // The first page's text survives the merge.
        assertEquals(TestPdfs.TEXT, TextExtractor.extractParagraphs(pdf.getRawBytes()).get(0).getText());
        // PDFBox, a separate parser, must also read the merged file as three pages.
        try (PDDocument check = org.apache.pdfbox.Loader.loadPDF(pdf.getRawBytes())) {
            assertEquals(3, check.getNumberOfPages());
        }
    }
}
