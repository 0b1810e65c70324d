/*
 * Tests X509Cert on certificates issued by TestCerts: name parts of subject and issuer, serial,
 * DNS names, validity and encoding. It also covers CertFingerprint equality over the hash of the
 * encoding, DistinguishedName through Java serialization, PEM detection and parsing in
 * CertificateUtil, and CertificateUtil.populate filling a UserCertificate from its certificate
 * bytes.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.text.ParseException;
import java.util.List;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserCertificate;

class X509CertTest {

	@Test
	void parsesACertificateAndReadsItsNamesAndFingerprint() throws Exception {
		KeyPair ca = TestCerts.rsaKey();
		KeyPair user = TestCerts.rsaKey();
		// The serial 4711 and the two host names passed here are what getSerialNumber and
		// getDnsNames return below.
		byte[] der = TestCerts.issue("C=DE,O=Example GmbH,SURNAME=Doe,GIVENNAME=Jane,CN=Jane Doe", user.getPublic(),
				"C=DE,O=Example CA,CN=Example Root", ca.getPrivate(), false, 4711, 30, "sign.example.com", "www.example.com");

		X509Cert cert = new X509Cert(der);
		assertEquals("Jane Doe", cert.getSubject().getCommonName());
		assertEquals("Jane", cert.getSubject().getGivenName());
		assertEquals("Doe", cert.getSubject().getSurname());
		assertEquals("Example GmbH", cert.getSubject().getOrganization());
		assertEquals("DE", cert.getSubject().getCountry());
		assertEquals("Jane Doe", cert.getDisplayName());
		assertEquals("Example Root", cert.getIssuer().getCommonName());
		// getName lists the parts in reverse of the string passed to issue, with CN first.
		assertEquals("CN=Example Root,O=Example CA,C=DE", cert.getIssuer().getName());
		// The common name, followed by the organization in parentheses.
		assertEquals("Jane Doe (Example GmbH)", cert.getSubject().toDisplayString());
		assertEquals(BigInteger.valueOf(4711), cert.getSerialNumber());
		assertArrayEquals(new String[] { "sign.example.com", "www.example.com" }, cert.getDnsNames());
		// With DNS names present, these are the subject names; the PEM test shows the common name
		// is used when there are none.
		assertEquals(List.of("sign.example.com", "www.example.com"), cert.getSubjectNames());
		assertTrue(cert.getNotBefore().before(cert.getNotAfter()));
		assertArrayEquals(der, cert.getEncoded());

		// Fingerprints over the same encoding are equal and have equal hash codes; a certificate
		// with another subject and serial gives a different one.
		CertFingerprint fingerprint = new CertFingerprint(HashUtils.hash(cert.getEncoded()));
		assertEquals(new CertFingerprint(HashUtils.hash(der)), fingerprint);
		assertEquals(fingerprint.hashCode(), new CertFingerprint(HashUtils.hash(der)).hashCode());
		assertNotEquals(new CertFingerprint(HashUtils.hash(new X509Cert(TestCerts.issue("CN=Other", user.getPublic(),
				"CN=Example Root", ca.getPrivate(), false, 4712, 30)).getEncoded())), fingerprint);
	}

	@Test
	void aNameSurvivesSerialization() throws Exception {
		DistinguishedName name = new DistinguishedName();
		name.setCommonName("Jane Doe");
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
			out.writeObject(name);
		}
		try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
			// After the round trip, getName still renders the common name as CN=Jane Doe.
			assertEquals("CN=Jane Doe", ((DistinguishedName) in.readObject()).getName());
		}
	}

	@Test
	void readsPemAndRejectsGarbage() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		// Subject and issuer are both CN=Root, signed with the certificate's own key.
		byte[] der = TestCerts.issue("CN=Root", key.getPublic(), "CN=Root", key.getPrivate(), true, 1, 10);
		byte[] pem = CertificateUtil.toPem(der).getBytes(StandardCharsets.US_ASCII);

		assertTrue(CertificateUtil.isPemEncoded(pem));
		assertFalse(CertificateUtil.isPemEncoded(der));
		assertArrayEquals(der, CertificateUtil.parseCertificates(pem)[0].getEncoded());
		// With true the constructor accepts PEM; without it, PEM is refused with ParseException,
		// as the next line checks.
		assertArrayEquals(der, new X509Cert(pem, true).getEncoded());
		assertThrows(ParseException.class, () -> new X509Cert(pem));
		// A short array that is not a certificate also gives ParseException.
		assertThrows(ParseException.class, () -> new X509Cert(new byte[] { 48, 3, 1, 2, 3 }));
		// A self-signed certificate counts as issued by itself.
		assertTrue(new X509Cert(der).isIssuedBy(new X509Cert(der)));
		assertEquals(List.of("Root"), new X509Cert(der).getSubjectNames());
	}

	@Test
	void userCertificateIsFilledFromItsEncoding() throws Exception {
		KeyPair key = TestCerts.rsaKey();
		UserCertificate uc = new UserCertificate();
		uc.setCertificate(TestCerts.issue("CN=Jane Doe", key.getPublic(), "CN=Example Root", key.getPrivate(), false, 255, 10));
		uc.setCertificateTypeId(1L);
		CertificateUtil.populate(uc);
		// The serial is stored as lowercase hex: 255 gives ff.
		assertEquals("ff", uc.getSerialNumber());
		assertEquals("Jane Doe", uc.getSubjectCommonName());
		assertEquals("Example Root", uc.getIssuerCommonName());
		assertEquals(CertificateUtil.hashCertificate(uc), uc.getHashCertificate());
		// populate also uses the hash as the id, and here the hash is not negative.
		assertEquals(uc.getHashCertificate(), uc.getId());
		assertTrue(uc.getHashCertificate() >= 0);
		// The hash depends on the certificate type as well: with type 2, hashCertificate gives a
		// value other than the one stored for type 1.
		uc.setCertificateTypeId(2L);
		assertNotEquals(uc.getHashCertificate(), CertificateUtil.hashCertificate(uc));
	}
}
