/*
 * Tests the soft-key login path end to end against a schema of its own. It stores a self-signed
 * root key as the org's active soft sign unit and a default certificate profile. It then looks the
 * profile up by org and e-mail, has AuthService issue and store a certificate, and reads the unit
 * back through SoftSignUnitService. The ServiceLocator is reset and given the test's connection
 * first, so services fetched from it work inside the same transaction. That transaction is rolled
 * back at the end, and the locator is reset again in teardown.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.secpki.bo.ActiveSoftSign;
import welroren.secpki.bo.SoftSignUnit;

/**
 * A user certificate generated at login with a soft key: the org's default certificate profile is
 * found, a key is generated and certified by the org's root sign unit, and the key is stored as the
 * user's soft sign unit, which opens with the key password.
 */
class UserSoftKeyCertificateTest {

    /**
     * Fixed org and user IDs; ORG + 1 is used later as an org that has no profile.
     */
    private static final long ORG = 5L;
    private static final long USER = 42L;

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // Created once for the whole class and dropped in dropSchema after all tests.
        database = TestDatabase.create("t_usersoftkey_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Clears what the test registered, including its connection, before the schema is dropped.
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    /**
     * Returns PKCS#12 bytes holding a fresh 2048-bit RSA key and a certificate whose issuer and
     * subject are the same name. The certificate is valid from 60,000 ms ago to 86,400,000 ms (one
     * day) ahead. These bytes become the org's root soft key.
     */
    private static byte[] rootSoftKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair root = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test Root CA,O=Example");
        // The start is set one minute back, so a small clock difference cannot make the
        // certificate not yet valid.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(System.currentTimeMillis() - 60_000L), new Date(System.currentTimeMillis() + 86_400_000L),
                name, root.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(root.getPrivate())));
        // The root sign unit is opened without a password: its certificates are kept unencrypted.
        System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
        try {
            // Wraps the single certificate and the RSA private key and serialises them with the
            // system property above in effect.
            return new Pkcs12Reader(new X509Cert[] { new X509Cert(cert.getEncoded()) }, null, null,
                    new PrivateKeyHolder((java.security.interfaces.RSAPrivateKey) root.getPrivate()), null, null).toPkcs12(null);
        } finally {
            // Cleared in finally, so the property does not stay set for later PKCS#12 work in the
            // same JVM, even when building fails.
            System.clearProperty("keystore.pkcs12.certProtectionAlgorithm");
        }
    }

    @Test
    void generatesAndStoresTheUsersSoftKey() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator.getInstance().reset();
            // Services fetched from the locator, such as SoftSignUnitService below, then use this
            // connection and see the rows this test has not committed.
            ServiceLocator.getInstance().register(Connection.class, conn);
            ActiveSoftSign active = new ActiveSoftSign();
            active.setOrgId(ORG);
            active.setSoftKey(rootSoftKey());
            new ActiveSoftSignDao(context, null).insert(active, conn);
            CertProfile profile = new CertProfile();
            profile.setOrgId(ORG);
            profile.setProfileName("user certificates");
            profile.setCertType(3);
            profile.setRsaKeyLength(2048L);
            profile.setActive(Boolean.TRUE);
            // Active and marked as the default, so the profile lookup below finds this profile for
            // the org.
            profile.setDefaultProfile(Boolean.TRUE);
            new CertProfileDao(context, null).insert(profile, conn);

            UserCertProfileDao profiles = new UserCertProfileDao(context, null);
            Long profileId = profiles.getUserCertProfileId(ORG, "jane@example.test", conn);
            assertEquals(profile.getId(), profileId);
            // An org without a default profile yields null rather than an exception.
            assertEquals(null, profiles.getUserCertProfileId(ORG + 1, "jane@example.test", conn));

            AuthService auth = new AuthService(context);
            // Most arguments are null. "key-pw-1" is the key password that later opens the stored
            // unit, and "Jane Doe" becomes the subject's common name.
            CertificateIssueResult result = auth.createSoftKeyCertificate(profileId.longValue(), null, null, false, "Jane Doe",
                    "Jane", "Doe", null, "Example", null, "jane@example.test", "DE", null, "Berlin", null, null, null, null,
                    (byte[][]) null, null, null, null, null, "key-pw-1", null, null, false, ORG, conn);
            // Stores the issued key and certificate as the user's soft sign unit, with the e-mail
            // as holder name.
            SoftSignUnit unit = auth.addSoftSignUnit(profileId, result, ORG, USER, false, null, null, null, null,
                    "jane@example.test", null, conn);

            List<SoftSignUnit> units = ServiceLocator.getInstance().getService(SoftSignUnitService.class)
                    .findSoftSignUnits(USER, ORG, Boolean.TRUE);
            assertEquals(1, units.size());
            assertEquals(unit.getId(), units.get(0).getId());
            assertEquals("Jane Doe", units.get(0).getName());
            assertEquals("jane@example.test", units.get(0).getHolderName());
            X509Cert cert = new X509Cert(units.get(0).getCertificate());
            // The issuer is the root built in rootSoftKey, which shows that the org's root sign
            // unit certified the key.
            assertEquals("Test Root CA", cert.getIssuer().getCommonName());
            // The unit's private key bytes are opened with the same password given when the key
            // was issued.
            SignUnit opened = new SignUnit(null, "user soft key",
                    new NamedSignUnit(null, null, units.get(0).getPrivateKey(), null, "user soft key", "key-pw-1", null, false));
            try {
                assertNotNull(opened.getCertificate());
                assertEquals("Jane Doe", opened.getCertificate().getSubject().getCommonName());
            } finally {
                // Closed in finally, so the opened unit is released even when an assertion fails.
                opened.close();
            }
            // Rolled back so no rows remain; the schema itself is dropped after all tests.
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }
}
