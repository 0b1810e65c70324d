/*
 * Reads and deletes registration authority records and resolves what the current session user may
 * act on through them. Two lookups share one pattern: collect the user's directory group IDs,
 * including nested groups, then chain three template queries where each one's condition uses the
 * previous one as a subquery. That chain ends either at the user groups the authorities may serve
 * or at the active LDAP directories they may search. The delete path removes all relation rows of
 * each matching authority before the authority itself. A third lookup finds an authority by
 * certificate profile. Every query runs on the caller's connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegASmartCrdProf;
import welroren.ca.certmanage.bo.RegAuthCrtProf;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.ExtLdapDir;
import welroren.mobile.bo.GenericUserGroup;

/**
 * Relation tables are reached through their own DAOs, each built from this DAO's requestContext
 * and daoConfig.
 */
public class RegistAuthDao extends BaseDao<RegistAuth> {
    public RegistAuthDao(RequestContext req, DaoConfig config) {
        super(req, config);
    }

    /**
     * Supplies an empty RegistAuth whenever the base class needs a fresh entity.
     */
    @Override
    protected RegistAuth newEntity() {
        return new RegistAuth();
    }

    /**
     * Find all user groups for whose members the registration authorities of the given {@link ServerSession} are allowed
     * to issue certificates.
     *
     * @param session A session
     * @param connection   An open connection
     * @return A list of user groups
     * @throws ServiceException If the operation fails
     * @throws SQLException     If the operation fails
     */
    @NotNull
    public List<GenericUserGroup> findAdminUserGroups(
            @NotNull ServerSession session,
            Connection connection) throws ServiceException, SQLException {
        // Session, org ID and user ID must all be present; each missing value throws
        // NullPointerException with its own message before any lookup.
        Objects.requireNonNull(session,
                "Cannot get the list of user groups for whose members the registration "
                        + "authorities of session user are allowed to issue certificates: "
                        + "Session is null.");
        Objects.requireNonNull(session.getOrgId(),
                "Cannot get the list of user groups for whose members the registration "
                        + "authorities of session user are allowed to issue certificates: "
                        + "Org ID is null.");
        Objects.requireNonNull(session.getUserId(),
                "Cannot get the list of user groups for whose members the registration "
                        + "authorities of session user are allowed to issue certificates: "
                        + "UserIdId is null.");
        final Long orgId = session.getOrgId();
        final Long userId = session.getUserId();

        // The user ID is written to the log on each call.
        Logger.logInfo("Get the list of user groups for whose members the registration "
                + "authorities of user ID "
                + userId
                + " are allowed to issue certificates.");

        // check if the admin is a member of the directory groups and find those groups
        final DirectoryServices directoryServices =
                DirectoryServices
                        .forSession(session)
                        .refresh();

        // Membership through nested directory groups also counts, so a user in a subgroup of an
        // authority's admin group is matched.
        final boolean useNestedDirectoryGroups = true;

        // A set, so a group reached through more than one nesting path is only counted once.
        final Set<Long> userDirectoryGroupIds = new HashSet<>();
        for (DirectoryGroup directoryGroup : directoryServices.findGroupsForUserId(
                userId,
                connection,
                useNestedDirectoryGroups)) {
            Logger.logSevere("RA user group lookup: The userId "
                    + userId
                    + " is member of the group "
                    + directoryGroup
                    + ".");
            // Groups without a generic user group ID cannot be matched against adminUserGroupID,
            // so they are logged and left out.
            if (directoryGroup.getGenericUserGroupId().isPresent()) {
                userDirectoryGroupIds.add(directoryGroup.getGenericUserGroupId().get());
            } else {
                Logger.logError("RA LDAP lookup: The userId "
                        + userId
                        + " is member of the group "
                        + directoryGroup
                        + " which lacks a generic user group ID.");
            }
        }

        // For example, a user in no mapped group gets the set {-1}, every condition in the chain
        // matches nothing, and an empty list is returned.
        if (userDirectoryGroupIds.isEmpty()) {
            // Invalid dummy ID to match no entry
            userDirectoryGroupIds.add(-1L);
        }

        // user group list which is for whose users the admin is allowed to issue/revoke certificates.
        // subquery to find the authorized admin groups
        final RegistAuth registAuthSubquery = new RegistAuth();
        try {
            // First stage: authorities whose adminUserGroupID is in the user's group set, using
            // condition code 12 as all stages in this class do.
            registAuthSubquery.addCondition(
                    "adminUserGroupID",
                    12,
                    userDirectoryGroupIds);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for adminUserGroupID"
                            + " to find user groups for whose members the registration "
                            + "authorities of user ID "
                            + userId
                            + " are allowed to issue certificates "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }
        //noinspection unchecked
        registAuthSubquery.addSelectAttribute("RegistAuth");
        // The filter object attached through addSubquery has only its ID set, as the other
        // subquery stages here do with their linking column.
        final RegistAuth registAuthSubqFilter = new RegistAuth();
        registAuthSubqFilter.setId(1L);
        registAuthSubquery.addSubquery(registAuthSubqFilter);
        // subquery to find assigned user groups
        final RegAuthForUsrGrp regAuthUsrGrpRelSubquery = new RegAuthForUsrGrp();
        //noinspection unchecked
        regAuthUsrGrpRelSubquery.addSelectAttribute("RegAuthForUsrGrp");
        // Second stage: user group relation rows whose registAuthId is found by the first stage.
        try {
            regAuthUsrGrpRelSubquery.addCondition(
                    "registAuthId",
                    12,
                    registAuthSubquery);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for registAuthId"
                            + " to find user groups for whose members the registration "
                            + "authorities of user ID "
                            + userId
                            + " are allowed to issue certificates "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }
        // This relation's filter sets the generic user group ID, the column the final query
        // compares against.
        final RegAuthForUsrGrp regAuthForUsrGrpSubqFilter = new RegAuthForUsrGrp();
        regAuthForUsrGrpSubqFilter.setGenericUserGroupId(1L);
        regAuthUsrGrpRelSubquery.addSubquery(regAuthForUsrGrpSubqFilter);
        // filter for the user group query
        final GenericUserGroup genericUserGroupTemplate = new GenericUserGroup();
        //noinspection unchecked
        genericUserGroupTemplate.addSelectAttribute("GenericUserGroup");
        // Final stage: user groups whose ID is found by the relation subquery. For example, groups
        // {5, 7}, authority 10 with admin group 5, and relations 10 to 20 and 10 to 21 give user
        // groups 20 and 21.
        try {
            genericUserGroupTemplate.addCondition(
                    "genericUserGroupId",
                    12,
                    regAuthUsrGrpRelSubquery);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for genericUserGroupId"
                            + " to find user groups for whose members the registration "
                            + "authorities of user ID "
                            + userId
                            + " are allowed to issue certificates "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }

        // A failure building any stage is rethrown as a ServiceException naming the column, user
        // and org; only this call touches the database.
        return new GenericUserGroupDao(requestContext, daoConfig).findMatching(
                genericUserGroupTemplate,
                connection);
    }

    /**
     * Clears the email group of all RegistAuth which match the given template
     *
     * @param regAuthTemplate The template used for matching
     * @param connection      The used connection
     * @throws SQLException      If a basic database operation fails
     * @throws DatabaseException If the query could not be passed correctly to the server
     * @throws ServiceException  If a database operation fails
     */
    public void clearEmailGroupIds(@NotNull final RegistAuth regAuthTemplate,
                                   final Connection connection) throws SQLException, DatabaseException, ServiceException {
        // Takes any RegistAuth template, so an empty template matches and clears every authority
        // that findMatching returns for it.
        Objects.requireNonNull(regAuthTemplate, "Cannot delete emailGroupID in RegistAuth. "
                + "Given RegistAuth must not be null.");
        final List<RegistAuth> registAuthList = findMatching(regAuthTemplate, connection);

        for (final RegistAuth registAuth : registAuthList) {
            // The old record used to select the row for the update holds only the ID, so exactly
            // this one authority is updated.
            final RegistAuth oldRegistAuth = new RegistAuth();
            oldRegistAuth.setId(registAuth.getId());

            // Only emailgroupid is named as the selected attribute before it is set to null; the
            // other fields of the loaded record are left as loaded.
            registAuth.setSelectedAttributes("emailgroupid");
            registAuth.setEMailGroupId(null);

            updateMatching(registAuth, oldRegistAuth, connection);
        }
    }

    /**
     * Deletes every authority whose admin group is the given one, together with all of its
     * relation rows; a null ID throws NullPointerException.
     */
    public void deleteByAdminUserGroupId(@NotNull Long adminUserGroupId,
                                         Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(adminUserGroupId, "Cannot delete RegistAuth by given "
                + "AdminUserGroupID. Given genericUserGroupID must not be null.");

        final RegistAuth registAuthTemplate = new RegistAuth();
        registAuthTemplate.setAdminUserGroupId(adminUserGroupId);
        final List<RegistAuth> registAuthList = findMatching(registAuthTemplate, connection);

        // For each authority, relation rows go first: certificate profiles, user groups, LDAP
        // directories, then smart card profiles. Only then is the authority deleted, so no
        // relation row is left pointing at a removed authority.
        for (final RegistAuth registAuth : registAuthList) {

            // removing all certificate profile relations
            final RegAuthCrtProfDao regAuthCrtProfDao = new RegAuthCrtProfDao(requestContext, daoConfig);
            final RegAuthCrtProf regAuthCrtProfTemplate = new RegAuthCrtProf();
            regAuthCrtProfTemplate.setRegistAuthId(registAuth.getId());
            // Each template holds only the authority ID, so all relation rows of that authority
            // are deleted, not just one.
            regAuthCrtProfDao.delete(regAuthCrtProfTemplate, connection);

            // removing all user group relations
            final RegAuthForUsrGrpDao regAuthUsrGrpDao = new RegAuthForUsrGrpDao(requestContext, daoConfig);
            final RegAuthForUsrGrp regAuthUsrGrpTemplate = new RegAuthForUsrGrp();
            regAuthUsrGrpTemplate.setRegistAuthId(registAuth.getId());
            regAuthUsrGrpDao.delete(regAuthUsrGrpTemplate, connection);

            // removing all LDAP directory relations
            final RegAuthExtLdapDrDao regAuthExtLdapDrDao = new RegAuthExtLdapDrDao(requestContext, daoConfig);
            final RegAuthExtLdapDr regAuthExtLdapDrTemplate = new RegAuthExtLdapDr();
            regAuthExtLdapDrTemplate.setRegistAuthId(registAuth.getId());
            regAuthExtLdapDrDao.delete(regAuthExtLdapDrTemplate, connection);

            // removing all to smart card profile assigned Reg Auth.
            final RegASmartCrdProfDao regASmartCardProfDao = new RegASmartCrdProfDao(requestContext, daoConfig);
            final RegASmartCrdProf regASmartProfTemplate = new RegASmartCrdProf();
            regASmartProfTemplate.setRegistAuthId(registAuth.getId());
            // No transaction is opened here; if a delete fails midway, what has already been
            // removed depends on the caller's connection handling.
            regASmartCardProfDao.delete(regASmartProfTemplate, connection);

            // removing the registration authority itself
            delete(registAuth, connection);
        }
    }

    /**
     * Find all LDAP directories in which the registration authorities of the given {@link ServerSession} search.
     *
     * @param session A session
     * @param connection   An open connection
     * @return A list of directory IDs
     * @throws ServiceException If the operation fails
     * @throws SQLException     If the operation fails
     */
    public List<Long> findLdapDirectoryIds(
            final ServerSession session,
            final Connection connection) throws ServiceException, SQLException {

        // The same null checks and the same group collection as the user-group lookup apply here;
        // only the last two query stages differ.
        Objects.requireNonNull(session,
                "Cannot get the list of LDAP directories in which the registration "
                        + "authorities of session user may search: "
                        + "Session is null.");
        Objects.requireNonNull(session.getOrgId(),
                "Cannot get the list of LDAP directories in which the registration "
                        + "authorities of session user may search: "
                        + "Org ID is null.");
        Objects.requireNonNull(session.getUserId(),
                "Cannot get the list of LDAP directories in which the registration "
                        + "authorities of session user may search: "
                        + "UserIdId is null.");
        final Long orgId = session.getOrgId();
        final Long userId = session.getUserId();

        Logger.logInfo("Get the list LDAP directories in which the registration "
                + "authorities of user ID "
                + userId
                + " may search.");

        // check if the user is a member of the directory groups and find those groups
        final DirectoryServices directoryServices =
                DirectoryServices
                        .forSession(session)
                        .refresh();

        // Nested directory groups count here as well, so both lookups see the same group set for a
        // user.
        final boolean useNestedDirectoryGroups = true;

        final Set<Long> userDirectoryGroupIds = new HashSet<>();
        for (DirectoryGroup directoryGroup : directoryServices.findGroupsForUserId(
                userId,
                connection,
                useNestedDirectoryGroups)) {
            Logger.logSevere("RA LDAP lookup: The userId "
                    + userId
                    + " is member of the group "
                    + directoryGroup
                    + ".");
            if (directoryGroup.getGenericUserGroupId().isPresent()) {
                userDirectoryGroupIds.add(directoryGroup.getGenericUserGroupId().get());
            } else {
                Logger.logError("RA LDAP lookup: The userId "
                        + userId
                        + " is member of the group "
                        + directoryGroup
                        + " which lacks a generic user group ID.");
            }
        }

        // With no mapped group, the chain below matches nothing and an empty ID list is returned.
        if (userDirectoryGroupIds.isEmpty()) {
            // Invalid dummy ID to match no entry
            userDirectoryGroupIds.add(-1L);
        }

        // subquery to find the authorized admin groups
        final RegistAuth registAuthSubquery = new RegistAuth();
        // First stage, the same as in the user-group lookup: authorities administered by one of
        // the user's groups.
        try {
            registAuthSubquery.addCondition(
                    "adminUserGroupID",
                    12,
                    userDirectoryGroupIds);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for adminUserGroupID"
                            + " to find LDAP directories in which the registration "
                            + "authorities of user ID "
                            + userId
                            + " may search "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }
        //noinspection unchecked
        registAuthSubquery.addSelectAttribute("RegistAuth");
        final RegistAuth registAuthSubqFilter = new RegistAuth();
        registAuthSubqFilter.setId(1L);
        registAuthSubquery.addSubquery(registAuthSubqFilter);

        // subquery to find assigned LDAP domain
        final RegAuthExtLdapDr regAuthExtLdapDirSubquery = new RegAuthExtLdapDr();
        //noinspection unchecked
        regAuthExtLdapDirSubquery.addSelectAttribute("RegAuthExtLdapDr");
        // Second stage: LDAP directory relation rows of those authorities, taken from the relation
        // table instead of the user group one.
        try {
            regAuthExtLdapDirSubquery.addCondition(
                    "registAuthId",
                    12,
                    registAuthSubquery);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for registAuthId"
                            + " to find LDAP directories in which the registration "
                            + "authorities of user ID "
                            + userId
                            + " may search "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }
        // The relation filter sets the external directory ID, which the final directory condition
        // compares against.
        final RegAuthExtLdapDr regAuthExtLdapDirFilter = new RegAuthExtLdapDr();
        regAuthExtLdapDirFilter.setExtLdapDirId(1L);
        regAuthExtLdapDirSubquery.addSubquery(regAuthExtLdapDirFilter);

        // filter for the directory query
        final ExtLdapDir extLdapDirTemplate = new ExtLdapDir();
        // Only directories flagged active are returned, even when an authority is linked to an
        // inactive one.
        extLdapDirTemplate.setActive(Boolean.TRUE);
        //noinspection unchecked
        extLdapDirTemplate.addSelectAttribute("ExtLdapDir");
        // Final stage: active directories whose ID is found by the relation subquery. For example,
        // authority 10 linked to directories 3 and 4, where only 3 is active, gives [3].
        try {
            extLdapDirTemplate.addCondition(
                    "extLdapDirId",
                    12,
                    regAuthExtLdapDirSubquery);
        } catch (final DatabaseException e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for userGroupId"
                            + " to find LDAP directories in which the registration "
                            + "authorities of user ID "
                            + userId
                            + " may search "
                            + "in org with ID '"
                            + orgId
                            + "': "
                            + e.getMessage(), e);
        }

        final List<ExtLdapDir> dirList =
                new ExtLdapDirMetadata(requestContext, daoConfig).findMatching(
                        extLdapDirTemplate,
                        connection);

        // Only the IDs are returned, in the order findMatching gives the directories.
        final List<Long> dirIdList = new ArrayList<>();
        for (final ExtLdapDir extLdapDir : dirList) {
            dirIdList.add(extLdapDir.getId());
        }
        return dirIdList;
    }

    /**
     * Looks up, through a subquery on the certificate profile relation table, an authority that
     * may use the given certificate profile.
     */
    public RegistAuth findByCertProfileId(final Long certProfileId,
                                          final Connection connection) throws ServiceException, SQLException {
        final RegAuthCrtProf regAuthCertProfTemplate = new RegAuthCrtProf();
        regAuthCertProfTemplate.setCertProfileId(certProfileId);

        //noinspection unchecked
        regAuthCertProfTemplate.addSelectAttribute("RegAuthCrtProf");
        // This subquery's filter sets the authority ID field, which the authority condition below
        // compares against.
        final RegAuthCrtProf regAuthCertProfSubqFilter = new RegAuthCrtProf();
        regAuthCertProfSubqFilter.setRegistAuthId(0L);
        regAuthCertProfTemplate.addSubquery(regAuthCertProfSubqFilter);

        final RegistAuth registAuthTemplate = new RegistAuth();
        // Here any exception, not only DatabaseException, is wrapped as a ServiceException naming
        // the profile ID.
        try {
            registAuthTemplate.addCondition(
                    "registAuthId",
                    12,
                    regAuthCertProfTemplate);
        } catch (final Exception e) {
            throw new ServiceException(
                    "Cannot set pattern IN condition for registAuthId"
                            + " to find a registration authorities "
                            + "that can use the certificate profile "
                            + "with ID "
                            + certProfileId
                            + "'"
                            + ": "
                            + e.getMessage(), e);
        }
        final List<RegistAuth> regAuthList = findMatching(registAuthTemplate, connection);

        // Returns null when no authority is linked to the profile; with several, only the first
        // one from findMatching is returned.
        if (regAuthList.isEmpty()) {
            return null;
        } else {
            return regAuthList.get(0);
        }
    }

}
