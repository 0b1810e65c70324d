/*
 * Reads and maintains the contingent user types of an org and the user-group names tied to each
 * type. Reads look types up under the org returned by OrgDao.resolveTenantParentId, while
 * saveUserType and deleteUserType refuse tenant orgs and deleteUserTypes skips them. Deleting a
 * type first checks that no template uses it, then removes its restrictions and group assignments,
 * and only then the type row. isTenantAdminUserType decides by the tenant admin group, and
 * getSubOwnerUserType and getUserTypeOptions use it to pick or hide that type.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.CntngntUserType;

@ServiceComponent(
        type = ApplicationType.IDSERVER,
        scope = ServiceScope.REQUEST,
        async = true
)
public class UserTypeService {

    @Injected
    private Connection connection;
    @Injected
    private UserGroupAssignmentService userTypeGroupService;
    @Injected
    private CntngntTemplateService contingentTemplateService;
    @Injected
    private CntngntUserTypeRepository userTypeRepository;
    @Injected
    private TenantUserRestrictionRepository tenantUserRestrictionService;

    /**
     * Lists the types of the resolved org ordered by orderby ascending and copies them into
     * CntngntUserType2. A failure to resolve the org surfaces as a DaoException.
     */
    @NotNull
    public List<CntngntUserType2> getUserTypes(@NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(orgId, "Can't get user types as orgid is null");
        Long parentOrgId;
        try {
            parentOrgId = OrgDao.resolveTenantParentId(orgId, this.connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setOrgId(parentOrgId);
        searchDto.setOrderBy("orderby ASC");

        return BaseTransferObject.fromBusinessObjects(this.userTypeRepository.findMatching(searchDto), CntngntUserType2::new);
    }

    /**
     * Upserts a type by name within a non-tenant org. Exactly one match updates titles, order and
     * starter flag; otherwise a new row carrying the name is saved. The type is then read back by
     * the same search to get its id, and the group names are handed to assignGroups for it.
     */
    public void saveUserType(@NotNull String userTypeName, @NotNull String titleGerman, @NotNull String titleEnglish, @NotNull Long orderBy, @NotNull Boolean usesStarterCntgngt, @NotNull List<String> groupNames, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(userTypeName, "Can't insert or update user type because name is null");
        Objects.requireNonNull(titleGerman, "Can't insert or update user type because titleGerman is null");
        Objects.requireNonNull(titleEnglish, "Can't insert or update user type because titleEnglish is null");
        Objects.requireNonNull(orderBy, "Can't insert or update user type because orderby is null");
        Objects.requireNonNull(groupNames, "Can't insert or update user type because userGroupNames is null");
        Objects.requireNonNull(orgId, "Can't insert or update user type because orgid is null");
        Objects.requireNonNull(usesStarterCntgngt, "Can't insert or update user type because usesStarterCntgngt is null");
        if (OrgDao.isTenant(orgId, this.connection)) {
            throw new DaoException("Can't insert or update contingent user type for tenant " + orgId);
        }

        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setOrgId(orgId);
        searchDto.setName(userTypeName);
        // The search carries only org and name, so the findUnique below finds the row whether it
        // was updated or inserted.
        final boolean shouldUpdate = userTypeRepository.countMatching(searchDto) == 1;
        final CntngntUserType dto = new CntngntUserType();
        dto.setTitleGerman(titleGerman);
        dto.setTitleEnglish(titleEnglish);
        dto.setOrderby(orderBy);
        dto.setOrgId(orgId);
        dto.setUsesStarterCntgngt(usesStarterCntgngt);
        // On the update path dto gets no name; the name is set only for a new row.
        if (shouldUpdate) {
            this.userTypeRepository.updateMatching(searchDto, dto);
            Logger.logInfo("Updated " + dto);
        } else {
            dto.setName(userTypeName);
            this.userTypeRepository.save(dto);
            Logger.logInfo("Created " + dto);
        }
        final Long userTypeId = this.userTypeRepository.findUnique(searchDto).getId();
        this.userTypeGroupService.assignGroups(userTypeId, groupNames);
    }

    @NotNull
    public CntngntUserType2 getUserTypeByName(@NotNull String name, @NotNull Long orgId) throws DaoException {
        Objects.requireNonNull(name, "Can't find user type because name is null");
        Objects.requireNonNull(orgId, "Can't find user type because orgid is null");
        Long parentOrgId;
        try {
            parentOrgId = OrgDao.resolveTenantParentId(orgId, this.connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setOrgId(parentOrgId);
        searchDto.setName(name);

        CntngntUserType cntngntUserType = this.userTypeRepository.findUnique(searchDto);
        if (cntngntUserType == null) {
            throw new DaoException("Can't find user type with name " + name);
        }
        return BaseTransferObject.copyFromBusinessObject(cntngntUserType, new CntngntUserType2());
    }

    /**
     * Removes one type by name from a non-tenant org. It stops if the name does not match exactly
     * one row, or if any template still uses the type. Then the type's restrictions and group
     * assignments are deleted before the type row, and a delete count other than 1 is a 500
     * RestException.
     */
    public void deleteUserType(@NotNull String name, @NotNull Long orgId) throws DaoException, RestException {
        Objects.requireNonNull(name, "Can't delete user type because name is null");
        Objects.requireNonNull(orgId, "Can't delete user type because orgid is null");
        if (OrgDao.isTenant(orgId, this.connection)) {
            throw new DaoException("Can't delete contingent user type for tenant " + orgId);
        }
        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setOrgId(orgId);
        searchDto.setName(name);
        final List<CntngntUserType> typesToDelete = this.userTypeRepository.findMatching(searchDto);
        if (typesToDelete.size() != 1) {
            throw new DaoException("Can't delete user type with name " + name + " because there are " + typesToDelete.size() + " rows.");
        }

        final long templateCount = this.contingentTemplateService.countByUserType(typesToDelete.get(0).getId());
        if (templateCount > 0) {
            throw new RestException("Can't delete user type because it contains " + templateCount + " templates. Please delete them first or assign them to other user types.");
        }
        final long deletedRestrictions = this.tenantUserRestrictionService.deleteRestrictions(typesToDelete.get(0).getId());
        Logger.logInfo("Deleted " + deletedRestrictions + " TenantUserRestri entries for user type " + name + '(' + typesToDelete.get(0).getId() + ')');

        this.userTypeGroupService.clearAssignments(typesToDelete.get(0).getId());


        final long rowsDeleted = this.userTypeRepository.deleteMatching(searchDto);
        if (rowsDeleted != 1) {
            throw new RestException("Can't delete user type with name " + name + " because it won't delete " + rowsDeleted + " rows", 500);
        }

    }

    @NotNull
    public Long getSubOwnerUserType(@NotNull List<Long> userTypeIds) throws DaoException {
        Objects.requireNonNull(userTypeIds, "Can't get user type id as the userTypeIds is null");
        if (userTypeIds.isEmpty()) {
            throw new DaoException("Can't get Subowner because the user type id list is empty");
        }
        if (userTypeIds.size() == 1) {
            return userTypeIds.get(0);
        }
        // if the user has more than user type, they are probably the suborg admin.
        // To check, we get the user type that has the usergroup TENANT_ADMIN
        for (Long typeId : userTypeIds) {
            if (isTenantAdminUserType(typeId)) {
                return typeId;
            }
        }
        // Em, the tenant admin user type doesn't exist? But at least we got a user type id...
        Logger.logSevere("Can't get the tenant admin user type for sub owner in the user types (" + userTypeIds + ") because no user type got the " + DefaultUserGroupName.GROUP_TENANT_ADMIN + " usergroup. Using the first usertype instead.");
        return userTypeIds.get(0);
    }

    /**
     * Checks whether the type's group names, read with flag false, include the description text of
     * GROUP_TENANT_ADMIN.
     */
    public boolean isTenantAdminUserType(@NotNull Long userTypeId) throws DaoException {
        Objects.requireNonNull(userTypeId, "Cannot check if user type is tenant admin as userTypeId is null");
        return this.userTypeGroupService.getGroupNames(userTypeId, false).contains(DefaultUserGroupName.GROUP_TENANT_ADMIN.getDescription());
    }

    @NotNull
    public Map<String, Integer> mapUserTypeNames(@NotNull Map<Long, Integer> userTypeIdMap, boolean isDeutsch) throws DaoException
    {
        Objects.requireNonNull(userTypeIdMap, "Can't convert user types as the map is null");

        final Map<String, Integer> map = new HashMap<>();
        for (Long utId : userTypeIdMap.keySet())
        {
            final CntngntUserType userType = this.userTypeRepository.findByKey(utId);
            String name = userType.getTitleEnglish();
            if (isDeutsch)
            {
                name = userType.getTitleGerman();
            }
            map.put (name, userTypeIdMap.get(utId));
        }
        return map;
    }

    @NotNull
    public CntngntUserType2 getUserTypeById(@NotNull Long cntngntUserTypeId) throws DaoException
    {
        Objects.requireNonNull(cntngntUserTypeId, "Cannot get user type because cntngntUserTypeId is null");

        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setId(cntngntUserTypeId);

        CntngntUserType cntngntUserType = this.userTypeRepository.findUnique(searchDto);
        if (cntngntUserType == null) {
            throw new DaoException("Can't find user type with id " + cntngntUserTypeId);
        }
        return BaseTransferObject.copyFromBusinessObject(cntngntUserType, new CntngntUserType2());
    }

    /**
     * Clears the group assignments of each type of the org, then deletes the type rows and returns
     * how many were removed. A tenant org returns 0 without changes, and a DaoException is
     * rethrown as ServiceException.
     */
    public long deleteUserTypes(@NotNull Long orgId) throws ServiceException
    {
        Objects.requireNonNull(orgId, "Cannot delete user types as orgid is null");
        if (OrgDao.isTenant(orgId, this.connection)) {
            Logger.logInfo("No need to delete contingent user types for tenant " + orgId);
            return 0;
        }

        final CntngntUserType searchDto = new CntngntUserType();
        searchDto.setOrgId(orgId);
        try
        {
            final List<CntngntUserType> userTypes = this.userTypeRepository.findMatching(searchDto);
            for (CntngntUserType userType : userTypes)
            {
                this.userTypeGroupService.clearAssignments(userType.getId());
            }

            return this.userTypeRepository.deleteMatching(searchDto);
        }
        catch (DaoException e)
        {
            throw new ServiceException("Can't delete CntngntUserType for orgId " + orgId, e);
        }


    }

    @NotNull
    public Map<Long, String> getUserTypeOptions(@NotNull Long orgId, boolean isGerman, boolean includeTenantAdmin) throws DaoException {
        Objects.requireNonNull(orgId, "Cannot get user types as orgid is null");
        Long parentOrgId;
        try {
            parentOrgId = OrgDao.resolveTenantParentId(orgId, this.connection);
        } catch (ServiceException e) {
            throw new DaoException("Can't get parent orgid for orgid " + orgId, e);
        }
        // The filter lambda can't throw the checked DaoException, so it is wrapped in a
        // RuntimeException that leaves this method unchecked.
        final List<CntngntUserType2> userTypes = getUserTypes(parentOrgId).stream().filter(ut -> {
            try {
                return includeTenantAdmin || !isTenantAdminUserType(ut.getId());
            } catch (DaoException e) {
                throw new RuntimeException(e);

            }
        }).collect(Collectors.toList());
        final LinkedHashMap<Long, String> map = new LinkedHashMap<>();

        for (CntngntUserType2 userType : userTypes) {
            String userTypeTitle = userType.getTitleEnglish();
            if (isGerman) {
                userTypeTitle = userType.getTitleGerman();
            }
            // Keyed by getUserTypeId, while the filter above tests getId.
            map.put(userType.getUserTypeId(), userTypeTitle);
        }
        return map;
    }
}
