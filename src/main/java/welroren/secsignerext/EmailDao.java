package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.Email;
import welroren.secpki.bo.EmailPart;
import welroren.secpki.bo.EmailRecipient;

/**
 * DAO for the e-mails the SMTP gateway ({@link SecureMailProcessor}) queues for signing and
 * encryption, with their recipients and parts.
 */
public class EmailDao extends BaseDao<Email> {

    public EmailDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected Email newEntity() {
        return new Email();
    }

    /**
     * Deletes every queued e-mail of the org, each with its recipients and parts.
     *
     * @return the number of e-mails deleted
     */
    public long deleteByOrgId(@NotNull Long orgId, Connection connection) throws ServiceException, SQLException {
        Email filter = new Email();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        List<Email> emails = findMatching(filter, connection);
        EmailRecipientDao recipientDao = new EmailRecipientDao(requestContext, daoConfig);
        EmailPartDao partDao = new EmailPartDao(requestContext, daoConfig);
        for (Email email : emails) {
            // Recipients and parts refer to the e-mail by its id, so they go first.
            EmailRecipient recipient = new EmailRecipient();
            recipient.setEmailId(email.getId());
            recipientDao.deleteMatching(recipient, connection);
            EmailPart part = new EmailPart();
            part.setEmailId(email.getId());
            partDao.deleteMatching(part, connection);
        }
        return deleteMatching(filter, connection);
    }
}
