package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.EMailGroupUserGrps;

/**
 * Data access for the links of e-mail groups to generic user groups (EMailGroupUserGrps rows).
 */
public class EMailGroupUserGrpsDao extends BaseDao<EMailGroupUserGrps> {

    public EMailGroupUserGrpsDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected EMailGroupUserGrps newEntity() {
        return new EMailGroupUserGrps();
    }

    /**
     * Deletes the links of the generic user group to its e-mail groups.
     *
     * @return the number of rows deleted
     */
    public long deleteByGroupId(Long genericUserGroupId, Connection connection) throws ServiceException, SQLException {
        if (genericUserGroupId == null) {
            throw new ServiceException("Cannot delete the e-mail group links. The generic user group id is null.");
        }
        final EMailGroupUserGrps filter = new EMailGroupUserGrps();
        filter.setGenericUserGroupId(genericUserGroupId);
        return deleteMatching(filter, connection);
    }
}
