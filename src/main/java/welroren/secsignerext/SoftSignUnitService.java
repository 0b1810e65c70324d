package welroren.secsignerext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserCertificate;

/**
 * The soft sign units of an org: keys and certificates kept on the server for users (soft keys)
 * or for sealing, and temporary sign units from uploaded PKCS#12 soft keys.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SoftSignUnitService {

	@Injected
	private Connection connection;

	private SoftSignUnitDao dao() {
		return DaoFactory.getDao(SoftSignUnitDao.class);
	}

	/**
	 * The sign unit with this ID in the org.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public SoftSignUnit findById(Long signUnitId, Long orgId) throws RestException {
		final SoftSignUnit pattern = new SoftSignUnit();
		pattern.setId(signUnitId);
		pattern.setOrgId(orgId);
		final SoftSignUnit found;
		try {
			found = dao().findFirstMatching(pattern, connection);
		} catch (SQLException e) {
			throw new RestException("Cannot read the SoftSignUnit " + signUnitId + ": " + e.getMessage(), 500, e);
		}
		if (null == found) {
			throw new RestException("SoftSignUnit " + signUnitId + " not found in org " + orgId, 404);
		}
		return found;
	}

	/**
	 * The sign units of a user in the org.
	 *
	 * @param active TRUE for the active units only, FALSE for the inactive ones, null for all.
	 */
	public List<SoftSignUnit> findSoftSignUnits(Long userIdId, Long orgId, Boolean active) throws RestException {
		final SoftSignUnit pattern = new SoftSignUnit();
		pattern.setUserIdId(userIdId);
		pattern.setOrgId(orgId);
		pattern.setActive(active);
		try {
			return dao().findMatching(pattern, connection);
		} catch (SQLException e) {
			throw new RestException("Cannot read the SoftSignUnits of user " + userIdId + ": " + e.getMessage(), 500, e);
		}
	}

	/**
	 * Deletes the sign unit with this ID of the org.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public void deleteSoftSignUnit(Long signUnitId, Long orgId) throws RestException {
		final SoftSignUnit signUnit = findById(signUnitId, orgId);
		try {
			dao().delete(signUnit, connection);
		} catch (SQLException | ServiceException e) {
			throw new RestException("Cannot delete the SoftSignUnit " + signUnitId + ": " + e.getMessage(), 500, e);
		}
		Logger.logInfo("Deleted the SoftSignUnit " + signUnitId + " of org " + orgId + ".");
	}

	/**
	 * Activates or deactivates the sign unit with this ID of the org; an activation is dated now.
	 *
	 * @throws RestException 404 when the org has no such sign unit.
	 */
	public void setActive(Long signUnitId, Long orgId, boolean active) throws RestException {
		final SoftSignUnit signUnit = findById(signUnitId, orgId);
		signUnit.setActive(active);
		if (active) {
			signUnit.setActivationDate(new Date());
		}
		try {
			dao().update(signUnit, connection);
		} catch (SQLException | ServiceException | DatabaseException e) {
			throw new RestException("Cannot " + (active ? "activate" : "deactivate") + " the SoftSignUnit " + signUnitId
					+ ": " + e.getMessage(), 500, e);
		}
		Logger.logInfo((active ? "Activated" : "Deactivated") + " the SoftSignUnit " + signUnitId + " of org " + orgId + ".");
	}

	/**
	 * Opens a temporary sign unit on an uploaded PKCS#12 soft key; it is not stored, and the caller
	 * closes it when done.
	 *
	 * @param softKey the PKCS#12 key store holding one key and its certificate chain.
	 * @param password the password of the key store and its key.
	 * @throws ServiceException when the key store cannot be opened with the password or holds no key.
	 */
	public SignUnit uploadTemporarySignUnit(byte[] softKey, String password, Connection connection)
			throws ServiceException {
		final SignUnit signUnit = new SignUnit(null, "uploaded soft key",
				new NamedSignUnit(null, null, softKey, null, "uploaded soft key", password, null, false));
		Logger.logInfo("Opened the temporary sign unit " + signUnit + " for the certificate "
				+ signUnit.getCertificate().getSubject().getCommonName() + ".");
		return signUnit;
	}

	/**
	 * Imports an uploaded PKCS#12 soft key for a user: the key store is opened with its password
	 * (which proves the password and finds the key), then kept as the user's SoftSignUnit with the
	 * certificate of the key, and that certificate is stored for the user (UserCertificate, with
	 * its UserCrtBelongsTo row) linked to the new unit. A null argument takes the value from the key
	 * store or its certificate, as described per parameter.
	 *
	 * @param alias the alias of the key in the key store, or null for its first key.
	 * @param softKey the PKCS#12 key store.
	 * @param certificateChain the certificate chain of the key, or null for the chain in the key store.
	 * @param password the password of the key store.
	 * @param keyPassword the password of the key, or null when it is the key store password.
	 * @param name the name of the unit, or null for the common name of the certificate.
	 * @param orgId the org of the unit.
	 * @param userIdId the user the soft key belongs to.
	 * @param sealOnly whether the unit only seals.
	 * @param description the description of the unit, or null.
	 * @param certificateTypeId the type the certificate is stored with for the user.
	 * @param certSourceId the source of the certificate, or null.
	 * @param certProfileId the certificate profile the certificate was issued with, or null.
	 * @param holderName the holder of the unit, or null for the subject of the certificate.
	 * @param certName the name of the certificate, or null for its common name.
	 * @param activationDate the date the unit is active from, or null for now.
	 * @param validFrom the date the unit may be used from, or null for the start of the certificate.
	 * @param validTo the date the unit may be used to, or null for the end of the certificate.
	 * @param validNotBefore the start of the certificate, or null to read it from the certificate.
	 * @param validNotAfter the end of the certificate, or null to read it from the certificate.
	 * @return the stored unit.
	 * @throws ServiceException when the key store cannot be opened with the password or holds no key.
	 */
	public SoftSignUnit importSoftKey(String alias, byte[] softKey, byte[] certificateChain, String password,
			String keyPassword, String name, Long orgId, Long userIdId, boolean sealOnly, String description,
			int certificateTypeId, Integer certSourceId, Long certProfileId, String holderName, String certName,
			Date activationDate, Date validFrom, Date validTo, Date validNotBefore, Date validNotAfter,
			Connection connection) throws ServiceException, SQLException, DatabaseException {
		// Opened only to check the password and read the certificate; the key store is stored as
		// uploaded, protected by its password.
		final SignUnit opened = new SignUnit(null, "imported soft key",
				new NamedSignUnit(alias, null, softKey, certificateChain, "imported soft key", password, keyPassword, false));
		final X509Cert cert;
		try {
			cert = opened.getCertificate();
		} finally {
			opened.close();
		}
		final String commonName = cert.getSubject().getCommonName();

		final SoftSignUnit unit = new SoftSignUnit();
		unit.setName(null != name ? name : commonName);
		unit.setDescription(description);
		unit.setOrgId(orgId);
		unit.setUserIdId(userIdId);
		unit.setSealOnly(sealOnly);
		unit.setPrivateKey(softKey);
		unit.setCertificate(cert.getEncoded());
		unit.setCertName(null != certName ? certName : commonName);
		unit.setHolderName(null != holderName ? holderName : cert.getDisplayName());
		unit.setValidNotBefore(null != validNotBefore ? validNotBefore : cert.getNotBefore());
		unit.setValidNotAfter(null != validNotAfter ? validNotAfter : cert.getNotAfter());
		unit.setValidFrom(null != validFrom ? validFrom : unit.getValidNotBefore());
		unit.setValidTo(null != validTo ? validTo : unit.getValidNotAfter());
		unit.setActive(Boolean.TRUE);
		unit.setActivationDate(null != activationDate ? activationDate : new Date());
		dao().insert(unit, connection);

		final UserCertificate userCertificate = new UserCertificate();
		userCertificate.setCertificate(cert.getEncoded());
		userCertificate.setCertificateTypeId(Long.valueOf(certificateTypeId));
		userCertificate.setUserCertSourceId(null == certSourceId ? null : Long.valueOf(certSourceId.longValue()));
		userCertificate.setCertProfileId(certProfileId);
		userCertificate.setSoftSignUnitId(unit.getId());
		userCertificate.setUserIdId(userIdId);
		DaoFactory.getDao(UserCertificateBL.class).insertCertificate(userCertificate, false, connection);
		Logger.logInfo("Imported the soft key " + unit.getId() + " with the certificate " + cert.getDisplayName()
				+ " for user " + userIdId + " in org " + orgId + ".");
		return unit;
	}

	/**
	 * Signs each request with the unit: a CMS signature (SHA-256) with the unit's certificate chain,
	 * enveloping the document when the request is in S/MIME mode, detached otherwise. The
	 * signature goes to the request, and a {@link SignatureResult} to its results.
	 *
	 * @param pin the PIN of a unit that asks for one; soft keys are open already.
	 * @param userId the user signing, for the log.
	 * @param profileId the signature profile; soft keys sign with SHA-256 only.
	 * @param asSeal whether the unit signs as an org seal, for the log.
	 * @param withChain whether the certificate chain goes into the signature.
	 * @param batch whether the unit may collect several hashes before signing.
	 * @param maxCount the most requests to sign, or -1 for all.
	 */
	public void signDocuments(SignatureRequest[] requests, SignUnit signUnit, String pin, Long userId, Long profileId,
			boolean asSeal, boolean withChain, boolean batch, int maxCount, Connection connection) throws ServiceException {
		final X509Cert cert = signUnit.getCertificate();
		if (null == cert) {
			throw new ServiceException("The sign unit " + signUnit + " holds no key to sign with.");
		}
		final X509Certificate x509 = cert.toX509Certificate();
		final AlgorithmIdentifier algorithm = new DefaultSignatureAlgorithmIdentifierFinder()
				.find("RSA".equals(x509.getPublicKey().getAlgorithm()) ? "SHA256withRSA" : "SHA256withECDSA");
		final int count = maxCount < 0 ? requests.length : Math.min(maxCount, requests.length);
		for (int i = 0; i < count; i++) {
			final SignatureRequest request = requests[i];
			final ByteArrayOutputStream signedAttributes = new ByteArrayOutputStream();
			final ContentSigner signer = new ContentSigner() {
				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return algorithm;
				}

				public OutputStream getOutputStream() {
					return signedAttributes;
				}

				public byte[] getSignature() {
					try {
						return signUnit.sign(signedAttributes.toByteArray(), null, new HashUtils(), true, false, request.getFilename(), batch);
					} catch (CertificateException2 e) {
						throw new RuntimeOperatorException(e.getMessage(), e);
					}
				}
			};
			try {
				final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
				generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, x509));
				final List<X509Certificate> chain = new ArrayList<>();
				for (X509Cert c : withChain ? signUnit.getCertificates() : new X509Cert[] { cert }) {
					chain.add(c.toX509Certificate());
				}
				generator.addCertificates(new JcaCertStore(chain));
				final byte[] signature = generator.generate(new CMSProcessableByteArray(request.getDocument()), request.isSmimeMode()).getEncoded();
				request.setSignature(signature);
				request.getResults().add(new SignatureResult(new AtsSignedData(signature)));
			} catch (CMSException | OperatorCreationException | RuntimeOperatorException | java.security.cert.CertificateEncodingException | IOException | ParseException e) {
				throw new ServiceException("Cannot sign " + request.getFilename() + " with the sign unit " + signUnit, e);
			}
			Logger.logInfo("Signed " + request.getFilename() + " for user " + userId + (asSeal ? " as seal" : "") + " with " + signUnit + ".");
		}
	}
}
