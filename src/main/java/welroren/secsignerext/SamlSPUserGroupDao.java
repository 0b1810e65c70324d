package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.bo.SamlSPUserGroup;
import welroren.user.bo.UserRole;

/**
 * The user groups whose members may log in at a SAML service provider of this server (SamlSPUserGroup
 * rows: service provider id, user group id). A provider without groups is open to every user.
 */
public class SamlSPUserGroupDao extends AssociationInserter<SamlSPUserGroup> {

    public SamlSPUserGroupDao(RequestContext context, DaoConfig mappingInfo) {
        super(context, mappingInfo);
    }

    @Override
    protected SamlSPUserGroup newEntity() {
        return new SamlSPUserGroup();
    }

    /** The group assignments matching the example, e.g. all of one service provider. */
    public List<SamlSPUserGroup> findByGroup(SamlSPUserGroup example, Connection connection) throws SQLException {
        return findMatching(example, connection);
    }

    /**
     * Whether the SecSign ID may have a SAML response made for a login at the service provider: the
     * provider names no groups, or the user has a role in one of them.
     */
    public boolean hasPermission(long serviceProviderId, String secSignId, Long orgId, Connection connection) throws ServiceException {
        final SamlSPUserGroup spGroups = new SamlSPUserGroup();
        spGroups.setServiceProvId(Long.valueOf(serviceProviderId));
        try {
            if (countMatching(spGroups, connection) == 0) {
                Logger.logNotice("Every user may log in at the SAML service provider " + serviceProviderId + ": it names no user group.");
                return true;
            }
            final Long userIdId = requestContext.getAuthService().findSecSignId(secSignId, orgId, true, connection).getUserIdId();

            // The user's roles form the nested select of group ids, as for OIDC clients.
            final UserRole groupColumn = new UserRole();
            groupColumn.setUserGroupId(1L);
            final UserRole rolesOfUser = new UserRole();
            rolesOfUser.setUserIdId(userIdId);
            rolesOfUser.setSelectPattern(groupColumn);
            rolesOfUser.setTableName("UserRole");
            final SamlSPUserGroup allowed = new SamlSPUserGroup();
            allowed.setServiceProvId(Long.valueOf(serviceProviderId));
            allowed.addCondition("UserGroupId", 12, rolesOfUser);
            final boolean result = countMatching(allowed, connection) > 0;
            Logger.logNotice("The SecSign ID '" + secSignId + "' is " + (result ? "" : "NOT ") + "allowed to log in at the SAML service provider "
                    + serviceProviderId + ".");
            return result;
        } catch (SQLException | EmailPatternException | DatabaseException e) {
            throw new ServiceException("Cannot check whether '" + secSignId + "' may log in at the SAML service provider " + serviceProviderId
                    + ": " + e.getMessage(), e);
        }
    }
}
