package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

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
}
