/*
 * Builds test key material with the JDK and Bouncy Castle: fresh RSA key pairs, X.509 certificates
 * issued by any key for any subject, and a PKCS#12 file holding one key under several aliases.
 * keyStore calls issue with the key as both subject and issuer to get a self-signed certificate,
 * and verifiesAsPss checks signatures made with such keys.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Makes keys and certificates for the tests. */
final class TestCerts {

	/**
	 * 86,400,000 milliseconds.
	 */
	static final long DAY = 24L * 3600 * 1000;

	private TestCerts() {
	}

	static KeyPair rsaKey() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/** Writes a PKCS#12 key store holding the key under each alias, with a self-signed certificate. */
	static java.io.File keyStore(java.nio.file.Path dir, KeyPair key, String password, String... aliases) throws Exception {
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		// Loading with null creates an empty key store that can then be filled.
		ks.load(null, null);
		// Subject and issuer use the same name and key, so the certificate is self-signed: serial
		// 1, not a CA, valid for 10 days.
		java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(
				new java.io.ByteArrayInputStream(issue("CN=HSM key", key.getPublic(), "CN=HSM key", key.getPrivate(), false, 1, 10)));
		// Each alias gets the same private key and certificate, protected with the store's
		// password.
		for (String alias : aliases) ks.setKeyEntry(alias, key.getPrivate(), password.toCharArray(), new java.security.cert.Certificate[] { cert });
		// The file name is fixed, so a second call with the same directory overwrites the first
		// store.
		java.io.File file = dir.resolve("hsm.p12").toFile();
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
			ks.store(out, password.toCharArray());
		}
		return file;
	}

	/** Whether the signature is RSA-PSS (SHA-256, MGF1 with SHA-256, 32 bytes of salt) over the document. */
	static boolean verifiesAsPss(byte[] signature, byte[] document, PublicKey key) throws Exception {
		java.security.Signature v = java.security.Signature.getInstance("RSASSA-PSS");
		// The final 1 is the standard PSS trailer field; salt length and both hashes must match
		// the signer's or verify returns false.
		v.setParameter(new java.security.spec.PSSParameterSpec("SHA-256", "MGF1", java.security.spec.MGF1ParameterSpec.SHA256, 32, 1));
		v.initVerify(key);
		v.update(document);
		return v.verify(signature);
	}

	/** Issues a certificate for the subject key, valid from yesterday for the given days. */
	static byte[] issue(String subject, PublicKey subjectKey, String issuer, PrivateKey issuerKey, boolean ca, long serial,
			int days, String... dnsNames) throws Exception {
		// Backdating by one day makes the certificate valid at once; with days = 10 it runs from
		// now − 1 day to now + 9 days.
		Date from = new Date(System.currentTimeMillis() - DAY);
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial), from,
				new Date(from.getTime() + days * DAY), new X500Name(subject), subjectKey);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		// Only CA certificates get the critical key usage for signing certificates and CRLs.
		if (ca) b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		if (dnsNames.length > 0) {
			GeneralName[] names = new GeneralName[dnsNames.length];
			for (int i = 0; i < names.length; i++) names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
			// DNS names go into a non-critical subject alternative name extension, which is left
			// out when none are given.
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
		}
		// Signs with the issuer's key using SHA256withRSA and returns the DER encoding.
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)).getEncoded();
	}
}
