/*
 * Config provider for TrustedCA entities under the TRUSTCENTER_CONFIG type. It reports its entity
 * and DAO classes, lists REST method names grouped as read or write, and loads an organization's
 * list through TrustedCaDao. Lookup by id returns null for every id.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.TrustedCA;

/**
 * Trust Center Config Provider.
 */
@ConfigClass
@DefaultConfig
@Registered
public class TrustCenterConfigProvider extends BaseEntityHandler<TrustedCA, TrustedCaDao> {

  @NotNull
  private static Set<String> readMethodNames;

  @NotNull
  private static Set<String> writeMethodNames;

  static {
    // Both sets are built once when the class loads, and the same instances are handed to every
    // caller of the getters below.
    readMethodNames = CollectionUtils.asSet(
        "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList",
        "welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails");
    writeMethodNames = CollectionUtils.asSet(
        "welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter");
  }

  /**
   * Create a new provider object.
   */
  public TrustCenterConfigProvider() {
  }

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.TRUSTCENTER_CONFIG;
  }

  @Override
  @NotNull
  public Class<TrustedCA> getEntityClass() {
    return TrustedCA.class;
  }

  @Override
  @NotNull
  public Class<TrustedCaDao> getDtoClass() {
    return TrustedCaDao.class;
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
  public TrustedCA findById(@NotNull Long elId) {
    return null;
  }

  @Override
  @NotNull
  public List<TrustedCA> findAllForOrg(@NotNull Long orgId, Connection con) {
    // The message supplier runs only when orgId is null.
    Objects.requireNonNull(orgId, () -> "Cannot get default config list for " + getServiceType()
        + ". TenantId is null.");
    try {
      return TrustedCaDao.findAllForOrg(orgId, con);
    } catch (SQLException e) {
      // SQL failures reach callers as ConfigServiceFailureException, with the original
      // SQLException as the cause.
      throw new ConfigServiceFailureException("Could not load list of known trustcenter.", e);
    }
  }

  @Override
  @NotNull
  public TrustedCA newEntity() {
    return new TrustedCA();
  }
}
