package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.cert.X509CertificateHolder;

/**
 * One signer of a CMS SignedData (RFC 5652, 5.3), with its signed and unsigned attributes.
 */
public class SignerInfo extends AsnObject {

	private final AsnObject signerId;
	private final Asn1AlgorithmIdentifier digestAlgorithm;
	private final Attributes signedAttributes;
	private final Asn1AlgorithmIdentifier signatureAlgorithm;
	private byte[] signature;
	private Attributes unsignedAttributes;
	private byte[] dataHash;
	private SignedData owner;

	/**
	 * @param version not stored: the encoding derives it from the signer identifier.
	 * @param signedAttributes the signed attributes, or null.
	 * @param unsignedAttributes the unsigned attributes, or null.
	 */
	public SignerInfo(int version, IssuerAndSerialNumber signerId, Asn1AlgorithmIdentifier digestAlgorithm, Attributes signedAttributes,
			Asn1AlgorithmIdentifier signatureAlgorithm, Asn1OctetString signature, Attributes unsignedAttributes) {
		this((AsnObject) signerId, digestAlgorithm, signedAttributes, signatureAlgorithm, unsignedAttributes);
		setSignature(signature);
	}

	private SignerInfo(AsnObject signerId, Asn1AlgorithmIdentifier digestAlgorithm, Attributes signedAttributes,
			Asn1AlgorithmIdentifier signatureAlgorithm, Attributes unsignedAttributes) {
		this.signerId = signerId;
		this.digestAlgorithm = digestAlgorithm;
		this.signedAttributes = signedAttributes;
		this.signatureAlgorithm = signatureAlgorithm;
		this.unsignedAttributes = unsignedAttributes;
	}

	/** Reads a SignerInfo. */
	static SignerInfo fromAsn1(org.bouncycastle.asn1.cms.SignerInfo si) {
		SignerIdentifier sid = si.getSID();
		AsnObject id = sid.isTagged() ? Asn1Decoder.fromAsn1(sid.toASN1Primitive())
				: new IssuerAndSerialNumber(new DistinguishedName(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(sid.getId()).getName()),
						org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(sid.getId()).getSerialNumber().getValue());
		SignerInfo result = new SignerInfo(id, Asn1AlgorithmIdentifier.fromAsn1(si.getDigestAlgorithm()),
				null == si.getAuthenticatedAttributes() ? null : Attributes.fromAsn1(si.getAuthenticatedAttributes()),
				Asn1AlgorithmIdentifier.fromAsn1(si.getDigestEncryptionAlgorithm()),
				null == si.getUnauthenticatedAttributes() ? null : Attributes.fromAsn1(si.getUnauthenticatedAttributes()));
		result.signature = si.getEncryptedDigest().getOctets();
		return result;
	}

	void setOwner(SignedData owner) {
		this.owner = owner;
	}

	/** Whether the signer identifier names the certificate. */
	public boolean isSignedBy(AbstractCertificate cert) {
		if (signerId instanceof IssuerAndSerialNumber) return ((IssuerAndSerialNumber) signerId).matches(cert);
		try {
			org.bouncycastle.asn1.x509.Extension ski = new X509CertificateHolder(cert.getEncoded())
					.getExtension(org.bouncycastle.asn1.x509.Extension.subjectKeyIdentifier);
			return null != ski && Arrays.equals(ASN1OctetString.getInstance(ski.getParsedValue()).getOctets(),
					ASN1OctetString.getInstance((ASN1TaggedObject) signerId.toAsn1(), false).getOctets());
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** The signer's certificate from the certificates of the signed data, or null. */
	public X509Cert getCertificate() {
		CertificateSet certs = null == owner ? null : owner.getCertificates();
		for (int i = 0; null != certs && i < certs.size(); i++)
			if (certs.get(i) instanceof X509Cert && isSignedBy(certs.get(i))) return (X509Cert) certs.get(i);
		return null;
	}

	public byte[] getSignatureValue() {
		return signature;
	}

	public byte[] getSignatureBytes() {
		return signature;
	}

	public void setSignature(Asn1OctetString signature) {
		this.signature = ASN1OctetString.getInstance(signature.toAsn1()).getOctets();
	}

	public Asn1AlgorithmIdentifier getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public Asn1AlgorithmIdentifier getDigestAlgorithmIdentifier() {
		return digestAlgorithm;
	}

	public HashAlgorithm getHashAlgorithm() throws ParseException {
		return digestAlgorithm.createHashAlgorithm();
	}

	public HashAlgorithm getDigestAlgorithm() throws ParseException {
		return getHashAlgorithm();
	}

	public Attributes getSignedAttributes() {
		return signedAttributes;
	}

	public Attributes getUnsignedAttributes() {
		return unsignedAttributes;
	}

	public void addUnsignedAttribute(Attribute attribute) {
		if (null == unsignedAttributes) unsignedAttributes = new Attributes();
		unsignedAttributes.add(attribute);
	}

	/** The hash of the signed bytes, as set when the signer was created. */
	public byte[] getDataHash() {
		return dataHash;
	}

	public void setDataHash(byte[] dataHash) {
		this.dataHash = dataHash;
	}

	private AsnObject signedValue(byte[] type) {
		Attribute a = null == signedAttributes ? null : signedAttributes.find(type);
		return null == a || a.getValues().size() == 0 ? null : a.getValues().get(0);
	}

	/** The message-digest signed attribute, or null. */
	public byte[] getMessageDigest() {
		AsnObject v = signedValue(OidRegistry.MESSAGE_DIGEST_ATTRIBUTE);
		return null == v ? null : ASN1OctetString.getInstance(v.toAsn1()).getOctets();
	}

	/** The signing-time signed attribute, or null. */
	public Date getSigningTime() {
		AsnObject v = signedValue(OidRegistry.SIGNING_TIME_ATTRIBUTE);
		return null == v ? null : Time.getInstance(v.toAsn1()).getDate();
	}

	/** The common name of the signer's certificate, or null without it. */
	public String getSignerName() {
		X509Cert cert = getCertificate();
		return null == cert ? null : cert.getSubject().getCommonName();
	}

	public String getSubject() {
		X509Cert cert = getCertificate();
		return null == cert ? null : cert.getSubject().getName();
	}

	public String getIssuer() {
		X509Cert cert = getCertificate();
		return null == cert ? null : cert.getIssuer().getName();
	}

	/** The serial number of the signer's certificate in hex, or null without it. */
	public String getKeyId() {
		X509Cert cert = getCertificate();
		BigInteger serial = null == cert ? null : cert.getSerialNumber();
		return null == serial ? null : serial.toString(16);
	}

	/** The signing-description signed attribute, or null. */
	public String getDescription() {
		AsnObject v = signedValue(OidRegistry.SIGNING_DESCRIPTION_ATTRIBUTE);
		return null == v ? null : ((ASN1String) v.toAsn1()).getString();
	}

	private List<Integer> unsignedIndexes(byte[] type) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; null != unsignedAttributes && i < unsignedAttributes.size(); i++)
			if (unsignedAttributes.get(i).getType().matches(type)) result.add(i);
		return result;
	}

	private TimestampToken[] tokens(byte[] type) {
		List<TimestampToken> result = new ArrayList<>();
		for (int i : unsignedIndexes(type)) {
			Asn1Sequence values = unsignedAttributes.get(i).getValues();
			for (int j = 0; j < values.size(); j++) {
				try {
					result.add(new TimestampToken(values.get(j).encode()));
				} catch (ParseException e) {
					Logger.logWarning("Skipping an invalid time-stamp token: " + e.getMessage());
				}
			}
		}
		return result.isEmpty() ? null : result.toArray(new TimestampToken[0]);
	}

	public boolean isTimestampPresent() {
		return !unsignedIndexes(OidRegistry.SIGNATURE_TIMESTAMP).isEmpty();
	}

	/** The time of the first signature time-stamp, or null. */
	public Date getTimestampTime() {
		TimestampToken[] tokens = tokens(OidRegistry.SIGNATURE_TIMESTAMP);
		return null == tokens ? null : tokens[0].getGenTime();
	}

	/** The signature time-stamp tokens, null without any. */
	public TimestampToken[] getSignerCerts() {
		return tokens(OidRegistry.SIGNATURE_TIMESTAMP);
	}

	/** The time-stamp tokens over the certificate and revocation references, null without any. */
	public TimestampToken[] getCertificateChain() {
		return tokens(OidRegistry.CERT_CRL_TIMESTAMP);
	}

	/** The archive time-stamps (v3), null without any. */
	public ArchiveTimeStamp[] getAttributeSet() {
		List<ArchiveTimeStamp> result = new ArrayList<>();
		for (int i : unsignedIndexes(OidRegistry.ARCHIVE_TIMESTAMP_V3)) {
			try {
				result.add(new ArchiveTimeStamp(new TimestampToken(unsignedAttributes.get(i).getValues().get(0).encode()), i));
			} catch (ParseException e) {
				Logger.logWarning("Skipping an invalid archive time-stamp: " + e.getMessage());
			}
		}
		return result.isEmpty() ? null : result.toArray(new ArchiveTimeStamp[0]);
	}

	/** The ATSHashIndexV3 of the archive time-stamp at the index, or null. */
	public AtsHashIndex getAtsHashIndex(int archiveTimeStampIndex) throws ParseException {
		ArchiveTimeStamp[] stamps = getAttributeSet();
		return null == stamps ? null : stamps[archiveTimeStampIndex].getToken().getAtsHashIndex();
	}

	/**
	 * The data an archive time-stamp v3 of this signer covers, without its hash index: the content
	 * type, the content hash and the fields of this signer other than its unsigned attributes.
	 */
	public byte[] computeSignature(int signatureOrdinal, OidRegistry contentType, byte[] contentDigest) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(contentType.encode());
		out.writeBytes(contentDigest);
		for (ASN1Encodable field : ASN1Sequence.getInstance(toAsn1())) {
			if (!(field instanceof ASN1TaggedObject && ((ASN1TaggedObject) field).getTagNo() == 1))
				out.writeBytes(new AsnValue(field).encode());
		}
		return out.toByteArray();
	}

	/** The data an archive time-stamp v3 covers, with its hash index. */
	public byte[] signAtsHashIndex(AtsHashIndex hashIndex, OidRegistry contentType, byte[] contentDigest) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(computeSignature(0, contentType, contentDigest));
		out.writeBytes(hashIndex.encode());
		return out.toByteArray();
	}

	/** A BouncyCastle value, for its DER encoding. */
	private static final class AsnValue extends AsnObject {
		private final ASN1Encodable value;

		AsnValue(ASN1Encodable value) {
			this.value = value;
		}

		@Override
		public ASN1Encodable toAsn1() {
			return value;
		}
	}

	@Override
	public ASN1Encodable toAsn1() {
		SignerIdentifier sid = signerId instanceof IssuerAndSerialNumber
				? new SignerIdentifier(org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(signerId.toAsn1()))
				: new SignerIdentifier(ASN1OctetString.getInstance((ASN1TaggedObject) signerId.toAsn1(), false));
		return new org.bouncycastle.asn1.cms.SignerInfo(sid, org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(digestAlgorithm.toAsn1()),
				null == signedAttributes ? null : ASN1Set.getInstance(signedAttributes.toAsn1()),
				org.bouncycastle.asn1.x509.AlgorithmIdentifier.getInstance(signatureAlgorithm.toAsn1()), new DEROctetString(signature),
				null == unsignedAttributes ? null : ASN1Set.getInstance(unsignedAttributes.toAsn1()));
	}
}
