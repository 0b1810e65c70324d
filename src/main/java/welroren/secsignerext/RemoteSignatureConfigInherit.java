/*
 * Handler for the REMOTE_SIG_SIGNATURE_CONFIG kind, built on BaseEntityHandler over WorkflowConf
 * with WorkflowDefaults as its DTO class. Its inheritable and writable sets each hold one REST
 * method identifier, one for reading and one for updating the remote signature configuration.
 * findById returns WorkflowDefaults.createDefault for the id, and createInheritConfig takes the
 * base class's config and sets its inheritance mode to 3.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgInheritConfig;
import welroren.workflow.bo.WorkflowConf;

@TenantConfig
public class RemoteSignatureConfigInherit extends BaseEntityHandler<WorkflowConf, WorkflowDefaults> {
  
  /**
   * Holds a REST method identifier rather than field names, and getInheritableFields returns this
   * set.
   */
  @NotNull
  private static Set<String> readPermissions = Collections.singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration");
  
  @NotNull
  private static Set<String> writePermissions = Collections.singleton("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration");
  
  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.REMOTE_SIG_SIGNATURE_CONFIG;
  }
  
  @Override
  @NotNull
  public Set<String> getInheritableFields() {
    return readPermissions;
  }
  
  @Override
  @NotNull
  public Set<String> getWritableFields() {
    return writePermissions;
  }
  
  @Override
  public WorkflowConf findById(
      @NotNull Long orgId) {
    // The supplier builds the message only when orgId is null.
    Objects.requireNonNull(orgId, () -> "Cannot get default config for " + getServiceType() + ". TenantId is null.");
    // Delegates to WorkflowDefaults.createDefault for the given id instead of looking anything up.
    return WorkflowDefaults.createDefault(orgId);
  }
  
  @Override
  @NotNull
  public WorkflowConf newEntity() {
    return new WorkflowConf();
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
  public OrgInheritConfig createInheritConfig(@NotNull Long orgId) {
    OrgInheritConfig orgInheritConfig = super.createInheritConfig(orgId);
    // Sets inheritance mode 3 on the object the base class built, replacing whatever mode it had.
    orgInheritConfig.setInheritanceMode(3L);
    return orgInheritConfig;
  }
  
}
