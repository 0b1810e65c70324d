/*
 * Handler for the REMOTE_SIGNATURE_RPOVIDER_CONFIG kind over RemoteSigProv entities, with
 * RemoteSigProvDao named as its DTO class. Its read set lists the REST methods for the provider
 * list and provider details. Its write set lists create, update and delete. findById returns null
 * for any id, getAuditFields is empty, and prepareEntity hands back its argument as given.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

@TenantConfig
public class RemoteSignatureProviderInherit extends BaseEntityHandler<RemoteSigProv, RemoteSigProvDao> {
  
  /**
   * Two read methods: the provider list and the provider details.
   */
  @NotNull
  private static Set<String> readPermissions = CollectionUtils.setOf(
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails"
  );
  
  /**
   * Three write methods: update, create and delete of a provider.
   */
  @NotNull
  private static Set<String> writePermissions = CollectionUtils.setOf(
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider",
      "welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider"
  );
  
  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.REMOTE_SIGNATURE_RPOVIDER_CONFIG;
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
  public RemoteSigProv findById(@NotNull Long id) {
    // Returns null for every id.
    return null;
  }
  
  @Override
  @NotNull
  public RemoteSigProv newEntity() {
    return new RemoteSigProv();
  }
  
  @Override
  @NotNull
  public List<String> getAuditFields() {
    // Reports no audit fields for this type.
    return Collections.emptyList();
  }
  
  @Override
  @NotNull
  public Class<RemoteSigProv> getEntityClass() {
    return RemoteSigProv.class;
  }
  
  @Override
  @NotNull
  public Class<RemoteSigProvDao> getDtoClass() {
    return RemoteSigProvDao.class;
  }
  
  @Override
  public RemoteSigProv prepareEntity(RemoteSigProv config) {
    if (config == null) {
      return config;
    }
    return config;
  }
  
}
