package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * A signature of the desktop signer, made by {@link #sign()} with the key chosen in the
 * application: a CMS signer whose signed attributes are the content type, the message digest, the
 * signing time, the signing certificate (v2) and, where given, the signing description and the
 * signer's role. It goes into a new CMS signed data (enveloping the data or detached from it), is
 * added beside the signers of an existing one, or, cascaded, countersigns one of its signers (an
 * unsigned countersignature attribute over that signer's signature value). Afterwards
 * {@link #getSignature()} is the encoded CMS signed data and {@link #getResults()} holds its
 * {@link SignatureResult}. Made by {@link SignatureRequestFactory}.
 */
public class CmsSignatureRequest extends SignatureRequest {

	/** The countersignature attribute (RFC 5652, 11.4). */
	private static final OidRegistry COUNTER_SIGNATURE = new OidRegistry("1.2.840.113549.1.9.6");

	private final SecSignerApplication app;
	private final AtsSignedData source;
	private final HashAlgorithm hashAlgorithm;
	private final Date signingTime;
	private final String description;
	private final String role;
	private final boolean envelope;
	private final boolean cascaded;
	private final int counterSignedIndex;
	private final HashAlgorithm counterHashAlgorithm;
	private final boolean includeCert;
	private final X509Cert[] chainCerts;
	private final String acceptedIssuer;
	private final byte[][] acceptedSerials;
	private final boolean certStackUpdate;
	private final ExceptionHandler certStackLoader;
	private final boolean allowPseudonym;
	private final boolean allowEcc;
	private final boolean ecdsaAllowed;
	private final Date refDate;

	CmsSignatureRequest(SecSignerApplication app, byte[] data, AtsSignedData source, HashAlgorithm hashAlgorithm, Date signingTime,
			String description, String role, boolean envelope, boolean cascaded, int counterSignedIndex,
			HashAlgorithm counterHashAlgorithm, boolean includeCert, X509Cert[] chainCerts, String acceptedIssuer,
			byte[][] acceptedSerials, boolean certStackUpdate, ExceptionHandler certStackLoader, boolean allowPseudonym,
			boolean allowEcc, boolean ecdsaAllowed, Date refDate) {
		super(data, null);
		this.app = app;
		this.source = source;
		this.hashAlgorithm = hashAlgorithm;
		this.signingTime = signingTime;
		this.description = description;
		this.role = role;
		this.envelope = envelope;
		this.cascaded = cascaded;
		this.counterSignedIndex = counterSignedIndex;
		this.counterHashAlgorithm = counterHashAlgorithm;
		this.includeCert = includeCert;
		this.chainCerts = chainCerts;
		this.acceptedIssuer = acceptedIssuer;
		this.acceptedSerials = acceptedSerials;
		this.certStackUpdate = certStackUpdate;
		this.certStackLoader = certStackLoader;
		this.allowPseudonym = allowPseudonym;
		this.allowEcc = allowEcc;
		this.ecdsaAllowed = ecdsaAllowed;
		this.refDate = refDate;
	}

	/**
	 * Checks the certificate of the chosen key, makes the signature with it and keeps the CMS signed
	 * data as the request's signature.
	 */
	public void sign() throws ServiceException {
		final X509Cert cert;
		try {
			cert = app.getSignerCertificates()[0];
		} catch (CertificateException2 x) {
			throw new ServiceException(x.getMessage(), x);
		}
		check(cert);
		final Date time = null == signingTime ? new Date() : signingTime;
		try {
			final AtsSignedData container;
			if (cascaded) {
				container = source;
				final SignerInfo counterSigned = container.getSignerInfo(counterSignedIndex);
				// the countersigner is built apart, without content, and goes into the signer's unsigned attributes
				final SignerInfo counterSigner = signerInfo(new AtsSignedData(null, null), cert, counterHashAlgorithm,
						SignedData.computeHash(counterHashAlgorithm, counterSigned.getSignatureValue(), null), time);
				counterSigner.setSignature(new Asn1OctetString(AtsSignedData.convertEcdsaSignature(counterSigner,
						signHash(counterSigner, counterHashAlgorithm))));
				final Asn1Sequence values = new Asn1Sequence(false);
				values.add(counterSigner);
				counterSigned.addUnsignedAttribute(new Attribute(COUNTER_SIGNATURE, values));
				if (includeCert) {
					container.addCertificate(cert);
				}
			} else {
				container = null != source ? source : new AtsSignedData(envelope ? getDocument() : null, null);
				final byte[] digest = null == container.getContentBytes() ? SignedData.computeHash(hashAlgorithm, getDocument(), null) : null;
				final SignerInfo signer = signerInfo(container, cert, hashAlgorithm, digest, time);
				container.addSignature(signer, signHash(signer, hashAlgorithm));
			}
			for (int i = 0; null != chainCerts && i < chainCerts.length; i++) {
				if (!chainCerts[i].equals(cert) || !includeCert) {
					container.addCertificate(chainCerts[i]);
				}
			}
			setSignature(container.getEncodedSignedData());
			getResults().add(new SignatureResult(container));
		} catch (IOException | ParseException x) {
			throw new ServiceException("Cannot make the signature of " + (null == getDocumentName() ? "the data" : getDocumentName()) + ": "
					+ x.getMessage(), x);
		}
		Logger.info("Signed " + (null == getDocumentName() ? "the data" : getDocumentName()) + (cascaded ? " (countersignature)" : "")
				+ " with " + cert.getSubject().getName() + ".");
	}

	/** The signer with its signed attributes, ready to be signed. */
	private SignerInfo signerInfo(AtsSignedData container, X509Cert cert, HashAlgorithm alg, byte[] digest, Date time)
			throws IOException, ParseException {
		final SignerInfo signer = container.createSignerInfoFull(true, digest, alg, false, cert, includeCert, time, null, role, false,
				null, null, null);
		final Attributes attributes = signer.getSignedAttributes();
		if (cascaded) {
			// a countersignature has no content type (RFC 5652, 11.4)
			attributes.remove(attributes.find(OidRegistry.CONTENT_TYPE_ATTRIBUTE));
		}
		if (null != description) {
			final Asn1Sequence values = new Asn1Sequence(false);
			values.add(new Asn1Utf8String(description));
			attributes.add(new Attribute(OidRegistry.fromBytes(OidRegistry.SIGNING_DESCRIPTION_ATTRIBUTE), values));
		}
		signer.setDataHash(SignedData.computeHash(alg, attributes.encode(), null));
		return signer;
	}

	/** The application's key signs the hash of the signed attributes (PKCS#1 v1.5 over its DigestInfo). */
	private byte[] signHash(SignerInfo signer, HashAlgorithm alg) throws ServiceException {
		final byte[] hash = signer.getDataHash();
		return app.sign(hash, DigestEncoder.encodeDigestInfo(hash, alg), alg, false, false);
	}

	/**
	 * Whether the request accepts the certificate: its issuer and serial number where the request
	 * names them, no pseudonym or EC key unless allowed, and a chain up to the trusted certificates at
	 * the reference time, for which a newer certificate stack may be loaded first.
	 */
	private void check(X509Cert cert) throws ServiceException {
		if (null != acceptedIssuer) {
			boolean accepted = new X500Name(acceptedIssuer).equals(cert.getIssuer().toX500Name());
			boolean serialFound = null == acceptedSerials || 0 == acceptedSerials.length;
			for (int i = 0; accepted && null != acceptedSerials && i < acceptedSerials.length; i++) {
				serialFound |= new BigInteger(1, acceptedSerials[i]).equals(cert.getSerialNumber());
			}
			if (!accepted || !serialFound) {
				throw new ServiceException("The certificate " + cert.getSubject().getName() + " is not one the signature is requested with.");
			}
		}
		if (!allowPseudonym && 0 < X500Name.getInstance(cert.toX509Certificate().getSubjectX500Principal().getEncoded())
				.getRDNs(BCStyle.PSEUDONYM).length) {
			throw new ServiceException("Certificates with a pseudonym are not accepted: " + cert.getSubject().getName());
		}
		if ((!allowEcc || !ecdsaAllowed) && "EC".equals(cert.getPublicKey().getAlgorithm())) {
			throw new ServiceException("Signatures with EC keys are not accepted: " + cert.getSubject().getName());
		}
		final Date date = null == refDate ? new Date() : refDate;
		final List<String> errors = new ArrayList<>();
		boolean valid = ChainValidator.VALID == app.getProcessor(null, null).validate(cert, date, errors, new ArrayList<>(), true, true, false, false);
		if (!valid && certStackUpdate && null != certStackLoader && certStackLoader.isCertStackAvailable()
				&& certStackLoader.downloadCertStack()) {
			errors.clear();
			valid = ChainValidator.VALID == app.getProcessor(null, null).validate(cert, date, errors, new ArrayList<>(), true, true, false, false);
		}
		if (!valid) {
			throw new ServiceException("The certificate " + cert.getSubject().getName() + " is not valid at " + date + ": " + errors);
		}
	}
}
