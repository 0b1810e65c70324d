package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.Time;

/**
 * Makes the signature requests of the desktop signer: what {@link CmsSignatureRequest#sign()} signs
 * with the key chosen in the application, in which CMS form, and which certificate it accepts.
 */
public final class SignatureRequestFactory {

	private SignatureRequestFactory() {
	}

	/**
	 * @param app the application whose chosen key signs and whose trusted certificates check it.
	 * @param toHash the data signed: the document, or the byte range of a prepared PDF signature.
	 * @param src the CMS signed data a cascaded signature countersigns, or that a new signer is added
	 *          to; null (or a container other than CMS) for a new CMS signed data.
	 * @param signText the signing description (a signed attribute), or null.
	 * @param sigDate the DER encoded signing time (UTCTime or GeneralizedTime), or null for the time
	 *          of signing.
	 * @param hashAl the digest of the signed data and the signed attributes.
	 * @param tsPolicy the policy of a signature time-stamp; not used: the desktop signer has no
	 *          time-stamp service.
	 * @param docName the UTF-8 name of the document, or null.
	 * @param issuerString the UTF-8 distinguished name of the issuer of the certificates the request
	 *          accepts, or null for any certificate.
	 * @param serials the serial numbers (unsigned, big-endian) of the certificates the request accepts.
	 * @param padding the signature padding: 0, PKCS#1 v1.5, which the application's keys sign with.
	 * @param sigFmt the signature type: a CMS envelope holds the data, the other CMS types (PAdES,
	 *          detached) leave it out; AUTO leaves out a PDF and envelopes other data except XML.
	 * @param signCascaded whether the signature countersigns signer chainPos of src.
	 * @param includeCert whether the signing certificate goes into the signed data.
	 * @param chainPos the signer of src a cascaded signature countersigns.
	 * @param chainHashAlg the name of the digest a cascaded signature hashes the countersigned
	 *          signature value with, or null for hashAl.
	 * @param chainCerts further certificates (the signer's chain) for the signed data, or null.
	 * @param certStackUpdate whether a newer certificate stack may be loaded when the certificate fails.
	 * @param certStackLoader loads the newer certificate stack, or null for none.
	 * @param allowPseudonym whether a certificate with a pseudonym is accepted.
	 * @param allowEcc whether a certificate of an EC key is accepted.
	 * @param ecdsaAllowed whether ECDSA signatures may be made.
	 * @param refDate the time the signing certificate must be valid at, or null for now.
	 * @param role the claimed role of the signer (a signed attribute), or null.
	 * @throws IllegalArgumentException for a signature type other than CMS or PDF, an unknown digest,
	 *           a padding other than PKCS#1 v1.5, a cascaded signature without a CMS container or an
	 *           unreadable signing time.
	 */
	public static CmsSignatureRequest create(SecSignerApplication app, byte[] toHash, SignatureSource src, String signText,
			byte[] sigDate, HashAlgorithm hashAl, String tsPolicy, byte[] docName, byte[] issuerString, byte[][] serials,
			int padding, SignatureType sigFmt, boolean signCascaded, boolean includeCert, int chainPos, String chainHashAlg,
			X509Cert[] chainCerts, boolean certStackUpdate, ExceptionHandler certStackLoader, boolean allowPseudonym,
			boolean allowEcc, boolean ecdsaAllowed, Date refDate, String role) {
		final SignatureType type = SignatureType.orAuto(sigFmt);
		final int formatCode = type.formatCodeFor(toHash);
		if (4 == formatCode || 5 == formatCode) {
			throw new IllegalArgumentException("The desktop signer makes CMS signatures, not " + type + " ones of format " + formatCode + ".");
		}
		if (0 != padding) {
			throw new IllegalArgumentException("The application's keys sign with PKCS#1 v1.5 padding only, not padding " + padding + ".");
		}
		if (signCascaded && !(src instanceof AtsSignedData)) {
			throw new IllegalArgumentException("A cascaded signature needs the CMS signed data it countersigns.");
		}
		final boolean envelope = 1 == formatCode;
		final HashAlgorithm counterHash;
		try {
			counterHash = null == chainHashAlg ? hashAl : HashAlgorithmRegistry.lookupHashAlgorithm(chainHashAlg);
		} catch (NoSuchAlgorithmException x) {
			throw new IllegalArgumentException(x.getMessage(), x);
		}
		Date signingTime = null;
		if (null != sigDate) {
			try {
				signingTime = Time.getInstance(ASN1Primitive.fromByteArray(sigDate)).getDate();
			} catch (IOException | RuntimeException x) {
				throw new IllegalArgumentException("The signing time is no DER encoded time: " + x.getMessage(), x);
			}
		}
		final CmsSignatureRequest request = new CmsSignatureRequest(app, toHash, src instanceof AtsSignedData ? (AtsSignedData) src : null,
				hashAl, signingTime, signText, role, envelope, signCascaded, chainPos, counterHash, includeCert, chainCerts,
				null == issuerString ? null : new String(issuerString, StandardCharsets.UTF_8), serials, certStackUpdate,
				certStackLoader, allowPseudonym, allowEcc, ecdsaAllowed, refDate);
		if (null != docName) {
			request.setDocumentName(new String(docName, StandardCharsets.UTF_8));
		}
		request.setReason(signText);
		request.setPdfSignature(3 == formatCode);
		return request;
	}
}
