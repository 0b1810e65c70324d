package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.FourEyesPrncplConf;

/**
 * The four eyes principle settings of an org: one FourEyesPrncplConf row per REST method name
 * (e.g. "welroren.secsignid.rest.v1.SecSignId.migrateSecSignId") that needs a second person.
 */
public class FourEyesPrincipleDao extends BaseDao<FourEyesPrncplConf> {

  public FourEyesPrincipleDao(final RequestContext requestContext, final DaoConfig daoConfig) {
    super(requestContext, daoConfig);
  }

  @Override
  protected FourEyesPrncplConf newEntity() {
    return new FourEyesPrncplConf();
  }

  /**
   * Whether the four eyes principle is active for the method name in the org.
   */
  public boolean checkSecSignId(final String methodName, @NotNull final Long orgId, final Connection conn) throws SQLException {
    final FourEyesPrncplConf filter = new FourEyesPrncplConf();
    filter.setOrgId(orgId);
    filter.setDataProcessName(methodName);
    filter.setActive(Boolean.TRUE);
    return countMatching(filter, conn) > 0;
  }

  /**
   * Whether the four eyes principle is active for any of the method names, or with requireAll
   * for all of them. No names give false.
   */
  public boolean checkSecSignIds(final String[] methodNames, final boolean requireAll, @NotNull final Long orgId,
                                 final Connection conn) throws SQLException {
    if (methodNames == null || methodNames.length == 0) {
      return false;
    }
    for (final String methodName : methodNames) {
      final boolean active = checkSecSignId(methodName, orgId, conn);
      if (active != requireAll) {
        return active;
      }
    }
    return requireAll;
  }
}
