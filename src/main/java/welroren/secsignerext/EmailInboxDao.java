package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.secpki.bo.EmailInbox;

/**
 * Data Access Operations for the e-mail inboxes: addresses whose incoming mails start workflows.
 */
public class EmailInboxDao extends BaseDao<EmailInbox> {

	public EmailInboxDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected EmailInbox newEntity() {
		return new EmailInbox();
	}

	/**
	 * The inbox of this address, or null.
	 */
	public EmailInbox findByEmailAddress(String emailAddress, Connection connection) throws SQLException {
		EmailInbox filter = new EmailInbox();
		filter.setEmailAddress(emailAddress);
		return findFirstMatching(filter, connection);
	}

	public List<EmailInbox> findByExample(EmailInbox example, Connection connection) throws SQLException {
		return findMatching(example, connection);
	}

	public long count(EmailInbox example, Connection connection) throws SQLException {
		return countMatching(example, connection);
	}
}
