/*
 * Builds the S/MIME envelope for a queued gateway mail. It reads the mail's recipient addresses,
 * collects their certificates with getCertificates, and checks with findMissingRecipients that
 * every address is covered. If an address is not covered, the encryption condition linked to the
 * mail decides whether the mail goes out unencrypted or fails. Otherwise the whole MIME content is
 * enveloped once, with one recipient info per certificate.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailRecipient;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

/**
 * Encrypts a queued mail of the SMTP gateway to its recipients (S/MIME enveloped-data, AES-256
 * content key wrapped with each recipient's RSA certificate). A recipient's certificates are the
 * valid, unrevoked certificates with key encipherment of the user whose profile has that address.
 */
public class MailEncryptor {

	private final Email email;
	private final Connection connection;
	private final MimePart2 rootMimePart;
	private final EmailEncrConStore conditions;

	public MailEncryptor(Email email, Connection connection, MimePart2 rootMimePart, EmailEncrConStore conditions) {
		this.email = email;
		this.connection = connection;
		this.rootMimePart = rootMimePart;
		this.conditions = conditions;
	}

	/**
	 * @return the enveloped part, or null when a recipient has no certificate and the condition
	 *         (encryption mode 1) allows sending unencrypted.
	 * @throws RestException when a recipient has no certificate and unencrypted sending is not allowed.
	 */
	public SecureContentPart encrypt() throws RestException, ServiceException, SQLException, IOException, DaoException, DatabaseException {
		// A query by example: with only the email id set, findMatching returns every recipient row
		// of this mail.
		final EmailRecipient example = new EmailRecipient();
		example.setEmailId(email.getId());
		final List<String> mailTos = new ArrayList<>();
		for (EmailRecipient recipient : DaoFactory.getDao(EmailRecipientDao.class).findMatching(example, connection)) {
			mailTos.add(recipient.getRecipient());
		}
		final MailRecipientCerts certs = getCertificates(mailTos, email.getOrgId(), connection);
		final List<String> missing = findMissingRecipients(mailTos, certs);
		if (!missing.isEmpty()) {
			// Only the condition whose id equals the mail's encryptConditionId counts. With no
			// such condition, or a mode other than 1, the loop ends and the exception below is
			// thrown.
			for (EmailEncrCon condition : conditions.findSortedByOrgId(email.getOrgId())) {
				if (condition.getId().equals(email.getEncryptConditionId()) && Integer.valueOf(1).equals(condition.getEncryptionMode())) {
					Logger.logWarning("No encryption certificate for " + missing + "; the e-mail is sent unencrypted.");
					return null;
				}
			}
			throw new RestException("The e-mail cannot be encrypted: no certificate for " + String.join(", ", missing));
		}
		// The parsed root part's full bytes are used when one was given; otherwise the stored root
		// body part is used.
		final byte[] content = null != rootMimePart ? rootMimePart.getFullBytes() : email.getRootBodyPart();
		try {
			final CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
			// An address with two certificates adds two recipient infos, so either key can open
			// the mail.
			for (X509Certificate cert : certs.getAll()) {
				generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert));
			}
			final byte[] enveloped = generator.generate(new CMSProcessableByteArray(content),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded();
			return new SecureContentPart(null, false, enveloped, true, "smime.p7m");
		} catch (CMSException | CertificateEncodingException e) {
			throw new ServiceException("Cannot encrypt the e-mail " + email.getSubject(), e);
		}
	}

	/** The encryption certificates of the addresses that belong to a user of the org. */
	public static MailRecipientCerts getCertificates(List<String> mailTos, Long orgId, Connection connection) throws SQLException {
		// Addresses are looked up one by one, and a single address can collect certificates from
		// several profiles.
		final MailRecipientCerts result = new MailRecipientCerts();
		final UserCertificateBL certDao = DaoFactory.getDao(UserCertificateBL.class);
		final Date now = new Date();
		for (String address : mailTos) {
			final IdProfile filter = new IdProfile();
			filter.setEmailAddress(address);
			for (IdProfile profile : DaoFactory.getDao(IdProfileDao.class).findMatching(filter, connection)) {
				final UserId user = DaoFactory.getDao(UserIdManager.class).findById(profile.getUserIdId(), connection);
				// Profiles of a missing user, or of a user in another org, add nothing for that
				// address.
				if (null == user || !user.getOrgId().equals(orgId)) {
					continue;
				}
				for (UserCertificate uc : certDao.findUserCertificates(connection, profile.getUserIdId(), null)) {
					try {
						final X509Certificate cert = new X509Cert(uc.getCertificate()).toX509Certificate();
						final boolean[] usage = cert.getKeyUsage();
						// A certificate is kept only if it is unrevoked, valid at the current time
						// and has an RSA key. Its key usage must be absent or have keyEncipherment
						// (index 2) set, so a certificate with only digitalSignature (index 0) is
						// skipped.
						if (null == uc.getRevocationDate() && !now.before(cert.getNotBefore()) && !now.after(cert.getNotAfter())
								&& "RSA".equals(cert.getPublicKey().getAlgorithm()) && (null == usage || usage[2])) {
							result.add(address, cert);
						}
					} catch (ParseException e) {
						// An unreadable certificate is only logged, so its address may end up
						// missing later.
						Logger.logWarning("Certificate " + uc.getId() + " cannot be read: " + e.getMessage());
					}
				}
			}
		}
		return result;
	}

	/** The addresses without a certificate. */
	public static List<String> findMissingRecipients(List<String> mailTos, MailRecipientCerts certs) {
		final List<String> missing = new ArrayList<>();
		for (String address : mailTos) {
			if (!certs.covers(address)) {
				missing.add(address);
			}
		}
		return missing;
	}
}
