package welroren.secsignerext;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * A container of one or more signatures: a CMS signed data (AtsSignedData), a signed XML envelope
 * (XmlSignatureContainer) or a signed PDF (PdfDssEditor). Signers are addressed by index,
 * 0 .. getSignerInfoCount() - 1.
 * <p>
 * The members all three offer:
 * <ul>
 * <li>getSignerDigest: the digest algorithm of a signer; getDigestAlgorithm is another name for it.</li>
 * <li>getDigest(i): the message digest signer i signed (the signed attribute of a CMS signer, the
 * hash of the byte range of a PDF signature, the document hash of an XML signature).</li>
 * <li>getSignatureBytes: the signature value; XmlSignatureContainer also names it getSignatureData.</li>
 * <li>addAttribute(OcspResponse) and addTimestamp(CrlResponse) add revocation data;
 * getContentHashes returns the OCSP responses.</li>
 * </ul>
 */
public interface SignatureSource
{
	/** The number of signers (signatures) in the container. */
	int getSignerInfoCount();

	/** The callers' name for getSignerInfoCount. */
	default int getSignatureCount()
	{
		return getSignerInfoCount();
	}

	/** The message digest signer signerIndex signed. */
	byte [] getDigest(int signerIndex) throws IOException, ParseException;

	/** The digest algorithm of signer signerIndex. */
	HashAlgorithm getSignerDigest(int signerIndex) throws ParseException;

	/** The callers' name for getSignerDigest. */
	default HashAlgorithm getDigestAlgorithm(final int signerIndex) throws ParseException
	{
		return getSignerDigest(signerIndex);
	}

	/** The claimed signing time of signer signerIndex. */
	Date getSigningTime(int signerIndex) throws ParseException;

	/** The signature value of signer signerIndex. */
	byte [] getSignatureBytes(int signerIndex) throws IOException, ParseException;

	/** The encoded signer information of signer signerIndex. */
	byte [] getSignerInfoBytes(int signerIndex) throws ParseException;

	String getSignerName(int signerIndex) throws ParseException;

	String getSignerSubject(int signerIndex) throws ParseException;

	String getSignerIssuer(int signerIndex) throws ParseException;

	String getSignerDescription(int signerIndex) throws ParseException;

	String getSignerKeyId(int signerIndex) throws ParseException;

	String [] getAttributeStrings(int signerIndex);

	X509Cert getCertificate(int signerIndex) throws ParseException;

	X509Cert [] getCertificates(int signerIndex) throws ParseException;

	boolean hasCertificates();

	void addCertificate(X509Cert certificate);

	void addSignerCertificate(AbstractCertificate certificate, int signerIndex) throws ParseException;

	/** The signed content (the encapsulated content of the first signer). */
	byte [] getContentBytes() throws IOException;

	byte [] getEncodedContent(int signerIndex) throws IOException;

	byte [] getTimestampBytes(int signerIndex) throws IOException;

	/** The encoded signature (container) of signer signerIndex. */
	byte [] getEncoded(int signerIndex) throws ParseException;

	boolean isTimestampPresent(int signerIndex);

	Date getTimestampTime(int signerIndex);

	/** Adds an OCSP response as validation data of signer signerIndex. */
	void addAttribute(OcspResponse response, int signerIndex) throws ParseException;

	/** Adds a CRL as validation data of signer signerIndex. */
	void addTimestamp(CrlResponse crl, int signerIndex);

	byte [] computeDigest(byte [] content, int signerIndex);

	byte [][] getContentHashes(int signerIndex);

	boolean validateAtsHashIndex(int signerIndex, int timeStampIndex) throws ParseException;

	byte [] computeSignature(int signatureOrdinal, byte [] digest, int signerIndex) throws ParseException;

	boolean hasAtsHash(int signerIndex);

	void setDefaultContentType() throws ParseException;

	/** Drops the parsed state; the source is unusable afterwards. */
	void reset();

	Integer getVersion();
}
