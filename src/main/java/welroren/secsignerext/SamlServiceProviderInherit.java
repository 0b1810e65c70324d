/*
 * Handler marked @SamlInheritMarker for SamlServiceProv entities, reporting SAML_IDP_CONFIG as its
 * service type, with SamlServiceProvRepository named as its DTO class. Its read and write sets
 * list REST methods both for SAML service providers and for SAML response attributes, so both
 * groups sit under this one handler. findById returns null for every id, and newEntity returns a
 * new SamlServiceProv.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SamlServiceProv;

@SamlInheritMarker
public class SamlServiceProviderInherit extends BaseEntityHandler<SamlServiceProv, SamlServiceProvRepository> {

  /**
   * Five read methods. The IdPInitiatedSAML provider list appears next to the direct list and
   * details methods and the response attribute methods.
   */
  @NotNull
  private static Set<String> readPermissions = CollectionUtils.setOf(
          "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList",
          "welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails",
          "welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList",
          "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails",
          "welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList"
  );

  /**
   * Six write methods: create, update and delete, each for service providers and for response
   * attributes.
   */
  @NotNull
  private static Set<String> writePermissions = CollectionUtils.setOf(
          "welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider",
          "welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute",
          "welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider",
          "welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute",
          "welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider",
          "welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute"
  );

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    // Corresponds to the enum name "SAMLIdPConfig".
    return OrgInheritConfigName.SAML_IDP_CONFIG;
  }

  @Override
  @NotNull
  public Class<SamlServiceProv> getEntityClass() {
    return SamlServiceProv.class;
  }

  @Override
  @NotNull
  public Class<SamlServiceProvRepository> getDtoClass() {
    return SamlServiceProvRepository.class;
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
  public SamlServiceProv findById(@NotNull Long orgId) {
    // Returns null for every id, whatever is passed.
    return null;
  }

  @Override
  @NotNull
  public SamlServiceProv newEntity() {
    return new SamlServiceProv();
  }
}
