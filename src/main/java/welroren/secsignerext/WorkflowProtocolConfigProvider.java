/*
 * Config provider for WorkflProtConf under WORKFLOW_PROTOCOL_CONFIG that names one REST read
 * method and one write method. Lookup by id returns WorkflowProtConfDao.defaultConfig for that id.
 * Inheritance configs it creates get priority 3 in place of the base class's value.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflProtConf;

/**
 * Workflow Protocol Config Provider.
 */
@TenantConfig
public class WorkflowProtocolConfigProvider
    extends BaseEntityHandler<WorkflProtConf, WorkflowProtConfDao>  {

  @NotNull
  private static Set<String> readMethodNames;

  @NotNull
  private static Set<String> writeMethodNames;

  static {
    // Immutable one-element sets, built once at class load and returned unchanged by the two
    // getters.
    readMethodNames = Collections.singleton(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration");
    writeMethodNames = Collections.singleton(
        "welroren.secsignid.rest.signatureportal.v1"
        + ".SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration");
  }

  /**
   * Create a new provider object.
   */
  public WorkflowProtocolConfigProvider() {
  }

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.WORKFLOW_PROTOCOL_CONFIG;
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
  public WorkflProtConf findById(@NotNull Long elId) {
    // Rejects a null id with NullPointerException, building the message only then; any other id is
    // passed straight to defaultConfig.
    Objects.requireNonNull(elId, () -> "Cannot get default config for " + getServiceType()
        + ". TenantId is null.");
    return WorkflowProtConfDao.defaultConfig(elId);
  }

  @Override
  @NotNull
  public WorkflProtConf newEntity() {
    return new WorkflProtConf();
  }

  @Override
  @NotNull
  public Class<WorkflProtConf> getEntityClass() {
    return WorkflProtConf.class;
  }

  @Override
  @NotNull
  public Class<WorkflowProtConfDao> getDtoClass() {
    return WorkflowProtConfDao.class;
  }

  @Override
  @NotNull
  public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
    // Starts from the base class's config for the organization and changes only its priority.
    OrgInheritConfig entity = super.createInheritConfig(orgId);
    entity.setPriority(3L);
    return entity;
  }
}
