package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;

/**
 * DAO for OrgInheritConfig rows. The rows are keyed by org id and config name.
 */
public class OrgInheritConfigManager extends BaseDao<OrgInheritConfig> {


    public OrgInheritConfigManager(RequestContext requestContext, DaoConfig config) {
        super(requestContext, config);
    }

    @Override
    protected OrgInheritConfig newEntity() {
        return new OrgInheritConfig();
    }

    /**
     * Loads all inherit configurations for the org.
     *
     * @param connection db connection.
     * @param orgId the org id.
     * @return the set of inherited configurations.
     */
    @NotNull
    public Set<OrgInheritConfig> getInheritedConfigs(final @NotNull Long orgId, final Connection connection) throws SQLException {
        Objects.requireNonNull(orgId, "Cannot get inherited org config. OrgId is null.");
        OrgInheritConfig orgInheritConfig = new OrgInheritConfig();
        orgInheritConfig.setOrgId(orgId);
        // The list goes into a HashSet, so rows equal by OrgInheritConfig's equals and hashCode
        // collapse into one entry.
        return new HashSet<>(findMatching(orgInheritConfig, connection));
    }

    public OrgInheritConfig getInheritedConfig(final @NotNull Long orgId, final @NotNull OrgInheritConfigName configName, final Connection connection)
            throws SQLException, ServiceException {
        // Looks up by the enum's name string, through the String overload.
        return getInheritedConfig(orgId, configName.getName(), connection);
    }

    /**
     * Loads the inherit configuration from the database.
     *
     * @param connection database connection.
     * @param orgId the org id.
     * @param configName the config name.
     * @return the loaded inherit config from the database.
     * @throws SQLException if the database operation fails.
     * @throws ServiceException if the config cannot be loaded.
     */
    public OrgInheritConfig getInheritedConfig(final @NotNull Long orgId, final @NotNull String configName, final Connection connection)
            throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot get inherited org config. OrgId is null.");
        Objects.requireNonNull(configName, "Cannot get inherited org config. ConfigName is null.");
        OrgInheritConfig orgInheritConfig = new OrgInheritConfig();
        orgInheritConfig.setOrgId(orgId);
        orgInheritConfig.setConfigName(configName);
        // Filters on the org and the exact config name.
        List<OrgInheritConfig> inheritConfig = findMatching(orgInheritConfig, connection);
        // selectUnique decides how zero or several matching rows are handled.
        return selectUnique(inheritConfig, OrgInheritConfig.class.getSimpleName(), configName, true);
    }

    /**
     * Loads the default value of the inherit configuration for the specified orgId from the database.
     *
     * @param conn database connection
     * @param orgId the org id.
     * @param startsWithPrefix the config name prefix to search for.
     * @return list of default values for the specified config type.
     * @throws SQLException if a database operation fails.
     * @throws ServiceException if any error occur.
     */
    @NotNull
    public List<OrgInheritConfig> getDefaultValues(final @NotNull Long orgId, final @NotNull OrgInheritConfigName startsWithPrefix, final Connection conn) throws SQLException, ServiceException {
        // Only rows of this org are searched.
        Objects.requireNonNull(orgId, "Cannot get inherited org config default values. OrgId is null.");
        Objects.requireNonNull(startsWithPrefix, "Cannot get inherited org config default values. Config name prefix is null.");
        OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(orgId);
        try {
            // 5 is the LIKE condition
            config.addCondition("configName", 5, startsWithPrefix + "%");
        } catch (DatabaseException e) {
            // The DatabaseException is rethrown as a ServiceException with the cause kept.
            throw new ServiceException("Cannot set QBEPattern LIKE for configName: " + e.getMessage(), e);
        }
        return findMatching(config, conn);
    }

    /**
     * Deletes all inherited configurations for the specified orgId.
     *
     * @param orgId the specified orgId.
     * @param connection the database connection.
     * @return the count of deleted rows.
     * @throws SQLException if a database error occurs.
     * @throws ServiceException if any error occurs while deleting inherited configurations.
     */
    public long deleteByOrg(final @NotNull Long orgId, final Connection connection) throws SQLException, ServiceException {
        Objects.requireNonNull(orgId, "Cannot delete inherited org config. OrgId is null.");

        OrgInheritConfig orgInheritConfig = new OrgInheritConfig();
        orgInheritConfig.setOrgId(orgId);
        // The filter holds only the org id, so every config name of the org is deleted.
        return delete(orgInheritConfig, connection);
    }

    /**
     * Update a inherited config. An Exception is thrown if, and only if, updated status is not 1! So there can not be multiple entries with same values!
     *
     * @param conn database connection.
     * @param orgId the org id.
     * @param configName the config name.
     * @param inheritOrg the id of the selected orginheritType.
     * @param visible value for the visibility of the orgnamevalueconfig.
     * @param editable value for the editability of the orgnamevalueconfig.
     *
     * @throws ServiceException if any error occur updating data.
     */
    public void updateInheritConfig(final @NotNull Long orgId, final @NotNull String configName, final @NotNull Long inheritOrg, final @NotNull Boolean visible,
                                    final @NotNull Boolean editable, final Connection conn) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot update inherited org config. OrgId is null.");
        Objects.requireNonNull(configName, "Cannot update inherited org config. Config name is null.");
        Objects.requireNonNull(inheritOrg, "Cannot update inherited org config. OrgInheritance type is null.");
        Objects.requireNonNull(visible, "Cannot update inherited org config. Visible object type is null.");
        Objects.requireNonNull(editable, "Cannot update inherited org config. Editable object type is null.");

        // Only the inherit type, editable and visible are written. The checkbox visibility of the
        // row stays unchanged.
        OrgInheritConfig toUpdate = new OrgInheritConfig();
        toUpdate.setOrgInheritTypeId(inheritOrg);
        toUpdate.setEditable(editable);
        toUpdate.setVisible(visible);

        // Org id and config name select the row and are not changed.
        OrgInheritConfig filter = new OrgInheritConfig();
        filter.setOrgId(orgId);
        filter.setConfigName(configName);

        try {
            long updated = updateMatching(toUpdate, filter, conn);
            // A missing row also throws here, so callers must insert configs that do not exist
            // yet.
            if (updated != 1) {
                throw new ServiceException("Updated " + updated + " entries in OrgInheritConfig for " +
                        configName + " and org Id " + orgId + ". Must be exactly 1!");
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot not update inherited org config for org '" + orgId + "': " + e.getMessage(), e);
        }
    }

    /**
     * Insert a inherited config.
     *
     * @param conn database connection.
     * @param orgId the org id.
     * @param configName the config name.
     * @param inheritOrg the id of the selected orginheritType.
     * @param visible value for the visibility of the orgnamevalueconfig.
     * @param editable value for the editability of the orgnamevalueconfig.
     *
     * @throws ServiceException if any error occur while inserting data.
     */
    public void insertInheritConfig(final @NotNull Long orgId, final @NotNull String configName, final @NotNull Long inheritOrg, final @NotNull Boolean visible,
                                    final @NotNull Boolean editable, final Connection conn) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot insert inherited org config. OrgId is null.");
        Objects.requireNonNull(configName, "Cannot insert inherited org config. Config name is null.");
        Objects.requireNonNull(inheritOrg, "Cannot insert inherited org config. OrgInheritance type is null.");
        Objects.requireNonNull(visible, "Cannot insert inherited org config. Visible object type is null.");
        Objects.requireNonNull(editable, "Cannot insert inherited org config. Editable object type is null.");

        // No check for an existing row with the same org and config name is made before inserting.
        OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(orgId);
        config.setConfigName(configName);
        config.setOrgInheritTypeId(inheritOrg);
        config.setEditable(editable);
        config.setVisible(visible);
        // New rows always start with the checkbox hidden.
        config.setCheckboxVisible(false);

        try {
            insert(config, conn);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot not insert inherited org config for org '" + orgId + "': " + e.getMessage(), e);
        }
    }

}
