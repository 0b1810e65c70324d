/*
 * Adds signature data to a PDF through SignatureFieldManager and checks it by parsing the
 * serialized bytes again. The manager and a PdfDocumentBuilder share one PdfDocument: the manager
 * stages the changes and the builder writes them as an incremental update. The first test adds a
 * visible field in a set order of calls: prepareAnnotationPage, setSignatureMetadata,
 * insertSignature, addPendingFieldsToForm, then registerCatalog and serialize. The second test
 * only appends a "modified by" note to the document information.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * A visible signature annotation added to a PDF through SignatureFieldManager as an incremental
 * update, and read back.
 */
class SignatureAnnotationTest {

    @Test
    void addsAVisibleSignatureFieldWithItsAppearance() throws Exception {
        PdfDocument pdf = new PdfDocument(TestPdfs.onePage());
        PdfDocumentBuilder writer = new PdfDocumentBuilder(pdf);
        SignatureFieldManager manager = new SignatureFieldManager(pdf, writer);
        PDFAnnotationDataItem item = new PDFAnnotationDataItem();
        item.setPdfSigContactInfo("Jane (Doe)");
        item.setPdfSigReason("Approved %FILENAME%");
        item.setPdfShowReason(Boolean.TRUE);
        item.setPdfSigPosition(3); // first page, top, right
        item.setPdfSigWidth(200);
        item.setPdfSigHeight(50);
        // The file name is what replaces %FILENAME% in the reason.
        pdf.setFileName("contract.pdf");

        manager.prepareAnnotationPage(item);
        manager.setSignatureMetadata(item);
        // A fixed date keeps the test independent of the clock.
        manager.insertSignature(item, new Date(1_700_000_000_000L), 0, true);
        manager.addPendingFieldsToForm(item);
        writer.registerCatalog();
        PdfDocument signed = new PdfDocument(writer.serialize());

        // Two revisions: the original file plus the incremental update that holds the field.
        assertEquals(2, signed.getRevisionCount());
        assertEquals(2, signed.getFormFields().size());
        PdfFormField field = signed.findFormFieldByName("Signature1");
        assertEquals("Sig", field.getFieldType());
        assertEquals(0, field.getPage());
        // top right, 36 points from the edges of the 612 x 792 page
        PdfRectangle rect = field.getRect();
        // Right edge: 612 - 36 - 200 = 376. Bottom edge: 792 - 36 - 50 = 706, the 50 being the
        // height set above.
        assertEquals(376f, rect.llx, 0.01f);
        assertEquals(706f, rect.lly, 0.01f);
        assertEquals(200f, rect.width, 0.01f);

        PdfDictionary value = (PdfDictionary) field.getDictionary().getResolved("V");
        // The reason stored in the signature value already has %FILENAME% replaced by
        // "contract.pdf".
        assertEquals("Approved contract.pdf", PdfValue.stringOf(value.getObject("Reason")));
        PdfDictionary appearance = (PdfDictionary) ((PdfDictionary) field.getDictionary().getResolved("AP")).getResolved("N");
        String content = new String(appearance.getDecodedStream(), StandardCharsets.ISO_8859_1);
        // The parentheses in the contact info are escaped as \( and \) inside the PDF string
        // literal, so the text shows as written.
        assertTrue(content.contains("(Jane \\(Doe\\)) Tj"), content);
        assertTrue(content.contains("(Approved contract.pdf) Tj"), content);
    }

    @Test
    void keepsTheEntriesOfTheDocumentInformation() throws Exception {
        // A catalog, a page tree, a single 612 x 792 page and an info dictionary as object 4.
        String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>", "<< /Producer (Acme Writer) /Title (Offer) >>" };
        // The trailer is patched to point /Info at object 4, which relies on the written trailer
        // containing "/Root 1 0 R" exactly.
        byte[] bytes = new String(TestPdfs.write(objects, true), StandardCharsets.ISO_8859_1)
                .replace("/Root 1 0 R", "/Root 1 0 R /Info 4 0 R").getBytes(StandardCharsets.ISO_8859_1);
        PdfDocument pdf = new PdfDocument(bytes);
        PdfDocumentBuilder writer = new PdfDocumentBuilder(pdf);
        new SignatureFieldManager(pdf, writer).appendModifiedBy("Signer", true);
        PdfDocument signed = new PdfDocument(writer.serialize());

        PdfDictionary info = (PdfDictionary) signed.getTrailer().getResolved("Info");
        assertEquals("Offer", PdfValue.stringOf(info.getObject("Title")));
        // The existing Title is kept, and "; modified using Signer" is appended to the existing
        // Producer rather than replacing it.
        assertEquals("Acme Writer; modified using Signer", PdfValue.stringOf(info.getObject("Producer")));
    }
}
