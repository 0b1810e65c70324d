package welroren.secsignerext;

import java.sql.Connection;

/**
 * What an SMTP session hands a received mail to.
 */
public interface MailProcessor {

	/** Operation 1 signs or encrypts, 2 checks signatures, 3 stores into inboxes. */
	void storeMail(Long orgId, int operation, String sender, String[] recipients, byte[] eml, Connection connection)
			throws ServiceException, RestException, CertificateException2;

	/** The user ID for "user@org" and PIN, or null when the PIN does not match. */
	Long checkSmtpLogin(String smtpUserName, String smtpPin, Connection connection) throws ServiceException;
}
