package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * An X.509 certificate, parsed from its DER encoding (or PEM where allowed).
 */
public class X509Cert extends AbstractCertificate {

	private final X509Certificate cert;
	private final DistinguishedName subject;
	private final DistinguishedName issuer;
	private Date revocationDate;

	/** Parses the DER encoding of a certificate. */
	public X509Cert(byte[] der) throws ParseException {
		this(der, false);
	}

	/**
	 * Parses a certificate.
	 * @param allowPem whether PEM text is accepted besides DER.
	 */
	public X509Cert(byte[] encoded, boolean allowPem) throws ParseException {
		if (null == encoded) throw new ParseException("No certificate given", 0);
		if (!allowPem && CertificateUtil.isPemEncoded(encoded)) throw new ParseException("A DER encoded certificate is expected, not PEM", 0);
		try {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException | RuntimeException e) {
			ParseException pe = new ParseException("Cannot parse the X.509 certificate: " + e.getMessage(), 0);
			pe.initCause(e);
			throw pe;
		}
		subject = new DistinguishedName(cert.getSubjectX500Principal().getEncoded());
		issuer = new DistinguishedName(cert.getIssuerX500Principal().getEncoded());
	}

	/** The JDK form of this certificate. */
	public X509Certificate toX509Certificate() {
		return cert;
	}

	@Override
	public byte[] getEncoded() {
		try {
			return cert.getEncoded();
		} catch (CertificateException e) {
			throw new IllegalStateException("Cannot encode a parsed certificate", e);
		}
	}

	@Override
	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public DistinguishedName getSubject() {
		return subject;
	}

	@Override
	public DistinguishedName getIssuer() {
		return issuer;
	}

	/** The display name of the subject. */
	public String getDisplayName() {
		return subject.getDisplayName();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	@Override
	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	/** The date the certificate was found revoked, or null. */
	public Date getRevocationDate() {
		return revocationDate;
	}

	public void setRevocationDate(Date revocationDate) {
		this.revocationDate = revocationDate;
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	/**
	 * The QC statements extension (RFC 3739, OID 1.3.6.1.5.5.7.1.3) of a qualified certificate as an
	 * encoded octet string, or null when the certificate has none.
	 */
	public byte[] getQcStatements() {
		return cert.getExtensionValue("1.3.6.1.5.5.7.1.3");
	}

	/** The EC public point with its curve, or null for another key type. */
	public EcdhAgreement getKeyAgreement() throws ParseException {
		org.bouncycastle.asn1.x509.SubjectPublicKeyInfo info = org.bouncycastle.asn1.x509.SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
		if (!OidRegistry.fromBytes(OidRegistry.EC_PUBLIC_KEY).toAsn1().equals(info.getAlgorithm().getAlgorithm())) return null;
		EcCurveParams curve = EcCurveParams.fromAsn1(Asn1Decoder.fromAsn1(info.getAlgorithm().getParameters().toASN1Primitive()));
		return new EcdhAgreement(curve, info.getPublicKeyData().getOctets());
	}

	/** The RSA modulus, unsigned big-endian, or null for another key type. */
	public byte[] getModulusBytes() {
		return cert.getPublicKey() instanceof RSAPublicKey ? unsigned(((RSAPublicKey) cert.getPublicKey()).getModulus()) : null;
	}

	/** The RSA public exponent, unsigned big-endian, or null for another key type. */
	public byte[] getExponentBytes() {
		return cert.getPublicKey() instanceof RSAPublicKey ? unsigned(((RSAPublicKey) cert.getPublicKey()).getPublicExponent()) : null;
	}

	private static byte[] unsigned(BigInteger v) {
		byte[] b = v.toByteArray();
		return b.length > 1 && b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
	}

	/** All subject alternative names as text: DNS names, e-mail addresses, URIs, IP addresses. */
	public String[] getSubjectAltNames() {
		return altNames(-1).toArray(new String[0]);
	}

	/** The DNS names among the subject alternative names. */
	public String[] getDnsNames() {
		return altNames(2).toArray(new String[0]);
	}

	/** The names a server may be reached under: the DNS names, else the subject's common name. */
	public List<String> getSubjectNames() {
		List<String> names = altNames(2);
		if (names.isEmpty() && null != subject.getCommonName()) names.add(subject.getCommonName());
		return names;
	}

	private List<String> altNames(int type) {
		List<String> names = new ArrayList<>();
		try {
			Collection<List<?>> sans = cert.getSubjectAlternativeNames();
			if (null != sans) {
				for (List<?> san : sans) {
					if ((type < 0 || type == (Integer) san.get(0)) && san.get(1) instanceof String) names.add((String) san.get(1));
				}
			}
		} catch (CertificateParsingException e) {
			Logger.logWarning("Cannot read the subject alternative names of " + subject + ": " + e.getMessage());
		}
		return names;
	}

	/** Whether the given certificate issued this one: its subject is our issuer and its key verifies our signature. */
	public boolean isIssuedBy(X509Cert issuerCert) {
		if (!issuer.equals(issuerCert.getSubject())) return false;
		try {
			cert.verify(issuerCert.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}


	/** The fields of a certificate being built; null for a parsed certificate. */
	private X509CertDraft draft;

	/**
	 * Starts a new X.509 v3 certificate to fill with the setters, sign (RSA PKCS#1 v1.5 over
	 * {@link #getTbs()}) and {@link #encode()}. Until then only the builder methods may be used.
	 * @param signatureHash the digest of the certificate's signature, e.g. {@link HashUtils}.
	 */
	public X509Cert(HashAlgorithm signatureHash) {
		cert = null;
		subject = null;
		issuer = null;
		draft = new X509CertDraft(signatureHash);
	}

	public void setSubject(DistinguishedName subject) {
		draft.setSubject(subject);
	}

	public void setIssuer(DistinguishedName issuer) {
		draft.setIssuer(issuer);
	}

	public void setNotBefore(Date notBefore) {
		draft.setNotBefore(notBefore);
	}

	public void setNotAfter(Date notAfter) {
		draft.setNotAfter(notAfter);
	}

	public void setSerialNumber(BigInteger serialNumber) {
		draft.setSerialNumber(serialNumber);
	}

	/** Sets the RSA public key: modulus and public exponent, big-endian. */
	public void setPublicKey(byte[] modulus, byte[] exponent) {
		draft.setPublicKey(modulus, exponent);
	}

	public void addSubjectAltNames(SubjectAltNames subjectAltNames) {
		try {
			draft.addExtension(new org.bouncycastle.asn1.x509.Extension(org.bouncycastle.asn1.x509.Extension.subjectAlternativeName, false,
					subjectAltNames.toGeneralNames().getEncoded("DER")));
		} catch (java.io.IOException e) {
			throw new IllegalStateException("Cannot encode the subject alternative names: " + e.getMessage(), e);
		}
	}

	public void addSubjectKeyIdentifier(SubjectKeyIdentifier identifier) {
		draft.addExtension(new org.bouncycastle.asn1.x509.Extension(identifier.getOid(), identifier.isCritical(), identifier.getValue()));
	}

	/** The hash of the to-be-signed part of the certificate being built, to make its signature over. */
	public byte[] getTbs() {
		return draft.getTbsDigest();
	}

	/** Sets the RSA signature over {@link #getTbs()} of the certificate being built. */
	public void setSignature(byte[] signature) {
		draft.setSignature(signature);
	}

	/** The DER encoding; of a certificate being built once it is signed. */
	@Override
	public byte[] encode() {
		return null != draft ? draft.encode() : getEncoded();
	}

	@Override
	public String toString() {
		return "X509Cert[subject=" + subject + ", issuer=" + issuer + ", SN=" + getSerialNumber().toString(16) + "]";
	}
}
