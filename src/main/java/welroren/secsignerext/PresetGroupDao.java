package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * DAO for the WflPresetGrps table
 */
public class PresetGroupDao extends BaseDao<WflPresetGrps> {

    /**
     * Constructor
     * 
     * @param requestContext context for the service methods
     * @param daoConfig config for the DAO methods
     */
    public PresetGroupDao(final RequestContext requestContext, final DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WflPresetGrps newEntity() {
        return new WflPresetGrps();
    }

    /**
     * Returns a list of all group mappings for the given workflow preset.
     * 
     * @param presetId Workflow preset id. May not be {@code null}.
     * @param conn The {@link Connection} to use.
     * @return The list of all group mappings for the given workflow preset.
     * @throws ServiceException If an error getting the data from the database occurs.
     * @throws SQLException If a SQL error occurs during the database operation.
     */
    @NotNull
    public List<WflPresetGrps> getMappingsByPreset(@NotNull final Long presetId, final Connection conn) throws ServiceException, SQLException {
        // This method and deleteMappingsByPreset share buildPresetGroupQuery, so they select the
        // same rows.
        return findMatching(buildPresetGroupQuery(presetId), conn);
    }

    /**
     * Deletes all group mappings for the given workflow preset.
     * 
     * @param presetId Workflow preset id. May not be {@code null}.
     * @param conn The {@link Connection} to use.
     * @return The number of entries deleted in the database
     * @throws ServiceException If an error getting the data from the database occurs.
     * @throws SQLException If a SQL error occurs during the database operation.
     */
    public long deleteMappingsByPreset(@NotNull final Long presetId, final Connection conn) throws ServiceException, SQLException {
        return deleteMatching(buildPresetGroupQuery(presetId), conn);
    }

    /**
     * Builds a QBE to get matching entries from table for the given workflow preset.
     * 
     * @param presetId {@link WorkflowPreset} id to get mappings for.
     * @return A QBE for the given preset.
     * @throws ServiceException If an error in the QBE setup occurs.
     */
    @NotNull
    private final WflPresetGrps buildPresetGroupQuery(@NotNull final Long presetId) throws ServiceException {
        // Mapping rows are tied to the preset through a nested WorkflowPreset pattern matched on
        // presetId, not by setting WorkflowPresetId directly.
        final WorkflowPreset ultimateParent = new WorkflowPreset();
        ultimateParent.setId(1L);
        final WorkflowPreset presetParent = new WorkflowPreset();
        presetParent.setPresetId(presetId);
        presetParent.setParent(ultimateParent);
        presetParent.setTableName("WorkflowPreset");

        final WflPresetGrps qbe = new WflPresetGrps();

        try {
            // A DatabaseException from building the condition is turned into ServiceException,
            // the only type callers see.
            qbe.addCondition("WorkflowPresetId", 12, presetParent);
        }
        catch (final DatabaseException e) {
            throw new ServiceException("Cannot set QBE pattern IN for WorkflowPresetId in WflPresetGrps.", e);
        }
        return qbe;
    }

    /**
     * Creates a mapping between a workflow preset and a generic user group
     * 
     * @param presetId The workflow preset.
     * @param genericUserGroupId The generic user group.
     * @param orgId The organization ID.
     * @param conn the {@link Connection} to use.
     * @throws SQLException if a database error occurs.
     * @throws ServiceException if the preset or group is not found or organization IDs do not match.
     * @throws RestException if looking up the workflow preset fails.
     */
    public void createPresetGroupMapping(@NotNull final Long presetId, @NotNull final Long genericUserGroupId, @NotNull final Long orgId, final Connection conn)
            throws ServiceException, SQLException, RestException {
        final String logPrefix = "Cannot create mapping between between workflow preset and generic usergroup. ";
        // The null checks run in the order orgId, presetId, group id, so with several nulls the
        // orgId message appears.
        Objects.requireNonNull(orgId, logPrefix + "OrgId is null.");
        Objects.requireNonNull(presetId, logPrefix + "Workflow preset id is null.");
        Objects.requireNonNull(genericUserGroupId, logPrefix + "Generic usergroup id is null.");

        // Check if the workflow preset and the generic user group are existing
        final WorkflowPreset workflowPreset = ServiceLocator.getInstance().getService(DefaultProvider.class).findById(presetId, orgId);
        if (workflowPreset == null) {
            throw new ServiceException(logPrefix + "Procuration abbreviation with id '" + presetId + "' not found.");
        }
        final GenericUserGroup genericUserGroup = DaoFactory.getDao(GenericUserGroupDao.class).findById(genericUserGroupId, conn);
        if (genericUserGroup == null) {
            throw new ServiceException(logPrefix + "Generic usergroup with id '" + genericUserGroupId + "' not found.");
        }

        // Checks if the organization of the preset is the same as the organization of the generic user group
        if (workflowPreset.getOrgId() == null || !(workflowPreset.getOrgId().equals(genericUserGroup.getOrgId()))) {
            throw new ServiceException(logPrefix + "The org of local usergroup is different than the org of the external usergroup.");
        }

        final WflPresetGrps presetGrps = new WflPresetGrps();
        presetGrps.setWorkflowPresetId(presetId);
        presetGrps.setGenericUserGroupId(genericUserGroupId);

        // If the mapping is already existing, return, otherwise, insert the data in the database.
        if (countMatching(presetGrps, conn) > 0) {
            return;
        }

        try {
            insert(presetGrps, conn);
        }
        catch (final DatabaseException e) {
            throw new ServiceException("Cannot insert mapping between workflow preset and generic usergroup: " + e.getMessage(), e);
        }
    }

    /**
     * Deletes a mapping between a workflow preset and a generic user group. Both parameters must be not {@code null}. The mapping must exist.
     * 
     * @param presetId The workflow preset.
     * @param groupId The generic user group.
     * @param conn the {@link Connection} to use.
     * @throws SQLException if a database error occurs.
     * @throws ServiceException if the mapping does not exist.
     */
    public void deletePresetGroupMapping(@NotNull final Long presetId, @NotNull final Long groupId, final Connection conn)
            throws ServiceException, SQLException {
        Objects.requireNonNull(presetId, "Cannot delete mapping. Given WorkflowPreset ID must not be null.");
        Objects.requireNonNull(groupId, "Cannot delete mapping. Given GenericUserGroup ID must not be null.");

        final WflPresetGrps presetGrps = new WflPresetGrps();
        presetGrps.setWorkflowPresetId(presetId);
        presetGrps.setGenericUserGroupId(groupId);
        // Unlike deleteMappingsByGroup, a missing mapping is an error here rather than a delete of
        // zero rows.
        if (countMatching(presetGrps, conn) == 0) {
            throw new ServiceException("Cannot delete mapping. Mapping does not exist.");
        }

        deleteMatching(presetGrps, conn);
    }

    /**
     * Deletes all mappings found for the given generic user group id.
     * 
     * @param groupId The generic user group id
     * @param conn the {@link Connection} to use.
     * @throws SQLException if a database error occurs.
     * @throws ServiceException if the given ID is null.
     */
    public void deleteMappingsByGroup(final Long groupId, final Connection conn)
            throws ServiceException, SQLException {
        // A null id raises ServiceException. Zero matching rows is not an error, and the deleted
        // count is not returned.
        if (groupId == null) {
            throw new ServiceException("Cannot delete generic user group mapping. Generic UserGroups ID is null.");
        }
        final WflPresetGrps template = new WflPresetGrps();
        template.setGenericUserGroupId(groupId);
        deleteMatching(template, conn);
    }
}
