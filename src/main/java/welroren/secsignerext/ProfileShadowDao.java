package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;

/**
 * Data access for the pending (four-eyes) changes of ID profiles (IdProfileShadow rows).
 */
public class ProfileShadowDao extends BaseDao<IdProfileShadow> {

    public ProfileShadowDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected IdProfileShadow newEntity() {
        return new IdProfileShadow();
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
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * Deletes the pending profile changes of the user id in the org.
     *
     * @return the number of rows deleted
     */
    public long deleteShadows(Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setUserIdId(userIdId);
        filter.setShadowOrgId(orgId);
        return deleteMatching(filter, connection);
    }

    /**
     * A new, unsaved pending change of the ID profile that starts with its current values.
     */
    public IdProfileShadow createShadow(IdProfile profile) {
        return copyAttributes(profile, new IdProfileShadow());
    }

    /**
     * The pending profile change of the user id in the org, or null.
     */
    public IdProfileShadow getShadow(Long userIdId, Long orgId, Connection connection) throws ServiceException, SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setUserIdId(userIdId);
        filter.setShadowOrgId(orgId);
        return findFirstMatching(filter, connection);
    }

    public void saveShadow(IdProfileShadow shadow, Connection connection) throws DatabaseException, ServiceException, SQLException {
        insert(shadow, connection);
    }

    /**
     * The pending changes of the org.
     */
    public List<IdProfileShadow> getShadowsByOrgId(Long orgId, Connection connection) throws SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    /**
     * The pending changes of the user id in the org.
     */
    public List<IdProfileShadow> getShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setUserIdId(id);
        filter.setShadowOrgId(orgId);
        return findMatching(filter, connection);
    }

    public long deleteShadowsByUserIdAndOrgId(Long id, Long orgId, Connection connection) throws ServiceException, SQLException {
        return deleteShadows(id, orgId, connection);
    }

    /**
     * The pending profile changes of the user id in the org with one of the action types.
     */
    public List<IdProfileShadow> getShadowsByUserIdAndOrgIdAndActions(Long userIdId, Long orgId, List<Integer> actionTypes,
            Connection connection) throws SQLException {
        final List<IdProfileShadow> result = new ArrayList<>();
        for (IdProfileShadow shadow : getShadowsByUserIdAndOrgId(userIdId, orgId, connection)) {
            if (actionTypes.contains(shadow.getShadowActionType())) {
                result.add(shadow);
            }
        }
        return result;
    }

    /**
     * Deletes the pending profile change of the user id in the org with the action type.
     *
     * @return the number of rows deleted
     */
    public long deleteShadowByUserIdAndOrgIdAndAction(Long userIdId, Long orgId, Integer actionType, Connection connection)
            throws ServiceException, SQLException {
        final IdProfileShadow filter = new IdProfileShadow();
        filter.setUserIdId(userIdId);
        filter.setShadowOrgId(orgId);
        filter.setShadowActionType(actionType);
        return deleteMatching(filter, connection);
    }
}
