/*
 * Config provider for WorkflowPreset under WORKFLOW_PRESET_CONFIG that loads an organization's
 * presets through DefaultProvider.findDefaults. findEntity wraps the list in a
 * WorkflowPresetBasicDao and keeps the most recent one in memory for reuse. The mapper keys
 * presets by name and group id, and the comparator orders them by sort order.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflowPreset;

/**
 * Workflow Preset Provider.
 */
@DefaultConfig
@PresetSource
public class WorkflowPresetProvider extends BaseEntityHandler<WorkflowPreset, WorkflowPresetMapper> {

  @NotNull
  private static Set<String> readMethodNames;

  @NotNull
  private static Set<String> writeMethodNames;

  static {
    // Two read and three write method names, built once at class load and shared by every
    // instance.
    readMethodNames = CollectionUtils.asSet(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowPreset.getSignaturePortalWorkflowPresetList",
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails");
    writeMethodNames = CollectionUtils.asSet(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowPreset.createSignaturePortalWorkflowPreset",
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowPreset.updateSignaturePortalWorkflowPreset",
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowPreset.deleteSignaturePortalWorkflowPreset");
  }

  /**
   * Filled by findEntity; returned for later calls only while the org id passed matches
   * cachedOrgId.
   */
  private EntityDao<WorkflowPreset> cachedPresets;
  /**
   * Only one organization is cached at a time, and nothing in this class clears these two fields.
   */
  private Long cachedOrgId;

  /**
   * Create a new provider object.
   */
  public WorkflowPresetProvider() {
  }

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.WORKFLOW_PRESET_CONFIG;
  }

  @Override
  @NotNull
  public Class<WorkflowPreset> getEntityClass() {
    return WorkflowPreset.class;
  }

  @Override
  @NotNull
  public Class<WorkflowPresetMapper> getDtoClass() {
    return WorkflowPresetMapper.class;
  }

  @Override
  @NotNull
  public Set<String> getInheritableFields() {
    return readMethodNames;
  }

  @Override
  @NotNull
  public Set<String> getWritableFields() {
    return writeMethodNames;
  }

  @Override
  public WorkflowPreset findById(@NotNull Long elId) {
    // Lookup by id returns null for every id.
    return null;
  }

  @Override
  @NotNull
  public List<WorkflowPreset> findAllForOrg(@NotNull Long orgId, Connection con) {
    Objects.requireNonNull(orgId, () -> "Cannot get default config list for " + getServiceType()
        + ". TenantId is null.");
    try {
      return DefaultProvider.findDefaults(orgId, con);
    } catch (SQLException e) {
      // SQLException is rethrown as ConfigServiceFailureException, with the original as the cause.
      throw new ConfigServiceFailureException("Could not load list of default workflow presets.", e);
    }
  }

  @Override
  @NotNull
  public WorkflowPreset newEntity() {
    return new WorkflowPreset();
  }

  @Override
  @NotNull
  public List<String> getIgnoredFields() {
    return Collections.singletonList("GenericUserGroupId");
  }

  @Override
  public boolean isTrackedChange() {
    return true;
  }

  /**
   * Synchronized so that the cached presets and their org id are read and replaced together across
   * threads.
   */
  @Override
  public synchronized EntityDao<WorkflowPreset> findEntity(@NotNull Long orgId,
      Connection con) throws DaoException {
    // Later calls for the same org return the cached presets without calling findAllForOrg
    // again.
    if (cachedPresets != null && orgId.equals(cachedOrgId)) {
      return cachedPresets;
    }
    // A null orgId throws NullPointerException, either at the equals call or in findAllForOrg. If
    // loading fails, the cache keeps its previous org and presets, because the fields are set only
    // after a successful load. A request for another org replaces the cached entry.
    WorkflowPresetBasicDao basicDao = new WorkflowPresetBasicDao();
    basicDao.loadPresets(findAllForOrg(orgId, con));
    cachedPresets = basicDao;
    cachedOrgId = orgId;
    return basicDao;
  }

  @Override
  public Function<WorkflowPreset, Pair<String, Long>> getMapper() {
    return (p) -> Pair.of(p.getPresetName(), p.getGroupId());
  }

  @Override
  public Comparator<WorkflowPreset> getComparator() {
    // Orders by ascending sort order, and Integer.compare avoids the overflow that subtraction
    // could cause. For example, sort orders 5 and 2 give a positive result, so 2 comes first.
    return (a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder());
  }
}
