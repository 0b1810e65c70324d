package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Issues RFC 3161 time-stamp tokens with a time-stamping key given as PKCS#12, else with that of the
 * setting timestampKeyStorePath.
 */
public final class TimestampFactory {

	/** The baseline time-stamp policy of ETSI EN 319 421 ("best hash"). */
	public static final String POLICY_OID = "0.4.0.2023.1.1";

	private static final SecureRandom random = new SecureRandom();

	private TimestampFactory() {
	}

	/**
	 * Issues a token for the hash of the data.
	 * @param data the data to time-stamp.
	 * @param alg the digest for the hash of the data.
	 * @param pkcs12 the key store with the time-stamping key and its certificate; null for the key
	 *            store of the setting timestampKeyStorePath.
	 * @param password the password of the key store and key (of timestampKeyStorePassword with null pkcs12).
	 * @param con the database connection of the request; the token needs no stored data.
	 * @throws ServiceException if no key is given or configured, or the token cannot be made.
	 */
	public static TimestampToken generate(byte[] data, HashAlgorithm alg, byte[] pkcs12, String password, Connection con)
			throws ServiceException {
		try {
			if (null == pkcs12) {
				ServerConfig config = RequestContext.current().getServerConfig();
				if (StringUtil.isNullOrEmpty(config.getTimestampKeyStorePath())) {
					throw new ServiceException("A time-stamping key in PKCS#12 form or the setting timestampKeyStorePath is needed to issue a timestamp.");
				}
				pkcs12 = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(config.getTimestampKeyStorePath()));
				password = config.getTimestampKeyStorePassword();
			}
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(pkcs12), null == password ? null : password.toCharArray());
			String alias = null;
			for (String a : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(a)) {
					alias = a;
					break;
				}
			}
			if (null == alias) throw new ServiceException("The PKCS#12 data holds no key to issue a timestamp with.");
			PrivateKey key = (PrivateKey) ks.getKey(alias, null == password ? null : password.toCharArray());
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			String sigAlg = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : "RSA");
			TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build(sigAlg, key, cert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(
							org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256)),
					new ASN1ObjectIdentifier(POLICY_OID));
			gen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
			reqGen.setCertReq(true);
			byte[] hash = DigestEncoder.encode(data, alg);
			BigInteger serial = new BigInteger(63, random);
			return new TimestampToken(gen.generate(reqGen.generate(alg.getOid().toAsn1(), hash), serial, new Date()));
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("Could not issue a timestamp: " + e.getMessage(), e);
		}
	}
}
