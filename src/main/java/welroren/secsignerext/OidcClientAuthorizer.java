package welroren.secsignerext;

import java.sql.Connection;
import java.util.List;

import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.user.bo.UserRole;

/**
 * Decides whether a SecSign ID user may obtain an authorization code for an OIDC client, based on
 * the client's configured user groups.
 */
public class OidcClientAuthorizer
extends AssociationInserter<welroren.mobile.bo.OidcClientUsrGroup>
{
    public OidcClientAuthorizer(RequestContext context, DaoConfig mappingInfo)
    {
        super(context, mappingInfo);
    }

    @Override
    protected OidcClientUsrGroup newEntity()
    {
        return new OidcClientUsrGroup();
    }

    /**
     * @param oidcClientId
     *     The value of the OIDC client ID to be used for the OAuth
     *     authorization code grant.
     *     
     * @param secSignId
     *     The Secsign ID of the user performing the OAuth authorization code
     *     logon
     *     
     * @param conn
     *     The connection to the database
     *     
     * @return
     *     {@code}TRUE{@code} if the user is allowed to log on.
     *     
     * @throws ServiceException
     *     In case of any database exception
     *     
     */
    public boolean isAuthorizationAllowed(long oidcClientId, String secSignId, Long orgId, Connection conn)
            throws ServiceException
    {
        final PasswordService ssidbl = new PasswordService(requestContext, daoConfig);
        final long userIdId;
        
        try{
            // The name is resolved within orgId. Any lookup failure becomes a ServiceException, so
            // the group check never runs for an unknown name.
            userIdId = ssidbl.getUserIdIdByName(secSignId, orgId, conn);
        }catch(final Exception ex){
            throw new ServiceException("Could not query in the database the UserIdId of the SecSign ID '" + secSignId + "' in order to decice whether it is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect provider with ID " + oidcClientId + ": " + ex.getMessage(), ex);
        }
        
        return checkUserGroupAccess(oidcClientId, userIdId, orgId, conn);
    }
    
    /**
     * @param oidcClientId
     *     The value of the OIDC client ID to be used for the OAuth
     *     authorization code grant.
     *     
     * @param userIdId
     *     The user ID's DB key of the user performing the OAuth authorization
     *     code logon
     *     
     * @param conn
     *     The connection to the database
     *     
     * @return
     *     {@code}TRUE{@code} if the user is allowed to log on.
     *     
     * @throws ServiceException
     *     In case of any database exception
     *     
     */
    private final boolean checkUserGroupAccess(long oidcClientId, long userIdId, Long orgId, Connection conn)
            throws ServiceException
    {
        final boolean result;
        
        // Loads every group configured for the client. The list is reused below for the directory
        // group comparison.
        final OidcClientUsrGroup oidcClientQuery = new OidcClientUsrGroup();
        oidcClientQuery.setOidcClientId(oidcClientId);
        final List <OidcClientUsrGroup> oidcClientUserGroups;
        try{
            oidcClientUserGroups = findMatching(oidcClientQuery, conn);
        }catch(final Exception ex){
            throw new ServiceException("Could not query in the database whether the UserId '" + userIdId + "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + oidcClientId + ": " + ex.getMessage(), ex);
        }
        
        // No configured group means no restriction: every user is allowed.
        if (1 > oidcClientUserGroups.size()){
            Logger.logNotice("The UserId '" + userIdId + "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + oidcClientId + " since no required user group is configured for this client.");
            return true;
        }
        
        // The user's roles form the nested select of group IDs. The client allows access when any
        // configured group is among them.
        final UserRole userRoleSubquery = new UserRole();
        userRoleSubquery.setUserGroupId(1L);
        final UserRole userRoleQueryCore = new UserRole();
        userRoleQueryCore.setUserIdId(userIdId);
        userRoleQueryCore.setSelectPattern(userRoleSubquery);
        userRoleQueryCore.setTableName("UserRole");
        
        final OidcClientUsrGroup allowedGroupQuery = new OidcClientUsrGroup();
        allowedGroupQuery.setOidcClientId(Long.valueOf(oidcClientId));
        try{
            // 12: comparison operator of the nested select condition
            allowedGroupQuery.addCondition("UserGroupId", 12, userRoleQueryCore);
            // One matching group is enough; the exact count is not used.
            result = 0 < countMatching(allowedGroupQuery, conn);
        }catch(final Exception ex){
            throw new ServiceException("Could not query in the database whether the UserId '" + userIdId + "' is allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + oidcClientId + ": " + ex.getMessage(), ex);
        }
        
        // Direct role membership decides first; directory groups are only queried when it fails.
        if(result){
            return true;
        }
        
        // check directory groups
        for (DirectoryGroup group : DirectoryServices.forOrgId(orgId).findGroupsForUserId(userIdId, conn, false)) {
            /* only if the user's groups inherit from a mapped directory group,
             * the mapped group's ID can be compared in order to decide whether
             * the user is allowed to log on to the OIDC client.
             */
            if (group instanceof MappedDirectoryGroup) {
                final MappedDirectoryGroup mdGroup = (MappedDirectoryGroup) group;
                // compare with the groups configured for the OIDC client
                for (final OidcClientUsrGroup oidcClientUserGroup : oidcClientUserGroups) {
                    // The first configured group whose ID equals the mapped group's user group ID
                    // grants access. equals compares the Long values.
                    if (mdGroup.getUserGroupId().equals(oidcClientUserGroup.getUserGroupId())) {
                        return true;
                    }
                }
            }
        }
        // log if user is allowed or not to auth with oidc provider
        Logger.logNotice("The UserId '" + userIdId + "' is " + (result ? "" : "NOT ") + "allowed to have an OAuth authorization code generated for a log-in at the OpenID Connect client with ID " + oidcClientId + ".");
        // the user is not allowed to auth with the oidc provider
        return false;
    }
}
