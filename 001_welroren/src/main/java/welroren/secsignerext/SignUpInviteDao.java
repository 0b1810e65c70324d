package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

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
}
