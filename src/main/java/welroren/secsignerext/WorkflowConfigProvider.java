/*
 * Config provider for WorkflowConf under the WORKFLOW_CONFIG type. Lookup by id returns
 * WorkflowDefaults.createDefault for that id. WorkflowSettingsDao is reported as its one dependent
 * class. Inheritance configs created through it get priority 3 in place of the value the base
 * class set.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * Workflow Config Provider.
 */
@TenantConfig
public class WorkflowConfigProvider
    extends BaseEntityHandler<WorkflowConf, WorkflowDefaults>  {

  @NotNull
  private static Set<String> readMethodNames;

  @NotNull
  private static Set<String> writeMethodNames;

  static {
    // Immutable one-element sets shared by all instances; each holds a fully qualified REST method
    // name split across two literals.
    readMethodNames = Collections.singleton(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowConfig.getSignaturePortalWorkflowConfiguration");
    writeMethodNames = Collections.singleton(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration");
  }

  /**
   * Create a new provider object.
   */
  public WorkflowConfigProvider() {
  }

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.WORKFLOW_CONFIG;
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
  @NotNull
  public WorkflowConf findById(@NotNull Long elId) {
    // Null ids fail here with NullPointerException, and the message supplier runs only in that
    // case.
    Objects.requireNonNull(elId, () -> "Cannot get default config for " + getServiceType()
        + ". TenantId is null.");
    return WorkflowDefaults.createDefault(elId);
  }

  @Override
  @NotNull
  public WorkflowConf newEntity() {
    return new WorkflowConf();
  }

  @Override
  public WorkflowConf prepareEntity(WorkflowConf entity) {
    // The entity comes back unchanged on both paths, null included.
    if (entity == null) {
      return entity;
    }
    return entity;
  }

  @Override
  @NotNull
  public Class<WorkflowConf> getEntityClass() {
    return WorkflowConf.class;
  }

  @Override
  @NotNull
  public Class<WorkflowDefaults> getDtoClass() {
    return WorkflowDefaults.class;
  }

  @Override
  @NotNull
  public List<Class<? extends BaseDao>> getDependentClasses() {
    // WorkflowSettingsDao is reported as the only dependent class.
    return Collections.singletonList(WorkflowSettingsDao.class);
  }

  @Override
  @NotNull
  public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
    // The base class builds the config first, and only its priority is then overwritten, so all
    // other fields keep the base values.
    OrgInheritConfig entity = super.createInheritConfig(orgId);
    entity.setPriority(3L);
    return entity;
  }
}
