package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;

/**
 * Data access for the pending (four-eyes) changes of contacts (ContactShadow rows).
 */
public class ContactShadowDao extends BaseDao<ContactShadow> {

    public ContactShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ContactShadow newEntity() {
        return new ContactShadow();
    }

    /**
     * Deletes the pending changes of the org. ContactShadow keeps its org in the attribute
     * shadowOrgId, which has no accessor of that name, so the org is matched by an explicit
     * condition.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final ContactShadow filter = new ContactShadow();
        try {
            filter.addCondition("shadowOrgId", 0, orgId);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot delete the contact shadows of org " + orgId + ": " + e.getMessage(), e);
        }
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the pending contact changes of the person in the org (matched like
     * {@link #deleteByOrgId}).
     *
     * @return the number of rows deleted
     */
    public long deleteShadows(Long personId, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (personId == null || orgId == null) {
            throw new ServiceException("Cannot delete contact shadows. PersonId or orgId is null.");
        }
        final ContactShadow filter = new ContactShadow();
        filter.setPersonId(personId);
        try {
            filter.addCondition("shadowOrgId", 0, orgId);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot delete the contact shadows of person " + personId + ": " + e.getMessage(), e);
        }
        return deleteMatching(filter, connection);
    }

    /**
     * A shadow holding the contact's data; the shadow fields are left for the caller to set.
     */
    public ContactShadow createShadow(Contact contact) {
        final ContactShadow shadow = copyAttributes(contact, new ContactShadow());
        shadow.setContactId(contact.getId());
        return shadow;
    }

    /**
     * Stores the pending change of the contact.
     *
     * @throws SQLIntegrityConstraintViolationException if a change of the contact is still pending
     */
    public void saveShadow(ContactShadow shadow, Connection connection) throws DatabaseException, ServiceException, SQLException {
        final ContactShadow pending = new ContactShadow();
        pending.setContactId(shadow.getContactId());
        if (findFirstMatching(pending, connection) != null) {
            throw new SQLIntegrityConstraintViolationException("A change of contact " + shadow.getContactId() + " is waiting for confirmation.");
        }
        insert(shadow, connection);
    }

    /**
     * The pending change of the contact made in the org, or null.
     */
    public ContactShadow findShadow(Long contactId, Long orgId, Connection connection) throws ServiceException, SQLException {
        if (contactId == null) {
            throw new ServiceException("Cannot find a contact shadow. ContactId is null.");
        }
        final ContactShadow filter = new ContactShadow();
        filter.setContactId(contactId);
        filter.setShadowOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    /**
     * The pending contact changes of the org, or with a person id those of the person in the org.
     */
    public List<ContactShadow> getShadowsByUserIdAndOrgId(Long personId, Long orgId, Connection connection)
            throws ServiceException, SQLException {
        final ContactShadow filter = new ContactShadow();
        filter.setPersonId(personId);
        try {
            filter.addCondition("shadowOrgId", 0, orgId);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot read the contact shadows of org " + orgId + ": " + e.getMessage(), e);
        }
        return findMatching(filter, connection);
    }

    public List<ContactShadow> getShadowsByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        return getShadowsByUserIdAndOrgId(null, orgId, connection);
    }

    public long deleteShadowsByUserIdAndOrgId(Long personId, Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteShadows(personId, orgId, connection);
    }
}
