/*
 * Collects the fields of an X.509 v3 certificate, builds its to-be-signed (TBS) structure, hashes
 * that for an RSA signature made elsewhere, and then wraps TBS, signature algorithm and signature
 * into the DER certificate. Subject, issuer, both dates, serial number and public key must be set
 * before getTbsDigest or encode, since getTbs reads each of them. Both getTbsDigest and encode
 * rebuild the TBS from the current fields, so the fields must stay unchanged between hashing and
 * encoding for the signature to match.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * The fields of an X.509 v3 certificate being built by the setters of {@link X509Cert}, signed
 * with RSA PKCS#1 v1.5 outside: the signature is made over {@link #getTbsDigest()}.
 */
final class X509CertDraft {

	private final HashAlgorithm hashAlgorithm;

	private DistinguishedName subject;

	private DistinguishedName issuer;

	private Date notBefore;

	private Date notAfter;

	private BigInteger serialNumber;

	private SubjectPublicKeyInfo publicKeyInfo;

	private final List<Extension> extensions = new ArrayList<>();

	private byte[] signature;

	X509CertDraft(HashAlgorithm hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	void setSubject(DistinguishedName subject) {
		this.subject = subject;
	}

	void setIssuer(DistinguishedName issuer) {
		this.issuer = issuer;
	}

	void setNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	void setNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	void setPublicKey(byte[] modulus, byte[] exponent) {
		try {
			// Both byte arrays are read as positive numbers (signum 1), so a leading byte of 0x80
			// or more is not taken as a sign; rsaEncryption carries an explicit NULL as its
			// parameters.
			this.publicKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, exponent)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode the RSA public key: " + e.getMessage(), e);
		}
	}

	void addExtension(Extension extension) {
		extensions.add(extension);
	}

	void setSignature(byte[] signature) {
		// The copy means later changes to the caller's array do not alter the encoded certificate.
		this.signature = signature.clone();
	}

	private AlgorithmIdentifier getSignatureAlgorithm() {
		// The JCA name is built by dropping hyphens from the hash name, e.g. "SHA-256" gives
		// "SHA256WITHRSA"; the same identifier goes into the TBS and into the outer certificate.
		return new DefaultSignatureAlgorithmIdentifierFinder().find(hashAlgorithm.getName().replace("-", "") + "WITHRSA");
	}

	private TBSCertificate getTbs() {
		final V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
		generator.setSerialNumber(new ASN1Integer(serialNumber));
		generator.setSignature(getSignatureAlgorithm());
		generator.setIssuer(issuer.toX500Name());
		generator.setStartDate(new Time(notBefore));
		generator.setEndDate(new Time(notAfter));
		generator.setSubject(subject.toX500Name());
		generator.setSubjectPublicKeyInfo(publicKeyInfo);
		// The extensions field is set only when at least one extension was added, and they keep
		// the order in which they were added.
		if (!extensions.isEmpty())
			generator.setExtensions(new Extensions(extensions.toArray(new Extension[0])));
		return generator.generateTBSCertificate();
	}

	/** The hash of the DER of the to-be-signed certificate. */
	byte[] getTbsDigest() {
		try {
			return DigestEncoder.encode(getTbs().getEncoded("DER"), hashAlgorithm);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode the certificate to sign: " + e.getMessage(), e);
		}
	}

	/** The DER of the signed certificate. */
	byte[] encode() {
		// Encoding before setSignature is an error rather than producing an unsigned structure.
		if (null == signature)
			throw new IllegalStateException("The certificate has not been signed yet.");
		final ASN1EncodableVector certificate = new ASN1EncodableVector();
		// The TBS is rebuilt here, not cached, so it equals the hashed one only if no setter ran
		// after getTbsDigest.
		certificate.add(getTbs());
		certificate.add(getSignatureAlgorithm());
		certificate.add(new DERBitString(signature));
		try {
			return new DERSequence(certificate).getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode the certificate: " + e.getMessage(), e);
		}
	}
}
