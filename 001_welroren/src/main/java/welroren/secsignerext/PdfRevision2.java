package welroren.secsignerext;

import java.text.ParseException;

/**
 * One signature of a PDF with the revision it signs: the signature dictionary, its /ByteRange and
 * the place of the Contents value (the CMS) in the file.
 */
public class PdfRevision2 {

    private byte[] data;
    private PdfDictionary signature;
    private final int[] byteRange;

    public PdfRevision2(byte[] data, PdfDictionary signature) throws PdfException2 {
        this.data = data;
        this.signature = signature;
        PdfValue2 range = signature.getObject("ByteRange");
        if (!(range instanceof PdfArray) || ((PdfArray) range).size() != 4) {
            throw new PdfException2("The signature has no valid /ByteRange");
        }
        byteRange = new int[4];
        for (int i = 0; i < 4; i++) {
            PdfObject item = ((PdfArray) range).get(i);
            if (!(item instanceof PdfNumber2)) {
                throw new PdfException2("The /ByteRange of the signature holds a non-number");
            }
            byteRange[i] = ((PdfNumber2) item).intValue();
        }
        if (byteRange[1] < 1 || byteRange[2] > data.length || byteRange[2] + byteRange[3] > data.length
                || data[byteRange[1]] != '<' || data[byteRange[2] - 1] != '>') {
            throw new PdfException2("The /ByteRange of the signature does not enclose its Contents");
        }
    }

    /** True when the data is a PDF with at least one signature. */
    public static boolean hasRevisions(byte[] pdf) {
        try {
            return new PdfDocument(pdf).getSignatureCount() > 0;
        } catch (ParseException | PdfException | RuntimeException e) {
            return false;
        }
    }

    public static boolean isPdfRevision(byte[] pdf) {
        return hasRevisions(pdf);
    }

    public PdfDictionary getSignatureDictionary() {
        return signature;
    }

    public int[] getByteRange() {
        return byteRange.clone();
    }

    /** Offset of the first hex digit of Contents. */
    public int getContentsOffset() {
        return byteRange[1] + 1;
    }

    /** Offset of the closing '>' of Contents. */
    public int getContentsEnd() {
        return byteRange[2] - 1;
    }

    /** Number of hex digits of Contents. */
    public int getContentsLength() {
        return getContentsEnd() - getContentsOffset();
    }

    /** The signature (CMS) in Contents. */
    public byte[] getContents() {
        PdfValue2 contents = signature.getObject("Contents");
        return contents instanceof PdfHexString ? ((PdfHexString) contents).toBytes() : new byte[0];
    }

    /** The bytes the signature covers: both parts of the byte range joined. */
    public byte[] getSignedBytes() {
        byte[] signed = new byte[byteRange[1] + byteRange[3]];
        System.arraycopy(data, byteRange[0], signed, 0, byteRange[1]);
        System.arraycopy(data, byteRange[2], signed, byteRange[1], byteRange[3]);
        return signed;
    }

    /** True when the signature covers the whole file (it belongs to the newest revision). */
    public boolean coversWholeDocument() {
        return byteRange[2] + byteRange[3] == data.length;
    }

    /** A value of the signature dictionary as text (for example Name, Reason, M), or null. */
    public String getEntry(String key) {
        PdfValue2 value = signature.getObject(key);
        if (value instanceof PdfValue) {
            return ((PdfValue) value).asString();
        }
        return value instanceof PdfName ? ((PdfName) value).getName() : null;
    }

    public void release() {
        signature = null;
        data = null;
    }
}
