package welroren.pdf;

import java.io.Serializable;

/**
 * The settings of a signature annotation in a PDF: where and how the visible signature is drawn.
 * Written minimally for the PDF engine (the document ID version kept for a signature); the
 * appearance settings are still to be added.
 */
public class PDFAnnotationDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The second part of the document ID written with this signature, so a rebuild gives the same bytes. */
    private byte[] documentIdVersion;

    public byte[] getDocumentIdVersion() {
        return documentIdVersion;
    }

    public void setDocumentIdVersion(byte[] documentIdVersion) {
        this.documentIdVersion = documentIdVersion;
    }
}
