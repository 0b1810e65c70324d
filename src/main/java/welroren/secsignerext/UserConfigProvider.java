/*
 * Config provider for UserConfig under the USER_CONFIG type that names one REST read method and
 * one write method. Lookup by id returns the defaults that UserConfigDefaults builds for that id.
 */
package welroren.secsignerext;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.UserConfig;

/**
 * User Config Provider.
 */
@TenantConfig
public class UserConfigProvider extends BaseEntityHandler<UserConfig, UserConfigDefaults>  {

  @NotNull
  private static Set<String> readMethodNames;

  @NotNull
  private static Set<String> writeMethodNames;

  static {
    // Collections.singleton gives immutable one-element sets, so callers of the getters cannot add
    // method names.
    readMethodNames = Collections.singleton(
        "welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration");
    writeMethodNames = Collections.singleton(
        "welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration");
  }

  /**
   * Create a new provider object.
   */
  public UserConfigProvider() {
  }

  @Override
  @NotNull
  public OrgInheritConfigName getServiceType() {
    return OrgInheritConfigName.USER_CONFIG;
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
  public UserConfig findById(@NotNull Long elId) {
    // A null id throws NullPointerException, with the message built only on failure. Any other id
    // goes unchanged to UserConfigDefaults.defaultConfig.
    Objects.requireNonNull(elId, () -> "Cannot get default config for " + getServiceType()
        + ". TenantId is null.");
    return UserConfigDefaults.defaultConfig(elId);
  }

  @Override
  @NotNull
  public UserConfig newEntity() {
    return new UserConfig();
  }

  @Override
  @NotNull
  public Class<UserConfig> getEntityClass() {
    return UserConfig.class;
  }

  @Override
  @NotNull
  public Class<UserConfigDefaults> getDtoClass() {
    return UserConfigDefaults.class;
  }
}
