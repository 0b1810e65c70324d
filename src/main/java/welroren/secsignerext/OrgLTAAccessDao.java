package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

import welroren.bo.Org;
import welroren.secpki.bo.OrgLTAAccess;
import welroren.user.bo.UserId;

/**
 * Data access for the long-term archive access of the orgs (OrgLTAAccess rows).
 */
public class OrgLTAAccessDao extends BaseDao<OrgLTAAccess> {

    public OrgLTAAccessDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected OrgLTAAccess newEntity() {
        return new OrgLTAAccess();
    }

    /**
     * Deletes the rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final OrgLTAAccess filter = new OrgLTAAccess();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * The org of the ID when it has a long-term archive access row, else null.
     */
    public Org findOrg(Long orgId, Connection connection) throws ServiceException, SQLException {
        final OrgLTAAccess filter = new OrgLTAAccess();
        filter.setOrgId(orgId);
        return orgId == null || findFirstMatching(filter, connection) == null ? null
                : DaoFactory.getDao(OrgDao.class).findById(orgId, connection);
    }

    /**
     * The org of the user when it has a long-term archive access row, else null (also for an
     * unknown user).
     */
    public Org findOrgByUserId(Long userId, Connection connection) throws ServiceException, SQLException {
        final UserId user = userId == null ? null : DaoFactory.getDao(UserIdManager.class).findById(userId, connection);
        return user == null ? null : findOrg(user.getOrgId(), connection);
    }

    /**
     * Those of the org IDs that have a long-term archive access row.
     */
    public Set<Long> findByOrgIds(Set<Long> orgIds, Connection connection) throws SQLException {
        final Set<Long> found = new LinkedHashSet<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return found;
        }
        for (OrgLTAAccess access : findAll(connection)) {
            if (orgIds.contains(access.getOrgId())) {
                found.add(access.getOrgId());
            }
        }
        return found;
    }

    /**
     * Deletes the rows matching the pattern.
     *
     * @return the number of rows deleted
     */
    public long deleteAccess(OrgLTAAccess pattern, Connection connection) throws ServiceException, SQLException {
        return deleteMatching(pattern, connection);
    }

    public void insertAccess(OrgLTAAccess access, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(access, connection);
    }

    /**
     * Writes the values to the rows matching the pattern.
     *
     * @return the number of rows updated
     */
    public long updateAccess(OrgLTAAccess values, OrgLTAAccess pattern, Connection connection)
            throws DatabaseException, ServiceException, SQLException {
        return updateMatching(values, pattern, connection);
    }
}
