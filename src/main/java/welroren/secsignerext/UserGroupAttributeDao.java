package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAttribute;

/**
 * Data access for the attributes set on user groups (UserGroupAttribute rows: userGroupID,
 * attributeName, attributeValue).
 */
public class UserGroupAttributeDao extends BaseDao<UserGroupAttribute> {

    private final RequestContext requestContext;

    private final DaoConfig config;

    public UserGroupAttributeDao(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
        this.requestContext = requestContext;
        this.config = config;
    }

    @Override
    protected UserGroupAttribute newEntity() {
        return new UserGroupAttribute();
    }

    /**
     * The attributes of the given name set on the groups the user is a member of, one per group
     * that sets it.
     */
    public List<UserGroupAttribute> findAttributeValues(Long userIdId, String attributeName, Connection connection) throws SQLException {
        final List<UserGroupAttribute> result = new ArrayList<>();
        for (Long groupId : new UserGroupDao(requestContext, config).getGroupIdsOfUser(userIdId, connection)) {
            final UserGroupAttribute filter = new UserGroupAttribute();
            filter.setUserGroupID(groupId);
            filter.setAttributeName(attributeName);
            result.addAll(findMatching(filter, connection));
        }
        return result;
    }

    /**
     * Whether any attribute is set on the group.
     */
    public static boolean hasAttributes(Long userGroupId, Connection connection) throws SQLException {
        final UserGroupAttribute filter = new UserGroupAttribute();
        filter.setUserGroupID(userGroupId);
        return DaoFactory.getDao(UserGroupAttributeDao.class).countMatching(filter, connection) > 0;
    }

    /**
     * The attributes of the user groups of the org.
     */
    public List<UserGroupAttribute> findByOrgId(Long orgId, Connection connection) throws SQLException {
        final List<UserGroupAttribute> attributes = new ArrayList<>();
        for (final UserGroup group : new UserGroupDao(requestContext, config).findByOrgId(connection, orgId)) {
            final UserGroupAttribute filter = new UserGroupAttribute();
            filter.setUserGroupID(group.getId());
            attributes.addAll(findMatching(filter, connection));
        }
        return attributes;
    }
}
