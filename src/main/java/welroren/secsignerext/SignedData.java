package welroren.secsignerext;

import java.io.IOException;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.OtherRevocationInfoFormat;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * A CMS SignedData (RFC 5652): digest algorithms, the encapsulated content, certificates,
 * revocation data (CRLs, and OCSP responses as other revocation info) and the signers.
 */
public class SignedData extends AsnObject {

	private static final ASN1ObjectIdentifier OCSP_RESPONSE_FORMAT = new ASN1ObjectIdentifier("1.3.6.1.5.5.7.16.2");

	private final AlgorithmIdentifierSet digestAlgorithms;
	private final ContentInfo encapsulatedContentInfo;
	private final CertificateSet certificates = new CertificateSet();
	private final List<AsnObject> revocationInfos = new ArrayList<>();
	private final List<SignerInfo> signerInfos = new ArrayList<>();

	public SignedData(AlgorithmIdentifierSet digestAlgorithms, ContentInfo encapsulatedContentInfo) {
		this.digestAlgorithms = digestAlgorithms;
		this.encapsulatedContentInfo = encapsulatedContentInfo;
	}

	/** Reads a SignedData. */
	static SignedData fromAsn1(ASN1Encodable encoded) throws ParseException {
		try {
			org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(encoded);
			AlgorithmIdentifierSet algs = new AlgorithmIdentifierSet();
			for (ASN1Encodable a : sd.getDigestAlgorithms()) algs.add(Asn1AlgorithmIdentifier.fromAsn1(a));
			org.bouncycastle.asn1.cms.ContentInfo eci = sd.getEncapContentInfo();
			ASN1Encodable eContent = eci.getContent();
			SignedData result = new SignedData(algs, new ContentInfo(new OidRegistry(eci.getContentType().getId()),
					null == eContent ? null : Asn1Decoder.fromAsn1(eContent.toASN1Primitive())));
			if (null != sd.getCertificates()) {
				for (ASN1Encodable c : sd.getCertificates()) {
					if (c instanceof ASN1TaggedObject) {
						if (((ASN1TaggedObject) c).getTagNo() == 2)
							result.add(new AttributeCertificate(ASN1Sequence.getInstance((ASN1TaggedObject) c, false).getEncoded()));
					} else
						result.add(new X509Cert(c.toASN1Primitive().getEncoded()));
				}
			}
			if (null != sd.getCRLs()) {
				for (ASN1Encodable c : sd.getCRLs()) result.revocationInfos.add(Asn1Decoder.fromAsn1(c.toASN1Primitive()));
			}
			for (ASN1Encodable s : sd.getSignerInfos())
				result.add(SignerInfo.fromAsn1(org.bouncycastle.asn1.cms.SignerInfo.getInstance(s)));
			return result;
		} catch (IOException | RuntimeException e) {
			throw new ParseException("Invalid CMS signed data: " + e.getMessage(), 0);
		}
	}

	public void add(AbstractCertificate certificate) {
		certificates.add(certificate);
	}

	/** Adds an OCSP response as other revocation info. */
	public void add(OcspResponse response) {
		OtherRevocationInfoFormat info = new OtherRevocationInfoFormat(OCSP_RESPONSE_FORMAT, parse(response.getEncoded()));
		revocationInfos.add(Asn1Decoder.fromAsn1(new DERTaggedObject(false, 1, info)));
	}

	public void add(CrlResponse crl) {
		try {
			revocationInfos.add(Asn1Decoder.fromAsn1(parse(crl.getEncoded())));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode the CRL: " + e.getMessage(), e);
		}
	}

	/** Removes the revocation data with that encoding. */
	public void remove(byte[] encoded) {
		revocationInfos.removeIf(r -> Arrays.equals(r.encode(), encoded));
	}

	private static ASN1Primitive parse(byte[] encoded) {
		try {
			return ASN1Primitive.fromByteArray(encoded);
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid encoding: " + e.getMessage(), e);
		}
	}

	private static byte[] encoded(ASN1Encodable value) {
		try {
			return value.toASN1Primitive().getEncoded();
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode: " + e.getMessage(), e);
		}
	}

	public void add(SignerInfo signerInfo) {
		signerInfo.setOwner(this);
		signerInfos.add(signerInfo);
	}

	/** The hash of the content with the first digest algorithm, SHA-256 without any. */
	public byte[] digestContent(byte[] content) {
		try {
			return computeHash(digestAlgorithms.size() == 0 ? new HashUtils() : digestAlgorithms.get(0).createHashAlgorithm(), content, null);
		} catch (ParseException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/** The hash of the data, followed by the suffix if given. */
	public static byte[] computeHash(HashAlgorithm alg, byte[] data, byte[] suffix) {
		alg.reset();
		alg.update(data);
		if (null != suffix) alg.update(suffix);
		return alg.digest();
	}

	/** The encoded OCSP responses among the revocation data. */
	public byte[][] getContentHashes() {
		List<byte[]> result = new ArrayList<>();
		for (AsnObject r : revocationInfos) {
			if (r instanceof Asn1Element) {
				OtherRevocationInfoFormat info = OtherRevocationInfoFormat.getInstance((ASN1TaggedObject) r.toAsn1(), false);
				if (OCSP_RESPONSE_FORMAT.equals(info.getInfoFormat())) result.add(encoded(info.getInfo()));
			}
		}
		return result.toArray(new byte[0][]);
	}

	/** The CRLs among the revocation data. */
	public CrlResponse[] getCrlResponses() {
		List<CrlResponse> result = new ArrayList<>();
		for (AsnObject r : revocationInfos) {
			if (r instanceof Asn1Sequence) {
				try {
					result.add(new CrlResponse((Asn1Sequence) r));
				} catch (ParseException e) {
					Logger.logWarning("Skipping revocation data that is no CRL: " + e.getMessage());
				}
			}
		}
		return result.toArray(new CrlResponse[0]);
	}

	/** The revocation data, null when there is none. */
	public AsnObject[] getRevocationInfos() {
		return revocationInfos.isEmpty() ? null : revocationInfos.toArray(new AsnObject[0]);
	}

	/** Adds a signature time-stamp token to the unsigned attributes of a signer. */
	public void addTimeStamp(TimestampToken token, int signerIndex) throws ParseException {
		Asn1Sequence values = new Asn1Sequence(false);
		values.add(Asn1Decoder.decode(token.getSignatureBytes()));
		getSignerInfo(signerIndex).addUnsignedAttribute(new Attribute(OidRegistry.fromBytes(OidRegistry.SIGNATURE_TIMESTAMP), values));
	}

	/** Removes the signature time-stamp attributes holding the token from a signer. */
	public void removeTimeStamp(TimestampToken token, int signerIndex) throws ParseException {
		Attributes attrs = getSignerInfo(signerIndex).getUnsignedAttributes();
		if (null == attrs) return;
		for (int i = attrs.size() - 1; i >= 0; i--) {
			Attribute a = attrs.get(i);
			if (a.getType().matches(OidRegistry.SIGNATURE_TIMESTAMP)
					&& Arrays.equals(a.getValues().get(0).encode(), Asn1Decoder.decode(token.getSignatureBytes()).encode()))
				attrs.remove(a);
		}
	}

	/** The certificate at the index among the X.509 certificates, null beyond them. */
	public X509Cert getCertificate(int index) {
		int n = 0;
		for (int i = 0; i < certificates.size(); i++) {
			if (certificates.get(i) instanceof X509Cert && n++ == index) return (X509Cert) certificates.get(i);
		}
		return null;
	}

	/** The certificate of a signer, null when the set does not hold it. */
	public X509Cert getSignerCertificate(int signerIndex) {
		return getSignerInfo(signerIndex).getCertificate();
	}

	/** The attribute certificates a signer put into its signer attributes, null without any. */
	public AttributeCertificate[] getAttributeCertificates(int signerIndex) {
		Attributes signed = getSignerInfo(signerIndex).getSignedAttributes();
		Attribute a = null == signed ? null : signed.find(OidRegistry.SIGNER_ATTRIBUTES);
		if (null == a) return null;
		List<AttributeCertificate> result = new ArrayList<>();
		for (ASN1Encodable choice : ASN1Sequence.getInstance(a.getValues().get(0).toAsn1())) {
			ASN1TaggedObject t = (ASN1TaggedObject) choice;
			if (t.getTagNo() == 1) {
				try {
					result.add(new AttributeCertificate(encoded(t.getExplicitBaseObject())));
				} catch (ParseException e) {
					Logger.logWarning("Skipping an invalid certified attribute: " + e.getMessage());
				}
			}
		}
		return result.toArray(new AttributeCertificate[0]);
	}

	public SignerInfo getSignerInfo(int index) {
		return signerInfos.get(index);
	}

	public int getSignerInfoCount() {
		return signerInfos.size();
	}

	public ContentInfo getEncapsulatedContentInfo() {
		return encapsulatedContentInfo;
	}

	public CertificateSet getCertificates() {
		return certificates;
	}

	public AlgorithmIdentifierSet getDigestAlgorithms() {
		return digestAlgorithms;
	}

	/** Verifies the signer at the index against its encapsulated content. */
	public boolean verify(int signerIndex, ChainValidator validator, Date date, boolean isCompliant, boolean hashCheckOnly,
			List<ValidationMessage> messages) throws IOException, ParseException {
		return verify(signerIndex, null, validator, date, isCompliant, hashCheckOnly, messages);
	}

	/**
	 * Verifies the signer at the index: its message digest and its signature, then the chain of its
	 * certificate if a validator is given.
	 * @param digest the hash of the (detached) content, null to hash the encapsulated content.
	 * @param date the time the chain must be valid at, null for now.
	 * @param hashCheckOnly whether only the message digest is checked.
	 */
	public boolean verify(int signerIndex, byte[] digest, ChainValidator validator, Date date, boolean isCompliant,
			boolean hashCheckOnly, List<ValidationMessage> messages) throws IOException, ParseException {
		if (!verify(signerIndex, null, null, digest, null, null, isCompliant, messages, hashCheckOnly)) return false;
		if (null == validator) return true;
		X509Cert cert = getSignerCertificate(signerIndex);
		List<String> errors = new ArrayList<>();
		if (null != cert && ChainValidator.VALID == validator.validate(cert, null == date ? new Date() : date, errors,
				new ArrayList<>(), false, true, false, false))
			return true;
		report(messages, null == cert ? "The certificate of signer " + signerIndex + " is missing." : String.join(" ", errors));
		return false;
	}

	/**
	 * Verifies the signer at the index.
	 * @param signature the signature value, null for the signer's.
	 * @param key the key, null for that of the signer's certificate.
	 * @param digest the hash of the (detached) content, null to hash the encapsulated content.
	 * @param earliest the earliest accepted signing time, or null.
	 * @param latest the latest accepted signing time, or null.
	 * @param isCompliant whether signed attributes are required.
	 */
	public boolean verify(int signerIndex, byte[] signature, VerificationKey key, byte[] digest, Date earliest, Date latest,
			boolean isCompliant, List<ValidationMessage> messages) throws IOException, ParseException {
		return verify(signerIndex, signature, key, digest, earliest, latest, isCompliant, messages, false);
	}

	private boolean verify(int signerIndex, byte[] signature, VerificationKey key, byte[] digest, Date earliest, Date latest,
			boolean isCompliant, List<ValidationMessage> messages, boolean hashCheckOnly) throws IOException, ParseException {
		SignerInfo signer = getSignerInfo(signerIndex);
		byte[] content = encapsulatedContentInfo.getContentOctets();
		if (null == digest && null != content) digest = computeHash(signer.getHashAlgorithm(), content, null);
		byte[] signedBytes;
		if (null != signer.getSignedAttributes()) {
			if (null == digest || !Arrays.equals(digest, signer.getMessageDigest()))
				return report(messages, "The message digest of signer " + signerIndex + " does not match the content.");
			Date signingTime = signer.getSigningTime();
			if (null != signingTime && ((null != earliest && signingTime.before(earliest)) || (null != latest && signingTime.after(latest))))
				return report(messages, "The signing time " + signingTime + " of signer " + signerIndex + " is out of the accepted range.");
			signedBytes = signer.getSignedAttributes().encode();
		} else if (isCompliant || null == content) {
			return report(messages, "Signer " + signerIndex + " has no signed attributes.");
		} else
			signedBytes = content;
		if (hashCheckOnly) return true;
		PublicKey publicKey = null != key ? key.getPublicKey() : null;
		if (null == publicKey) {
			X509Cert cert = getSignerCertificate(signerIndex);
			if (null == cert) return report(messages, "The certificate of signer " + signerIndex + " is missing.");
			publicKey = cert.getPublicKey();
		}
		try {
			String name = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
					AlgorithmIdentifier.getInstance(signer.getDigestAlgorithmIdentifier().toAsn1()),
					AlgorithmIdentifier.getInstance(signer.getSignatureAlgorithm().toAsn1()));
			Signature verifier = Signature.getInstance(name, new BouncyCastleProvider());
			verifier.initVerify(publicKey);
			verifier.update(signedBytes);
			if (verifier.verify(null == signature ? signer.getSignatureValue() : signature)) return true;
		} catch (Exception e) {
			return report(messages, "Cannot verify the signature of signer " + signerIndex + ": " + e.getMessage());
		}
		return report(messages, "The signature of signer " + signerIndex + " is invalid.");
	}

	private static boolean report(List<ValidationMessage> messages, String message) {
		Logger.logWarning(message);
		if (null != messages) messages.add(new ValidationMessage(message));
		return false;
	}

	@Override
	public ASN1Encodable toAsn1() {
		ASN1EncodableVector signers = new ASN1EncodableVector();
		for (SignerInfo s : signerInfos) signers.add(s.toAsn1());
		ASN1EncodableVector crls = new ASN1EncodableVector();
		for (AsnObject r : revocationInfos) crls.add(r.toAsn1());
		return new org.bouncycastle.asn1.cms.SignedData(ASN1Set.getInstance(digestAlgorithms.toAsn1()),
				org.bouncycastle.asn1.cms.ContentInfo.getInstance(encapsulatedContentInfo.toAsn1()),
				certificates.size() == 0 ? null : ASN1Set.getInstance(certificates.toAsn1()), crls.size() == 0 ? null : new DERSet(crls),
				new DERSet(signers));
	}
}
