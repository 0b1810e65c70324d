package welroren.secsignerext;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Builds a PKCS#10 certificate request for an RSA public key. The signature is made outside:
 * sign {@link #getDigest()} with the private key (PKCS#1 v1.5), give it to
 * {@link #setSignature(byte[])} and take the DER from {@link #build()}.
 */
public class CertificationRequestBuilder {

	private final DistinguishedName subject;

	private final HashAlgorithm hashAlgorithm;

	private final SubjectPublicKeyInfo publicKeyInfo;

	private final String challengePassword;

	private SubjectAltNames subjectAltNames;

	private byte[] signature;

	/**
	 * @param subject the subject of the requested certificate.
	 * @param hashAlgorithm the digest the request is signed with (RSA PKCS#1 v1.5).
	 * @param modulus the RSA modulus, big-endian (a leading sign byte is allowed).
	 * @param exponent the RSA public exponent, big-endian.
	 * @param challengePassword the PKCS#9 challenge password to put into the request, or null.
	 */
	public CertificationRequestBuilder(DistinguishedName subject, HashAlgorithm hashAlgorithm, byte[] modulus, byte[] exponent,
			String challengePassword) {
		this.subject = subject;
		this.hashAlgorithm = hashAlgorithm;
		this.challengePassword = challengePassword;
		try {
			this.publicKeyInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					new RSAPublicKey(new BigInteger(1, modulus), new BigInteger(1, exponent)));
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot encode the RSA public key: " + e.getMessage(), e);
		}
	}

	/** The subject alternative names requested as extension of the certificate. */
	public void setSubjectAltNames(SubjectAltNames subjectAltNames) {
		this.subjectAltNames = subjectAltNames;
	}

	private CertificationRequestInfo getRequestInfo() {
		final ASN1EncodableVector attributes = new ASN1EncodableVector();
		if (null != challengePassword)
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERSet(new DERPrintableString(challengePassword))));
		if (null != subjectAltNames) {
			final Extensions extensions = new Extensions(new Extension(Extension.subjectAlternativeName, false,
					encode(subjectAltNames.toGeneralNames())));
			attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new DERSet(extensions)));
		}
		return new CertificationRequestInfo(subject.toX500Name(), publicKeyInfo, new DERSet(attributes));
	}

	private AlgorithmIdentifier getSignatureAlgorithm() {
		return new DefaultSignatureAlgorithmIdentifierFinder().find(hashAlgorithm.getName().replace("-", "") + "WITHRSA");
	}

	/** The hash of the request info that the signature has to be made over. */
	public byte[] getDigest() {
		return DigestEncoder.encode(encode(getRequestInfo()), hashAlgorithm);
	}

	/** The RSA signature over {@link #getDigest()}, as long as the modulus. */
	public void setSignature(byte[] signature) {
		this.signature = signature.clone();
	}

	/** The DER of the signed request. */
	public byte[] build() throws CryptoException {
		if (null == signature)
			throw new CryptoException("The certificate request has not been signed yet.");
		return encode(new CertificationRequest(getRequestInfo(), getSignatureAlgorithm(), new DERBitString(signature)));
	}

	private static byte[] encode(org.bouncycastle.asn1.ASN1Object object) {
		try {
			return object.getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot encode " + object.getClass().getSimpleName() + ": " + e.getMessage(), e);
		}
	}
}
