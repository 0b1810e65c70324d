package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CertificateList;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.TBSCertList;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V2TBSCertListGenerator;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * A certificate revocation list (RFC 5280, 5.1): built from its fields and signed over its TBS
 * part, or read from its encoding and verified with the certificate of its issuer.
 */
public class CrlResponse {

	private final TBSCertList tbs;

	private byte[] signature;

	/**
	 * Starts an unsigned CRL revoking nothing (yet).
	 *
	 * @param signatureAlgorithm the algorithm the CRL is going to be signed with.
	 * @param issuer the issuer: the subject of the signing certificate's issuer or of the signing
	 *          certificate itself.
	 * @param crlNumber the number of the CRL (extension cRLNumber).
	 */
	public CrlResponse(SignatureAlgorithmId signatureAlgorithm, DistinguishedName issuer, Date thisUpdate, Date nextUpdate,
			BigInteger crlNumber) throws IOException {
		final V2TBSCertListGenerator generator = new V2TBSCertListGenerator();
		generator.setSignature(AlgorithmIdentifier.getInstance(signatureAlgorithm.toAsn1()));
		generator.setIssuer(issuer.toX500Name());
		generator.setThisUpdate(new Time(thisUpdate));
		generator.setNextUpdate(new Time(nextUpdate));
		final ExtensionsGenerator extensions = new ExtensionsGenerator();
		extensions.addExtension(Extension.cRLNumber, false, new CRLNumber(crlNumber));
		generator.setExtensions(extensions.generate());
		this.tbs = generator.generateTBSCertList();
	}

	/**
	 * Reads a signed CRL.
	 *
	 * @throws ParseException when the sequence is no CertificateList.
	 */
	public CrlResponse(Asn1Sequence certificateList) throws ParseException {
		try {
			final CertificateList list = CertificateList.getInstance(certificateList.toAsn1());
			this.tbs = list.getTBSCertList();
			this.signature = list.getSignature().getOctets();
		} catch (IllegalArgumentException | IllegalStateException e) {
			throw new ParseException("The data is no certificate revocation list: " + e.getMessage(), 0);
		}
	}

	/** The part the signature is made over: issuer and update times. */
	public CrlTbs getTbs() {
		return new CrlTbs(tbs);
	}

	/** The DER encoding of the part the signature is made over. */
	public byte[] getTbsBytes() throws IOException {
		return tbs.getEncoded(ASN1Encoding.DER);
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * The DER encoding of the signed CRL.
	 *
	 * @throws IOException when the CRL is not signed yet.
	 */
	public byte[] getEncoded() throws IOException {
		if (null == signature) {
			throw new IOException("The certificate revocation list " + this + " is not signed yet");
		}
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(tbs);
		v.add(tbs.getSignature());
		v.add(new DERBitString(signature));
		return new DERSequence(v).getEncoded(ASN1Encoding.DER);
	}

	/**
	 * Verifies the signature of the CRL with the public key of the issuer's certificate.
	 *
	 * @param issuerCert the certificate of the key the CRL is signed with.
	 * @param validationTime the time the CRL must be current at (between this and next update)
	 *          when checkCurrent is set; null for now.
	 * @param messages gets a message for each check that failed.
	 * @return whether the issuer names match, the signature is valid and, if asked, the CRL is
	 *         current.
	 */
	public boolean verify(X509Cert issuerCert, Date validationTime, boolean checkCurrent, List<String> messages) throws IOException {
		boolean valid = true;
		if (!issuerCert.getSubject().toX500Name().equals(tbs.getIssuer())) {
			messages.add("The issuer " + tbs.getIssuer() + " of the CRL is not the subject " + issuerCert.getSubject().asString()
					+ " of the certificate.");
			valid = false;
		}
		try {
			if (!new X509CRLHolder(getEncoded()).isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuerCert.getPublicKey()))) {
				messages.add("The signature of the CRL is not valid for the key of " + issuerCert.getSubject().asString() + ".");
				valid = false;
			}
		} catch (Exception e) {
			throw new IOException("Cannot verify the signature of the CRL: " + e.getMessage(), e);
		}
		if (checkCurrent) {
			final Date at = null == validationTime ? new Date() : validationTime;
			final Date next = null == tbs.getNextUpdate() ? null : tbs.getNextUpdate().getDate();
			if (at.before(tbs.getThisUpdate().getDate()) || (null != next && at.after(next))) {
				messages.add("The CRL is not current at " + at + ".");
				valid = false;
			}
		}
		return valid;
	}

	/** The number of the CRL, or null when it has none. */
	public BigInteger getCrlNumber() {
		final Extension number = null == tbs.getExtensions() ? null : tbs.getExtensions().getExtension(Extension.cRLNumber);
		return null == number ? null : CRLNumber.getInstance(number.getParsedValue()).getCRLNumber();
	}

	@Override
	public String toString() {
		return "CRL " + getCrlNumber() + " of " + tbs.getIssuer() + " (this update " + tbs.getThisUpdate().getDate()
				+ ", next update " + (null == tbs.getNextUpdate() ? "none" : tbs.getNextUpdate().getDate()) + ", "
				+ (null == tbs.getRevokedCertificates() ? 0 : tbs.getRevokedCertificates().length) + " revoked)";
	}
}
