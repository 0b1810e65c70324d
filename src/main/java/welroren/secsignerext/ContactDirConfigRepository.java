package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.mobile.bo.ContactDirConfig;

/**
 * Data access for the per-org settings of the contact directory (ContactDirConfig rows).
 */
public class ContactDirConfigRepository extends BaseDao<ContactDirConfig> {

    public ContactDirConfigRepository(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected ContactDirConfig newEntity() {
        return new ContactDirConfig();
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        ContactDirConfig filter = new ContactDirConfig();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
