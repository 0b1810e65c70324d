package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ca.certmanage.bo.RegAuthForUsrGrp;
import welroren.mobile.bo.ExtLdapAutoGroup;
import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcClientUsrGroup;
import welroren.mobile.bo.SamlAutoGroup;
import welroren.mobile.bo.SamlSPUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.SecPKIAdmin;
import welroren.user.bo.Group;
import welroren.user.bo.GrpTmpltGenGrp;
import welroren.user.bo.SignUpConfUsrGrp;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserGroupAgent;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserRole;
import welroren.workflow.bo.DataItemAccess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.SoftSignUserGrp;
import welroren.workflow.bo.UserGroupIpRange;
import welroren.workflow.bo.WflContextGrps;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

public class GenericUserGroupDao extends BaseDao<GenericUserGroup> {

    public GenericUserGroupDao(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected GenericUserGroup newEntity() {
        return new GenericUserGroup();
    }

    /**
     * Checks if user is in group - regardless if group is local or external.
     *
     * @param userAttributes         id of user
     * @param genericUserGroup  generic usergroup
     * @param orgId            orgId of the user
     * @param con              database connection
     * @return true if user is member of group
     * @throws ServiceException if the check failed
     */
    @Deprecated
    public boolean isMember(SecSignID userAttributes, GenericUserGroup genericUserGroup, Long orgId, Connection con, boolean rethrowExceptions) throws ServiceException {
        // Everything below is caught by the catch block, including the ServiceException for an org
        // mismatch. With rethrowExceptions false, a mismatch or any failure is logged and reported
        // as "not a member".
        try {
            final boolean firstParty = genericUserGroup.isLocal();
            // Local groups are checked through UserRole by user id. External groups are checked by
            // user name against the external group.
            if (firstParty) {
                return new UserRoleDao(requestContext, daoConfig)
                        .isMember(userAttributes.getUserIdId(), genericUserGroup.getReferenceId(), con);
            } else {
                ExtUserGroupMapper extUserGroupDao = new ExtUserGroupMapper(requestContext, daoConfig);
                ExtUserGroup extUserGroup = extUserGroupDao.findById(genericUserGroup.getReferenceId(), con);
                // the external group must belong to the given org
                if (!extUserGroup.getOrgId().equals(orgId)) {
                    throw new ServiceException("Cannot check if user is member of external group. Org ID is different.");
                }
                return !DirectoryServices.forOrgId(orgId, con).findExternalUserGroups(userAttributes.getUserName(), null,
                        group -> extUserGroup.getName().equals(group.getName()), true, con, true).isEmpty();
            }
        } catch (Exception e) {
            String msg = "Could not check if user is member of group '" + genericUserGroup + "': " + e.getMessage();
            Logger.logStackTrace(e);
            if (rethrowExceptions) {
                throw new ServiceException(msg, e);
            } else {
                Logger.logWarning(msg);
                return false;
            }
        }
    }

	/**
	 * Finds all generic user groups of the given org.
	 *
	 * @param orgId the orgId
	 */
	public List<GenericUserGroup> findByOrgId(@NotNull Long orgId, Connection con) throws SQLException {
		Objects.requireNonNull(orgId, "Cannot get GenericUserGroups. Given orgID must not be null.");
		final GenericUserGroup qbe = new GenericUserGroup();
		qbe.setOrgId(orgId);
		return findMatching(qbe, con);
	}

    /**
     * Finds ids of generic usergroups that reference a user group of the given user.
     *
     * @param userIdId the id of the user object.
     * @param localOnly when set to true, only generic usergroups of type 1 (local) are included; otherwise all types.
     * @param con database connection
     * @return a list of ids of the references, can be empty but never null.
     */
    public List<Long> findIdsByUserId(Long userIdId, boolean localOnly, Connection con) throws ServiceException, SQLException {
        // Rejected before any query is built, so a null user yields a ServiceException rather than
        // a query without a user condition.
        if (userIdId == null) {
            throw new ServiceException("Cannot get generic usergroup ids. UserIdId is null.");
        }
        // non-null values in a select list pattern mark the selected columns
        UserRole columns = new UserRole();
        columns.setUserGroupId(1L);
        UserRole userRolePattern = new UserRole();
        userRolePattern.setUserIdId(userIdId);
        userRolePattern.setSelectPattern(columns);
        userRolePattern.setTableName("UserRole");

        // The outer select list holds only the id column, since the result is reduced to ids by
        // toIds.
        final GenericUserGroup sl = new GenericUserGroup();
        sl.setId(Long.valueOf(1L));
        final GenericUserGroup qbe = new GenericUserGroup();
        qbe.setSelectPattern(sl);
        // Without localOnly no type condition is set, so every type whose referenceId appears in
        // the nested select is returned.
        if (localOnly) {
            qbe.setTypeId(Long.valueOf(GenericUserGroup.TYPE_LOCAL));
        }
        // referenceId is matched against the nested UserRole select. The generic groups returned
        // are therefore those whose reference is a group the user has a role in.
        try {
            qbe.addCondition("referenceId", 12, userRolePattern);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set QBEPattern IN for nested sql statement: " + e.getMessage(), e);
        }
        List<GenericUserGroup> groups = findMatching(qbe, con);
        return toIds(groups);
    }

    /**
     * Find the exactly one generic user group by type and reference.
     *
     * @param type the type, 1 for a local user group, 2 for an external user group
     * @param referenceId the id of the underlying group.
     * @param orgId the org id
     * @return the group or null if none found.
     */
    public GenericUserGroup findByReference(Long type, Long referenceId, Long orgId, Connection con) throws ServiceException {
        final GenericUserGroup qbe = new GenericUserGroup();
        qbe.setTypeId(type);
        qbe.setReferenceId(referenceId);
        qbe.setOrgId(orgId);

        try {
            List<GenericUserGroup> groups = findMatching(qbe, con);
            // No match returns null. Several matches are tolerated: a warning is logged and the
            // first element of the result is returned.
            if (CollectionUtils.isEmpty(groups)) {
                return null;
            }
            if (groups.size() > 1) {
                Logger.logWarning("More than one generic user group was found which references this the group: " + referenceId + " with type: " + type);
            }
            return groups.get(0);
        } catch (SQLException e) {
            throw new ServiceException("Error while fetching/creating underlying GenericUserGroup for " + this, e);
        }
    }

    /**
     * Get the exactly one generic user group by type and reference or create a new one.
     *
     * @param type the type, 1 for a local user group, 2 for an external user group
     * @param referenceId the id of the underlying group.
     * @param name the user group name
     * @param orgId the org id
     */
    public GenericUserGroup getOrCreate(Long type, Long referenceId, String name, Long orgId, Connection con) throws ServiceException, SQLException, MaxLengthException, DatabaseException {
        // An existing group is returned as is. The given name is used only when a new row is
        // created and never renames an existing one.
        GenericUserGroup genericUserGroup = findByReference(type, referenceId, orgId, con);
        if (genericUserGroup != null) {
            return genericUserGroup;
        }
        genericUserGroup = new GenericUserGroup();
        genericUserGroup.setOrgId(orgId);
        genericUserGroup.setName(name);
        genericUserGroup.setTypeId(type);
        genericUserGroup.setReferenceId(referenceId);
        create(genericUserGroup, con);
        return genericUserGroup;
    }

    /**
     * Rename a generic user group
     *
     * @param oldName the old name that should be replaced
     * @param newName the new name that should be the result
     * @param orgId the org id
     * @return the count of updated DB entries.
     */
    public long renameByName(@NotNull String oldName, @NotNull String newName, @NotNull Long orgId, Connection con) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(orgId, "Cannot rename generic usergroup. Orgid is null.");
        Objects.requireNonNull(oldName, "Cannot rename generic usergroup. Old usergroup name is null.");
        Objects.requireNonNull(newName, "Cannot rename generic usergroup. New usergroup name is null.");

        // Every group in the org with exactly the old name is renamed, so the returned count may
        // be 0 or greater than 1.
        GenericUserGroup qbe = new GenericUserGroup();
        qbe.setName(oldName);
        qbe.setOrgId(orgId);
        GenericUserGroup updateFields = new GenericUserGroup();
        updateFields.setName(newName);

        return updateMatching(updateFields, qbe, con);
    }

    /**
     * Rename a generic user group by means of an ID.
     *
     * @param id the id that should be updated
     * @param newName the new name that should be the result
     * @param orgId the org id
     * @return the count of updated DB entries.
     */
    public long renameById(@NotNull Long id, @NotNull String newName, @NotNull Long orgId, Connection con) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(orgId, "Cannot rename generic usergroup. Orgid is null.");
        Objects.requireNonNull(id, "Cannot rename generic usergroup. Genric usergroup id is null.");
        Objects.requireNonNull(newName, "Cannot rename generic usergroup. New usergroup name is null.");

        // The org condition restricts the update, so an ID from another org updates nothing and
        // returns 0.
        GenericUserGroup qbe = new GenericUserGroup();
        qbe.setId(id);
        qbe.setOrgId(orgId);
        GenericUserGroup updateFields = new GenericUserGroup();
        updateFields.setName(newName);

        return updateMatching(updateFields, qbe, con);
    }

    /**
     * Convenience wrapper for {@link #findByReference(Long, Long, Long, Connection)}.
     */
    public GenericUserGroup lookupByReference(Long type, Long referenceId, Long orgId, Connection con) throws ServiceException {
        return findByReference(type, referenceId, orgId, con);
    }

	/**
	 * Get the list of generic user groups by type and reference.
	 *
	 * @param referenceId the id of the underlying group.
	 * @param typeId the type, 1 for a local user group, 2 for an external user group
	 * @param orgId the orgId
	 */
	final List<GenericUserGroup> findAllByReference(@NotNull Long referenceId, @NotNull Long typeId, @NotNull Long orgId, Connection con) throws SQLException {
		Objects.requireNonNull(referenceId, "Cannot get GenericUserGroups. Given referenceID must not be null.");
		Objects.requireNonNull(typeId, "Cannot get GenericUserGroups. Given typeID must not be null.");
		Objects.requireNonNull(orgId, "Cannot get GenericUserGroups. Given orgID must not be null.");
		final GenericUserGroup qbe = new GenericUserGroup();
		qbe.setReferenceId(referenceId);
		qbe.setTypeId(typeId);
		qbe.setOrgId(orgId);
		return findMatching(qbe, con);
	}

    /**
     * @param group generic user group
     * @return the underlying group instance
     * @throws SQLException in case of an database error
     * @throws ServiceException in case of unexpected errors
     */
    public Group resolveGroup(GenericUserGroup group, Connection con) throws SQLException, ServiceException {
        // Any type other than local is resolved as an external group.
        final boolean firstParty = group.isLocal();
        if (firstParty) {
            return DaoFactory.getDao(UserGroupDao.class).findById(group.getReferenceId(), con);
        } else {
            return DaoFactory.getDao(ExtUserGroupMapper.class).findById(group.getReferenceId(), con);
        }
    }

    /**
     * @param genericUserGroupId id of generic usergroup
     * @return the underlying group instance
     * @throws SQLException in case of an database error
     * @throws ServiceException in case of unexpected errors
     */
    public Group resolveGroupById(Long genericUserGroupId, Connection con) throws SQLException, ServiceException {
        final GenericUserGroup genericGroup = findById(genericUserGroupId, con);
        return resolveGroup(genericGroup, con);
    }

    /**
     * For the given user group id the corresponding generic user group objects are retrieved.
     *
     * @param groupId the user group id
     * @param con an connection to the database
     * @return the generic group objects is referenced by given user group or an empty list
     * @throws SQLException is thrown in case of an db errors
     * @throws ServiceException if the findByIds fails
     */
    public List<GenericUserGroup> findByUserGroupId(Long groupId, Long orgId, Connection con) throws SQLException, ServiceException {
        Long[] ids = new Long[] { groupId };
        final List<Long> groupIds = CollectionUtils.asList(ids);
        return findByIds(groupIds, orgId, con);
    }

    /**
     * Find local generic user groups referenced by given user group ids.
     *
     * @param ids user group ids
     * @param orgId the search is limited to this org; must not be null
     * @param con an connection to the database
     * @return the generic group objects is referenced by one of the given user group ids or an empty list
     * @throws SQLException is thrown in case of an db errors
     */
    @NotNull
    public List<GenericUserGroup> findByIds(List<Long> ids, Long orgId, Connection con) throws SQLException, ServiceException {
        // A null org is a ServiceException. An empty or null id list returns an empty list without
        // querying.
        if (orgId == null) {
            throw new ServiceException("Cannot find user groups by user group id list. OrgId is null.");
        } else if (CollectionUtils.isEmpty(ids)) { // there cannot be any valid group links
            return Collections.emptyList();
        } else {
            final GenericUserGroup qbeTemplate = new GenericUserGroup();
            // Only local groups, type 1, are searched, so external groups with the same reference
            // id are never returned.
            qbeTemplate.setTypeId(Long.valueOf(GenericUserGroup.TYPE_LOCAL));
            qbeTemplate.setOrgId(orgId);
            // One id uses a plain equality condition. Several ids go through a pattern condition
            // on referenceId.
            if (CollectionUtils.sizeOf(ids) == 1) {
                qbeTemplate.setReferenceId(ids.get(0));
            } else {
                try {
                    qbeTemplate.addCondition("referenceId", 12, ids);
                } catch (DatabaseException e) {
                    throw new ServiceException("Cannot set pattern condition for referenceId in table GenericUserGroup: " + e.getMessage(), e);
                }
            }
            return findMatching(qbeTemplate, con);
        }
    }

    /**
     * Loads a list of generic user group instances by an auth type.
     *
     * @param authType the login type, 1 to 7
     * @param orgId the organization id
     * @param con db connection
     * @return a non-null list with generic user groups or an empty list
     */
    @NotNull
    public List<GenericUserGroup> findByAuthType(Long authType, Long orgId, Connection con) throws SQLException {
        final GenericUserGroup qbe = new GenericUserGroup();
        qbe.setOrgId(orgId);
        // authType is unboxed, so null throws a NullPointerException. Values outside 1 to 7 leave
        // the name unset, so only the org condition applies and every group of the org is
        // returned.
        switch (authType.intValue()) {
            case 1:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_SECSIGNID_TWO_FACTOR.getDescription());
                break;
            case 2:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_PWD.getDescription());
                break;
            case 3:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_TWOSTEP_PWD_SECSIGNID.getDescription());
                break;
            case 4:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_MAIL_OTP_WITH_PW.getDescription());
                break;
            case 5:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_TOTP_WITH_PW.getDescription());
                break;
            case 6:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_FIDO_WITH_PW.getDescription());
                break;
            case 7:
                qbe.setName(DefaultUserGroupName.AUTH_GROUP_FIDO.getDescription());
                break;
        }
        return findMatching(qbe, con);
    }

    /**
     * Delete the generic user group with given ID. This method also deletes dependent objects.
     *
     * @param id primary key of the generic usergroup to be deleted
     * @param orgId the org id
     * @throws ServiceException if the entity could not be deleted.
     */
    public void deleteById(@NotNull Long id, @NotNull Long orgId, Connection con) throws ServiceException {
        Objects.requireNonNull(id, "Cannot delete GenericUserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup. Given orgID must not be null.");
        // The org cache is refreshed only after the deletion has completed. Any failure from
        // either step is wrapped in one ServiceException.
        try {
            deleteUserGroup(id, orgId, true, con);
            DirectoryServices.reload(orgId, con);
        } catch (RestException | DatabaseException | SQLException | ServiceException e) {
            throw new ServiceException("Error while deleting GenericUserGroup with ID " + id + '.', e);
        }
    }

    /**
     * Delete an UserGroup or GenericUserGroup and cleanup all references.
     *
     * @param groupId The ID of the group
     * @param orgId The organization ID of the group
     * @param generic True if it is generic userGroup
     * @param con Connection
     * @return Number of deleted groups
     */
    public long deleteUserGroup(@NotNull Long groupId, @NotNull Long orgId, boolean generic, Connection con)
            throws ServiceException, SQLException, DatabaseException, RestException {
        Objects.requireNonNull(groupId, "Cannot delete UserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete UserGroup. Given orgID must not be null.");

        // The org's workflow configuration decides which optional cleanup steps run below.
        WorkflowConf workflowConf = ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId);

        // Delete workflows in final state if configured
        deleteFinishedWorkflows(groupId, workflowConf, new HashSet<>(), generic, con);

        // Collect affected signers
        final WflPfStepSigner defaultQbe = new WflPfStepSigner();
        if (generic) {
            defaultQbe.setGenericUserGroupId(groupId);
        } else {
            defaultQbe.setUserGroupId(groupId);
        }
        PortfolioStepSignerDao signerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
        List<WflPfStepSigner> signers = signerDao.findMatching(defaultQbe, con);

        // Clean all references to group
        if (generic) {
            // Clean references to generic group id
            cleanupGenericReferences(groupId, workflowConf, con);
        } else {
            // Clean references
            cleanupUserGroupReferences(groupId, orgId, workflowConf, con);
        }

        // Remove user group
        long res;
        // The generic row is matched by id. The local UserGroup row is matched by id and org.
        if (generic) {
            GenericUserGroup groupDef = new GenericUserGroup();
            groupDef.setId(groupId);
            res = deleteMatching(groupDef, con);
        } else {
            UserGroup groupDef = new UserGroup();
            groupDef.setId(groupId);
            groupDef.setOrgId(orgId);
            res = DaoFactory.getDao(UserGroupDao.class).deleteByExample(groupDef, con);
        }

        // update steps
        for (WflPfStepSigner signer : signers) {
            StepHolder stepHolder = new StepHolder();
            WorkflPortfolio wp = DaoFactory.getDao(PortfolioMapper.class).findPortfolio(signer.getPortfolioId(), con);
            WorkflPfStep step = DaoFactory.getDao(WorkflPfStepMapper.class).findStep(signer.getWorkflPfStepId(), con);
            stepHolder.setStep(step);
            ServiceLocator.getInstance().getService(WorkflowService.class).processStep(wp, step, stepHolder);
        }

        Logger.logInfo("GenericUserGroup with ID "+groupId+ " deleted successfully. ");
        return res;
    }

    private final void cleanupGenericReferences(@NotNull Long genericUserGroupId, @NotNull WorkflowConf workflowConf, Connection con) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(genericUserGroupId, "Cannot handle references of GenericUserGroup deletion. Given ID must not be null.");
        Objects.requireNonNull(workflowConf, "Cannot handle references of GenericUserGroup deletion. Given WorkflowConfig must not be null.");

        // may not be referenced anymore
        clearWorkflowReferences(genericUserGroupId, true, con);

        // optional cleanup operations
        if (workflowConf.getBooleanValue("groupDeletion_setPlaceholders")) {
            // placeholder
            DaoFactory.getDao(PortfolioStepSignerDao.class).convertGroupSignersToPlaceholders(genericUserGroupId, Boolean.TRUE, con);
            DaoFactory.getDao(WorkflStepSignerDao.class).replaceGroupSignersWithPlaceholders(genericUserGroupId, Boolean.FALSE, con);
        }

        // delete
        deleteReferencingObject(new ProcureGrpMapper(requestContext, daoConfig), genericUserGroupId, WflProcureGrps::new, true, con);
        // A RestException from group sync aborts the remaining cleanup and is rethrown as a
        // ServiceException.
        try {
            ServiceLocator.getInstance().getService(EMailGroupService.class).deleteGroupMappingsForUserGroup(genericUserGroupId);
        } catch (RestException e) {
            throw new ServiceException(e.getMessage(), e);
        }
        deleteReferencingObject(new ExtLdapAutoGroupDao(requestContext, daoConfig), genericUserGroupId, ExtLdapAutoGroup::new, true, con);

        deleteReferencingObject(new OidcAutoGroupDao(requestContext, daoConfig), genericUserGroupId, OidcAutoGroup::new,true, con);
        deleteReferencingObject(new SamlAutoGroupDao(requestContext, daoConfig), genericUserGroupId, SamlAutoGroup::new,true, con);

        deleteReferencingObject(new RegAuthForUsrGrpDao(requestContext, daoConfig), genericUserGroupId, RegAuthForUsrGrp::new, true, con);
        deleteReferencingObject(new WflContextGrpsDao(requestContext, daoConfig), genericUserGroupId, WflContextGrps::new, true, con);
        deleteReferencingObject(new PresetGroupDao(requestContext, daoConfig), genericUserGroupId, WflPresetGrps::new, true, con);

        SoftSignUserGrp del = new SoftSignUserGrp();
        del.setUserGroupId(genericUserGroupId);
        new SoftSignUserGrpService(requestContext, daoConfig).delete(del, con);

        deleteReferencingObject(new GrpTmpltGenGrpDao(requestContext, daoConfig), genericUserGroupId, GrpTmpltGenGrp::new, true, con);
        GenericGroupCleanupDao cleanupDao = new GenericGroupCleanupDao(this.requestContext, this.daoConfig);
        cleanupDao.deleteByGenericUserGroupId(genericUserGroupId, con);

        new RegistAuthDao(this.requestContext, this.daoConfig).deleteByAdminUserGroupId(genericUserGroupId, con);
    }

    /**
     * All references to UserGroup (local usergroups only) will be removed.
     */
    private static void cleanupUserGroupReferences(@NotNull Long userGroupId, @NotNull Long orgId, @NotNull WorkflowConf workflowConf,
                                                   Connection con) throws ServiceException, SQLException, DatabaseException {
        Objects.requireNonNull(userGroupId, "Cannot handle references of UserGroup deletion. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot handle references of UserGroup deletion. Given orgID must not be null.");
        Objects.requireNonNull(workflowConf, "Cannot handle references of UserGroup deletion. Given WorkflowConfig must not be null.");

        // delete references from other business objects
        deleteReferencingObject(DaoFactory.getDao(DataItemAccessDao.class), userGroupId, DataItemAccess::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(ProcessAccessDao.class), userGroupId, ProcessAccess::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(UserRoleDao.class), userGroupId, UserRole::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(UserGroupAgentDao.class), userGroupId, UserGroupAgent::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(UserGroupAttributeDao.class), userGroupId, UserGroupAttribute::new, false, con);
        DaoFactory.getDao(UserGroupBindingDao.class).deleteByUserGroupId(userGroupId, con);
        deleteReferencingObject(DaoFactory.getDao(SamlSPUserGroupDao.class), userGroupId, SamlSPUserGroup::new, false, con);

        deleteReferencingObject(DaoFactory.getDao(OidcClientAuthorizer.class), userGroupId, OidcClientUsrGroup::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(UserGroupIpRangeDao.class), userGroupId, UserGroupIpRange::new, false, con);
        deleteReferencingObject(DaoFactory.getDao(SignUpConfUsrGrpDao.class), userGroupId, SignUpConfUsrGrp::new, false, con);

        // set column default usergroup id in SecPKIAdmin to null
        SecPKIAdmin secPKIAdmin = new SecPKIAdmin();
        secPKIAdmin.setDefaultUserGroupId(userGroupId);
        SecPKIAdminDao secPKIAdminDao = DaoFactory.getDao(SecPKIAdminDao.class);
        List<SecPKIAdmin> secPKIAdmins = secPKIAdminDao.findMatching(secPKIAdmin, con);
        for (SecPKIAdmin admin : secPKIAdmins) {
            SecPKIAdmin updateAdmin = new SecPKIAdmin();
            updateAdmin.setDefaultUserGroupId((Long)null);
            // The column is listed explicitly because a null field alone would not be written.
            updateAdmin.setNullAttributes("defaultUserGroupId");
            secPKIAdminDao.updateMatching(updateAdmin, admin, con);
        }

        // may not be referenced anymore
        clearWorkflowReferences(userGroupId, false, con);

        // optional cleanup operations
        if (workflowConf.getBooleanValue("groupDeletion_setPlaceholders") ||
                workflowConf.getBooleanValue("groupDeletion_forceDeleteReferences")) {
            // placeholder
            Logger.logInfo("Trying to replace UserGroup with ID " + userGroupId + " in WflPfStepSigner with placeholders.");
            DaoFactory.getDao(PortfolioStepSignerDao.class).convertGroupSignersToPlaceholders(userGroupId, Boolean.FALSE, con);

            // placeholder for WorkflStepSigner
            Logger.logInfo("Trying to replace UserGroup with ID " + userGroupId + " in WorkflStepSigner with placeholders.");
            DaoFactory.getDao(WorkflStepSignerDao.class).replaceGroupSignersWithPlaceholders(userGroupId, Boolean.TRUE, con);
        }

        // remove usergroup and all bound genericUserGroups
        DaoFactory.getDao(GenericUserGroupDao.class).deleteLocalBound(userGroupId, orgId, con);
    }

    private static void deleteFinishedWorkflows(@NotNull Long groupId,
                                                @NotNull WorkflowConf workflowConf,
                                                @NotNull Set<Long> portfoliosToBeDeleted,
                                                boolean generic, Connection dbCon) throws ServiceException, SQLException {
        Objects.requireNonNull(groupId, "Cannot delete workflows referencing given UserGroup. Given GenericUserGroupID must not be null.");
        Objects.requireNonNull(workflowConf, "Cannot delete workflows referencing given UserGroup. Given WorkflowConfig must not be null.");
        Objects.requireNonNull(portfoliosToBeDeleted, "Cannot delete workflows referencing given UserGroup. Given portfoliosToBeDeleted list must not be null.");

        // only done when configured
        if (!workflowConf.getBooleanValue("groupDeletion_forceDeleteFinished")) {
            return;
        }

        PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        // collect portfolios procure/responsible
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(WorkflPfObserverDao.class).findPortfolioIdsByGroupId(groupId, generic, dbCon));
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(PfManagerService.class).getPortfolioIdsByGroup(groupId, generic, dbCon));
        final WflPfStepSigner signerQbe = new WflPfStepSigner();
        if (generic) {
            signerQbe.setGenericUserGroupId(groupId);
        } else {
            signerQbe.setUserGroupId(groupId);
        }
        portfoliosToBeDeleted.addAll(DaoFactory.getDao(PortfolioStepSignerDao.class).findMatching(signerQbe, dbCon).stream()
                .map(WflPfStepSigner::getPortfolioId).collect(Collectors.toList()));

        // sort out pending workflows and delete
        Set<Long> portfoliosToDeleteFinal = new HashSet<>();
        for (Long portfolioId : portfoliosToBeDeleted) {
            WorkflPortfolio portfolio = portfolioDao.findPortfolio(portfolioId, dbCon);
            if (portfolio == null) {
                continue;
            }
            int workflStatus = portfolio.getStatus();
            if (WorkflPfStatusDao.isTerminated(workflStatus)) {
                portfoliosToDeleteFinal.add(portfolioId);
            }
        }
        for (Long portfolioId : portfoliosToDeleteFinal) {
            portfolioDao.deletePortfolio(portfolioId, dbCon);
        }
    }

    /**
     * Stores a new group; the database assigns its ID, which is set on the object.
     */
    private final void create(@NotNull GenericUserGroup obj, Connection con) throws ServiceException, DatabaseException, SQLException {
        if (obj.getId() != null) {
            throw new ServiceException("Cannot create GenericUserGroup. It already has the ID '" + obj.getId() + "'.");
        }
        super.insert(obj, con);
    }

    /**
     * Stores a new group under the ID it carries.
     */
    private final void createWithId(@NotNull GenericUserGroup obj, Connection con) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(obj.getId(), "Cannot create GenericUserGroup with ID. Its ID is null.");
        super.insert(obj, con);
    }

    private static List<Long> toIds(List<GenericUserGroup> groups) {
        return groups.stream().map(GenericUserGroup::getId).collect(Collectors.toList());
    }

    public void insert(@NotNull GenericUserGroup obj, Connection con) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(obj, "Cannot insert GenericUserGroup. Given GenericUserGroup must not be null.");
        final GenericUserGroup qbe = new GenericUserGroup();
        qbe.setId(obj.getId());
        // An explicit id that already exists is rejected. A null id skips the check.
        if (obj.getId() != null && countMatching(qbe, con) > 0) {
            throw new ServiceException("Cannot insert GenericUserGroup. GenericUserGroup with ID '" + obj.getId() + "' already exists in database.");
        }
        // a given ID is kept, otherwise a new one is generated
        if (obj.getId() == null) {
            create(obj, con);
        } else {
            createWithId(obj, con);
        }
    }

    /**
     * Find UserGroup bound GenericUserGroup and delete them.
     * UserGroup is deleted also in case of local bound setting. Checks for references are done.
     *
     * @param userGroupId the UserGroup ID to be deleted
     * @param orgId orgID
     */
    public void deleteLocalBound(@NotNull Long userGroupId, @NotNull Long orgId, Connection con) throws ServiceException {
        Objects.requireNonNull(userGroupId, "Cannot delete GenericUserGroup bound to local UserGroup. Given ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup bound to local UserGroup. Given orgID must not be null.");

        // delete GenericUserGroup
        GenericUserGroup group = findByReference(Long.valueOf(1L), userGroupId, orgId, con);
        if (group == null) {
            return;
        }
        try {
            deleteUserGroup(group.getId(), orgId, true, con);
        } catch (RestException | DatabaseException | SQLException | ServiceException e) {
            throw new ServiceException("Error while deleting GenericUserGroup with ID " + group.getId()  + '.', e);
        }
    }

    /**
     * Find external UserGroup bound GenericUserGroup and delete them.
     *
     * @param id internal id
     * @param orgId orgID
     */
    public void deleteExternalBound(@NotNull Long id, @NotNull Long orgId, Connection con) throws ServiceException {
        Objects.requireNonNull(id, "Cannot delete GenericUserGroup bound to external UserGroup. Given external UserGroup ID must not be null.");
        Objects.requireNonNull(orgId, "Cannot delete GenericUserGroup bound to external UserGroup. Given orgID must not be null.");

        // delete GenericUserGroup
        GenericUserGroup group = findByReference(Long.valueOf(2L), id, orgId, con);
        if (group == null) {
            return;
        }
        try {
            deleteUserGroup(group.getId(), orgId, true, con);
        } catch (RestException | DatabaseException | SQLException | ServiceException e) {
            throw new ServiceException("Error while deleting GenericUserGroup with ID " + group.getId()  + '.', e);
        }
    }

    /**
     * Sets all references in all workflow BOs to null.
     */
    private static void clearWorkflowReferences(@NotNull Long groupId, boolean generic, Connection con) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(groupId, "Cannot set WorkflowBOs referencing given Group to null. Given GroupID must not be null.");

        // The column name follows the generic flag. Generic ids clear genericUserGroupId, local
        // ids clear userGroupId.
        DaoFactory.getDao(WorkflAccessDao.class).clearReferences(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
        DaoFactory.getDao(WorkflAdminDao.class).clearReferences(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
        DaoFactory.getDao(WorkflowObserverDao.class).clearObserverReference(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
        DaoFactory.getDao(WorkflPfObserverDao.class).clearReferences(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
        DaoFactory.getDao(WorkflowManagerDao.class).clearManagerReference(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
        DaoFactory.getDao(PfManagerService.class).clearManagerReference(groupId, generic ? "genericUserGroupId" : "userGroupId", true, con);
    }

    /**
     * Generic deletion of referencing objects.
     * No references should exist after executing this method.
     */
    private static <T extends BusinessObject> void deleteReferencingObject(BaseDao<T> dbActionHandler, Long groupId, Supplier<T> newObjectProvider, boolean generic, Connection con) throws ServiceException {
        try {
            final T bo = newObjectProvider.get();
            Logger.logInfo("Trying to delete " + bo.getClass().getName() + " references to " + (generic ? "GenericUserGroup": "UserGroup") + " with ID " + groupId + '.');
            // the group id is set through the setter found by reflection
            ChatbotPropertyNames.findSetter(bo, generic ? "GenericUserGroupId": "UserGroupId").invoke(bo, groupId);
            dbActionHandler.deleteMatching(bo, con);
        } catch (Exception e) {
            throw new ServiceException("Error while deleting object referencing Group.", e);
        }
    }

    /**
     * Get human friendly group name of a generic group.
     *
     * @param genericUserGroupId generic group id
     * @param con connection
     * @return group name
     * @throws ServiceException in case of exceptions
     * @throws SQLException db error
     */
    public String getGroupName(Long genericUserGroupId, Connection con) throws ServiceException, SQLException {
        if (genericUserGroupId == null) {
            throw new ServiceException("Cannot get name of referenced usergroup. Generic usergroup id is null.");
        }

        Group group = resolveGroupById(genericUserGroupId, con);
        if (group == null) {
            throw new ServiceException("Did not find referenced group of generic usergroup with ID '" + genericUserGroupId + "'.");
        }

        return group.getName();
    }

    public long update(@NotNull GenericUserGroup obj, Connection con) throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(obj, "Cannot update GenericUserGroup. Given GenericUserGroup must not be null.");
        final GenericUserGroup qbe = new GenericUserGroup();
        qbe.setId(obj.getId());
        // A null id or an id with no row is rejected, so the update never runs without an id
        // condition.
        if (obj.getId() == null || countMatching(qbe, con) == 0) {
            throw new ServiceException("Cannot update GenericUserGroup. GenericUserGroup with ID '" + obj.getId() + "' not found.");
        }
        return updateMatching(obj, qbe, con);
    }

    /**
     * Find all user groups by their generic user group ids within one organization.
     *
     * @param ids generic usergroup ids
     * @param orgId organisation id
     * @param con database connection
     * @return list of user group entities
     * @throws ServiceException in case of exceptions
     * @throws SQLException in case of db errors
     */
    public List<UserGroup> findUserGroupsByGenericIds(List<Long> ids, @NotNull Long orgId, Connection con) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot get usergroup list for generic usergroup ids. OrgId is null.");

        // An empty or null id list returns an empty list without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        final GenericUserGroup qbeTemplate = new GenericUserGroup();
        // Only local groups are resolved. Generic ids of external groups produce no UserGroup.
        qbeTemplate.setTypeId(Long.valueOf(GenericUserGroup.TYPE_LOCAL));
        qbeTemplate.setOrgId(orgId);
        try {
            qbeTemplate.addCondition("genericUserGroupId", 12, ids);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set pattern condition for genericUserGroupId in table GenericUserGroup: " + e.getMessage(), e);
        }
        List<GenericUserGroup> genericGroups = findMatching(qbeTemplate, con);
        // No matching generic groups means the second query is skipped.
        if (genericGroups.isEmpty()) {
            return Collections.emptyList();
        }
        // Duplicate references are removed before they are used in the UserGroup query.
        List<Long> userGroupIds = genericGroups.stream()
                .map(GenericUserGroup::getReferenceId)
                .distinct()
                .collect(Collectors.toList());

        final UserGroupDao userGroupDao = new UserGroupDao(requestContext, daoConfig);
        final UserGroup groupQbe = new UserGroup();
        groupQbe.setOrgId(orgId);
        try {
            groupQbe.addCondition("userGroupId", 12, userGroupIds);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot set pattern condition for userGroupId in table UserGroup: " + e.getMessage(), e);
        }
        return userGroupDao.findByExample(groupQbe, con);
    }

    /**
     * See also {@link #findUserGroupsByGenericIds(List, Long, Connection)}.
     *
     * @param genericUserGroupId id of generic user group
     * @param orgId organization id
     * @param con database connection
     * @return the underlying group instance
     * @throws ServiceException in case of exceptions
     * @throws SQLException if the fetch failed
     */
    @Nullable
    public UserGroup findUserGroup(Long genericUserGroupId, Long orgId, Connection con) throws ServiceException, SQLException {
        // A single id reuses the list lookup. Only the first group found is returned.
        List<Long> ids = Collections.singletonList(genericUserGroupId);
        List<UserGroup> userGroup = findUserGroupsByGenericIds(ids, orgId, con);
        return CollectionUtils.first(userGroup);
    }

    /**
     * Stores the generic user groups of the list that refer to the group of the type with the
     * exported id and are not stored yet, with their ids, for the stored group (used when the
     * groups of an org are imported).
     *
     * @param exportedId the id the group had in the list
     * @param referenceId the id of the stored group
     */
    public void insertReferencing(Long type, Long exportedId, Long referenceId, List<GenericUserGroup> genericGroups, Long orgId,
            Connection con) throws ServiceException, DatabaseException, SQLException {
        for (final GenericUserGroup group : genericGroups) {
            if (!Objects.equals(type, group.getTypeId()) || !Objects.equals(exportedId, group.getReferenceId())) {
                continue;
            }
            final GenericUserGroup qbe = new GenericUserGroup();
            qbe.setId(group.getId());
            if (group.getId() != null && countMatching(qbe, con) > 0) {
                continue;
            }
            group.setReferenceId(referenceId);
            group.setOrgId(orgId);
            insert(group, con);
        }
    }
}
