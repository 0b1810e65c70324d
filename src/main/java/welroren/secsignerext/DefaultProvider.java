package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.GenericUserGroup;
import welroren.workflow.bo.WflPresetGrps;
import welroren.workflow.bo.WorkflowPreset;

/**
 * The workflow presets of an org (the entries of the signature portal's start menu): listed,
 * found by ID or name, created, updated and deleted on the request's connection through
 * {@link WorkflowPresetMapper}. A preset of another org is not found.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DefaultProvider {

    /** Placeholder in preset texts that stands for the portal's base URL. */
    public static final String BASE_URL_PLACEHOLDER = "%baseurl%";

    /** Presets in menu order; presets without index last. */
    private static final Comparator<WorkflowPreset> MENU_ORDER = Comparator.comparing(WorkflowPreset::getMenuItemIndex,
            Comparator.nullsLast(Comparator.naturalOrder()));

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    /**
     * The DAO of the preset table for the current request context.
     */
    public static BaseDao<WorkflowPreset> getDao() {
        return DaoFactory.getDao(WorkflowPresetMapper.class);
    }

    /**
     * The presets stored for the org, in menu order.
     */
    @NotNull
    public static List<WorkflowPreset> findDefaults(@NotNull Long orgId, Connection con) throws SQLException {
        return findByOrg(getDao(), orgId, con);
    }

    private static List<WorkflowPreset> findByOrg(BaseDao<WorkflowPreset> dao, Long orgId, Connection con)
            throws SQLException {
        WorkflowPreset filter = new WorkflowPreset();
        filter.setOrgId(Objects.requireNonNull(orgId, "Cannot list workflow presets. OrgId is null."));
        List<WorkflowPreset> presets = dao.findMatching(filter, con);
        presets.sort(MENU_ORDER);
        return presets;
    }

    /**
     * The text with the base URL placeholder replaced by the given base URL; null for null.
     */
    public static String resolveText(WorkflowPreset preset, String text, String baseUrl) {
        if (text == null || baseUrl == null) {
            return text;
        }
        return text.replace(BASE_URL_PLACEHOLDER, baseUrl);
    }

    /**
     * Whether the preset starts an ad-hoc workflow (signers chosen at the start) rather than a
     * direct signature of the starter's own document.
     */
    public static boolean isAdhocStartPreset(WorkflowPreset preset) {
        return preset != null && !Boolean.TRUE.equals(preset.getDirectSignature());
    }

    private WorkflowPresetMapper dao() {
        return DaoFactory.getDaoWithContext(WorkflowPresetMapper.class, requestContext);
    }

    /**
     * The presets of the org, in menu order.
     */
    @NotNull
    public List<WorkflowPreset> getPresets(@NotNull Long orgId) throws SQLException {
        return findByOrg(dao(), orgId, connection);
    }

    /**
     * The preset with the ID if it belongs to the org, else null.
     */
    public WorkflowPreset findById(Long presetId, @NotNull Long orgId) throws SQLException {
        if (presetId == null) {
            return null;
        }
        WorkflowPreset preset = dao().findById(presetId, connection);
        return preset != null && orgId.equals(preset.getOrgId()) ? preset : null;
    }

    /**
     * The org's preset with the name, else null.
     */
    public WorkflowPreset findByName(@NotNull String presetName, @NotNull Long orgId) throws SQLException {
        WorkflowPreset filter = new WorkflowPreset();
        filter.setPresetName(Objects.requireNonNull(presetName, "Cannot find workflow preset. Name is null."));
        filter.setOrgId(Objects.requireNonNull(orgId, "Cannot find workflow preset. OrgId is null."));
        return dao().findFirstMatching(filter, connection);
    }

    /**
     * Stores the new preset for the org; it gets its ID set.
     */
    public void createPreset(@NotNull WorkflowPreset preset, @NotNull Long orgId)
            throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(preset, "Cannot create workflow preset. Preset is null.");
        preset.setOrgId(Objects.requireNonNull(orgId, "Cannot create workflow preset. OrgId is null."));
        dao().insertPreset(preset, connection);
        Logger.logInfo("Created workflow preset " + preset.getId() + " of org " + orgId + ".");
    }

    /**
     * Writes the set attributes of the update to the org's preset with the ID.
     *
     * @throws ServiceException if the org has no preset with the ID
     */
    public void updatePreset(Long presetId, @NotNull WorkflowPreset update, @NotNull Long orgId)
            throws ServiceException, DatabaseException, SQLException {
        Objects.requireNonNull(update, "Cannot update workflow preset. Update is null.");
        if (findById(presetId, orgId) == null) {
            throw new ServiceException("Cannot update workflow preset. Org " + orgId + " has no workflow preset with ID '"
                    + presetId + "'.");
        }
        update.setId(presetId);
        update.setOrgId(orgId);
        dao().updatePreset(update, connection);
    }

    /**
     * Deletes the org's preset with the ID.
     *
     * @throws ServiceException if the org has no preset with the ID
     */
    public void deletePreset(Long presetId, @NotNull Long orgId) throws ServiceException, SQLException {
        WorkflowPreset preset = findById(presetId, orgId);
        if (preset == null) {
            throw new ServiceException("Cannot delete workflow preset. Org " + orgId + " has no workflow preset with ID '"
                    + presetId + "'.");
        }
        dao().delete(preset, connection);
        Logger.logInfo("Deleted workflow preset " + presetId + " of org " + orgId + ".");
    }

    /**
     * The generic user groups of the org the preset is assigned to.
     */
    public List<GenericUserGroup> getGenericGroups(Long presetId, @NotNull Long orgId) throws ServiceException, SQLException {
        List<Long> groupIds = new ArrayList<>();
        for (WflPresetGrps mapping : DaoFactory.getDao(PresetGroupDao.class).getMappingsByPreset(presetId, connection)) {
            groupIds.add(mapping.getGenericUserGroupId());
        }
        if (groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        return DaoFactory.getDao(GenericUserGroupDao.class).findByIds(groupIds, orgId, connection);
    }

    /**
     * The assignments of the org's presets to generic user groups.
     */
    public List<WflPresetGrps> getPresetGroups(@NotNull Long orgId) throws ServiceException, SQLException {
        List<WflPresetGrps> mappings = new ArrayList<>();
        PresetGroupDao mappingDao = DaoFactory.getDao(PresetGroupDao.class);
        for (WorkflowPreset preset : getPresets(orgId)) {
            mappings.addAll(mappingDao.getMappingsByPreset(preset.getId(), connection));
        }
        return mappings;
    }

    /**
     * Assigns the preset to exactly the given generic user groups of the org; null or an empty
     * list removes all its groups.
     */
    public void setGenericGroups(Long presetId, List<Long> genericGroupIds, @NotNull Long orgId)
            throws ServiceException, SQLException, RestException {
        if (findById(presetId, orgId) == null) {
            throw new ServiceException("Cannot assign workflow preset. Org " + orgId + " has no workflow preset with ID '"
                    + presetId + "'.");
        }
        PresetGroupDao mappingDao = DaoFactory.getDao(PresetGroupDao.class);
        mappingDao.deleteMappingsByPreset(presetId, connection);
        if (genericGroupIds != null) {
            for (Long groupId : genericGroupIds) {
                mappingDao.createPresetGroupMapping(presetId, groupId, orgId, connection);
            }
        }
        Logger.logInfo("Assigned workflow preset " + presetId + " of org " + orgId + " to generic groups " + genericGroupIds + ".");
    }
}
