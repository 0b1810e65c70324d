package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One signature of a PDF with the revision it signs: the signature dictionary, its /ByteRange and
 * the place of the Contents value (the CMS) in the file.
 */
public class PdfSignedRevision {

    private byte[] data;
    private PdfDictionary signature;
    private final int[] byteRange;
    private AtsSignedData signedData;

    public PdfSignedRevision(byte[] data, PdfDictionary signature) throws PdfParseException {
        this.data = data;
        this.signature = signature;
        PdfValue2 range = signature.getObject("ByteRange");
        if (!(range instanceof PdfArray) || ((PdfArray) range).size() != 4) {
            throw new PdfParseException("The signature has no valid /ByteRange");
        }
        byteRange = new int[4];
        for (int i = 0; i < 4; i++) {
            PdfObject item = ((PdfArray) range).get(i);
            if (!(item instanceof AbstractPdfNumber)) {
                throw new PdfParseException("The /ByteRange of the signature holds a non-number");
            }
            byteRange[i] = ((AbstractPdfNumber) item).intValue();
        }
        if (byteRange[0] != 0 || byteRange[1] < 1 || byteRange[1] >= data.length || byteRange[2] < 1
                || byteRange[2] > data.length || byteRange[2] + byteRange[3] > data.length
                || data[byteRange[1]] != '<' || data[byteRange[2] - 1] != '>') {
            throw new PdfParseException("The /ByteRange of the signature does not enclose its Contents");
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

    /** A value of the signature dictionary as text decoded in the charset, or null. */
    public String getEntry(String key, String charset) {
        PdfValue2 value = signature.getObject(key);
        try {
            return value instanceof PdfValue ? new String(((PdfValue) value).toBytes(), Charset.forName(charset)) : getEntry(key);
        } catch (PdfParseException e) {
            return getEntry(key);
        }
    }

    /** The CMS in Contents, parsed on first use. */
    public AtsSignedData getSignedData() {
        if (null == signedData) {
            try {
                signedData = new AtsSignedData(getCmsBytes());
            } catch (IOException | ParseException e) {
                throw new IllegalStateException("The Contents of the PDF signature is no CMS signed data: " + e.getMessage(), e);
            }
        }
        return signedData;
    }

    /** The CMS in Contents without the zero padding after its encoding. */
    private byte[] getCmsBytes() throws IOException {
        byte[] contents = getContents();
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(contents);
        new org.bouncycastle.asn1.ASN1InputStream(in).readObject();
        return java.util.Arrays.copyOf(contents, contents.length - in.available());
    }

    /** Verifies the CMS signature over the byte range: the message digest must match the signed bytes. */
    public boolean verifyWithPolicy(Date earliest, ChainValidator validator, boolean isCompliant, List<ValidationMessage> messages)
            throws ParseException, SamlException {
        try {
            HashAlgorithm alg = getHashAlgorithm();
            alg.reset();
            alg.update(getSignedBytes());
            return getSignedData().verifySignatureAt(0, alg.digest(), earliest, isCompliant, messages);
        } catch (IOException e) {
            throw new ParseException("The PDF signature cannot be verified: " + e.getMessage(), 0);
        }
    }

    public HashAlgorithm getHashAlgorithm() throws ParseException {
        return getSignedData().getSignerDigest(0);
    }

    public X509Cert getSignerCertificate() throws ParseException {
        return getSignedData().getSignerCertificate(0);
    }

    /** The signing time of the CMS signer, else the /M entry of the signature dictionary. */
    public Date getSigningTime() {
        try {
            Date time = getSignedData().getSigningTime(0);
            if (null != time) {
                return time;
            }
        } catch (ParseException e) {
            Logger.logWarning("The CMS signing time of the PDF signature cannot be read: " + e.getMessage());
        }
        String m = getEntry("M");
        return null == m ? null : PdfDateParser.parsePdfDate(m);
    }

    public String getSignerName() throws ParseException {
        return getSignedData().getSignerName(0);
    }

    public String getSignerSubject() throws ParseException {
        return getSignedData().getSignerSubject(0);
    }

    public String getSignerIssuer() throws ParseException {
        return getSignedData().getSignerIssuer(0);
    }

    public String getSignerDescription() throws ParseException {
        return getSignedData().getSignerDescription(0);
    }

    public String[] getAttributeStrings() {
        return getSignedData().getAttributeStrings(0);
    }

    public List<AttributeCertificate> getValidationMessages(X509Cert certificate) throws ParseException {
        return getSignedData().getCrlsFor(certificate, 0);
    }

    public X509Cert[] getCertificates() {
        try {
            return getSignedData().getCertificates(0);
        } catch (ParseException e) {
            throw new IllegalStateException("The certificates of the PDF signature cannot be read: " + e.getMessage(), e);
        }
    }

    /** The signed content of a PDF signature: the bytes of its byte range. */
    public byte[] getEncodedContent() {
        return getSignedBytes();
    }

    public byte[] getTimestamp() {
        return getEncodedContent();
    }

    public byte[] getSignatureValue() throws IOException, ParseException {
        return getSignedData().getSignatureBytes(0);
    }

    /** The CRLs and OCSP responses of the CMS revocation data (status unknown). */
    public RevocationInfo[] getRevocationInfo() {
        List<RevocationInfo> infos = new ArrayList<>(List.of(getCrlEntries()));
        for (byte[] ocsp : getOcspResponseBytes(0)) {
            infos.add(new RevocationInfo(2, null, null, ocsp));
        }
        return infos.toArray(new RevocationInfo[0]);
    }

    /** The CRLs of the CMS revocation data (status unknown). */
    public RevocationInfo[] getCrlEntries() {
        List<RevocationInfo> infos = new ArrayList<>();
        for (CrlResponse crl : getCrlResponses(0)) {
            try {
                infos.add(new RevocationInfo(2, null, null, crl.getEncoded()));
            } catch (IOException e) {
                Logger.logWarning("Skipping a CRL of the PDF signature that cannot be encoded: " + e.getMessage());
            }
        }
        return infos.toArray(new RevocationInfo[0]);
    }

    public boolean hasAtsHash() {
        return getSignedData().hasAtsHash(0);
    }

    public byte[] computeDigest(byte[] content, int signerIndex) {
        return getSignedData().computeDigest(content, signerIndex);
    }

    public byte[][] getOcspResponseBytes(int signerIndex) {
        return getSignedData().getContentHashes(signerIndex);
    }

    public CrlResponse[] getCrlResponses(int signerIndex) {
        return getSignedData().getAttributes(signerIndex);
    }

    public void release() {
        signature = null;
        data = null;
        signedData = null;
    }
}
