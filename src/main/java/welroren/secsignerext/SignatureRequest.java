package welroren.secsignerext;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import welroren.pdf.PDFAnnotationDataItem;

/**
 * One document to be signed, by a sign unit, a remote provider or the PKI server: the data, the
 * hash a signature is made over (SHA-256 of the data), and the signature once made.
 */
public class SignatureRequest {

	private final byte[] document;

	private final HashAlgorithm hashAlgorithm = new HashUtils();

	private byte[] hash;

	private String documentName;

	private byte[] signature;

	private String filename;
	private Long orgId;
	private String reason;
	private String applicationVersion;
	private boolean smimeMode;
	private boolean pdfSignature;
	private PDFAnnotationDataItem[] annotations;
	private final List<Object> results = new ArrayList<>();

	/**
	 * @param document the data to be signed.
	 * @param connection the connection of the request that prepares the signature; the request
	 *          keeps no database state.
	 */
	public SignatureRequest(byte[] document, Connection connection) {
		this.document = document;
	}

	/** The data to be signed. */
	public byte[] getDocument() {
		return document;
	}

	/** The hash the signature is made over: the hash of the data with {@link #getHashAlgorithm()}. */
	public byte[] getHash() {
		if (null == hash) {
			hash = DigestEncoder.encode(document, hashAlgorithm);
		}
		return hash;
	}

	/** Sets the hash to sign when it is supplied instead of the data. */
	public void setHash(byte[] hash) {
		this.hash = hash;
	}

	public HashAlgorithm getHashAlgorithm() {
		return hashAlgorithm;
	}

	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}

	/** The signature over the hash, or null while it is not made yet. */
	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	/** Whether the signature is output as S/MIME (multipart/signed) rather than as a CMS file. */
	public boolean isSmimeMode() {
		return smimeMode;
	}

	public void setSmimeMode(boolean smimeMode) {
		this.smimeMode = smimeMode;
	}

	/** Whether the document is a PDF that gets an embedded PDF signature. */
	public boolean isPdfSignature() {
		return pdfSignature;
	}

	public void setPdfSignature(boolean pdfSignature) {
		this.pdfSignature = pdfSignature;
	}

	public PDFAnnotationDataItem[] getAnnotations() {
		return annotations;
	}

	public void setAnnotations(PDFAnnotationDataItem[] annotations) {
		this.annotations = annotations;
	}

	/** What signing produced for this request, e.g. a {@link SignatureResult}; filled by the signer. */
	public List<Object> getResults() {
		return results;
	}
}
