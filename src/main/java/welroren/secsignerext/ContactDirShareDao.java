package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.secpki.bo.ContactDirShare;

/**
 * Data access for the shares of contact directories (ContactDirShare rows).
 */
public class ContactDirShareDao extends BaseDao<ContactDirShare> {

    public ContactDirShareDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected ContactDirShare newEntity() {
        return new ContactDirShare();
    }

    /**
     * Deletes the shares made to users of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final ContactDirShare filter = new ContactDirShare();
        filter.setSharedWithOrgId(orgId);
        return deleteMatching(filter, connection);
    }
}
