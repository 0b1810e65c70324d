package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import welroren.mobile.bo.SignUpInvite;

/**
 * Data access for the sign-up invitations and requests (SignUpInvite rows).
 */
public class SignUpInviteDao extends BaseDao<SignUpInvite> {

    public SignUpInviteDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected SignUpInvite newEntity() {
        return new SignUpInvite();
    }

    /**
     * Deletes the sign-up invitations of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        if (orgId == null) {
            throw new ServiceException("Cannot delete by org. OrgId is null.");
        }
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    public long deleteByConfigId(Long signUpConfId, Connection connection) throws ServiceException, SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setSignUpConfId(signUpConfId);
        return deleteMatching(filter, connection);
    }

    public List<SignUpInvite> loadByOrgId(Long orgId, Connection connection) throws SQLException {
        final SignUpInvite filter = new SignUpInvite();
        filter.setOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * Writes to each invite of "from", by its key, the values of the matching "to" record; the last "to" record is
     * reused once "to" runs out.
     */
    public void updateAll(Iterator<SignUpInvite> to, Iterator<SignUpInvite> from, Connection connection)
            throws ServiceException, SQLException {
        SignUpInvite values = null;
        while (from.hasNext()) {
            values = to.hasNext() ? to.next() : values;
            final SignUpInvite where = new SignUpInvite();
            where.setId(from.next().getId());
            try {
                updateMatching(values, where, connection);
            } catch (DatabaseException e) {
                throw new ServiceException("Cannot update sign-up invite " + where.getId() + ": " + e.getMessage(), e);
            }
        }
    }
}
