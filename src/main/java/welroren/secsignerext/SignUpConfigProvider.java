/*
 * Supplies default sign-up configuration for an organization by delegating to SignUpConfigService.
 * findById and findAllForOrg build one default object, findEntity loads the default configs into a
 * new SignUpConfDaoImpl, and saveEntity migrates sign-up invites only when the inherited config is
 * of inheritance type one. It also gives the framework the read and write operation names and the
 * entity and mapper classes, and reports changes as tracked.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.SignUpConf;

@DefaultConfig
public class SignUpConfigProvider extends BaseEntityHandler<SignUpConf, SignUpConfMapper> {
	@NotNull private static Set<String> readPermissions
			= Collections.singleton("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration");

	@NotNull private static Set<String> writePermissions
			= Collections.singleton("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration");


	@Override
	public @NotNull OrgInheritConfigName getServiceType() {
		return OrgInheritConfigName.SIGNUP_CONFIG;
	}

	@Override
	public @NotNull Set<String> getInheritableFields() {
		return readPermissions;
	}

	@Override
	public @NotNull Set<String> getWritableFields() {
		return writePermissions;
	}

	/**
	 * Returns a sign up config object with default values.
	 *
	 * @param orgId The id of the corresponding organization of the object.
	 */
	@Override
	public @NotNull SignUpConf findById(@NotNull Long orgId) {
		// The null check runs before delegation so that the error names this service type.
		Objects.requireNonNull(orgId, () -> "Cannot get default config for " + getServiceType() + ". TenantId is null.");
		return SignUpConfigService.createDefaultConfig(orgId);
	}

	@Override
	public @NotNull List<SignUpConf> findAllForOrg(@NotNull Long tenantId, Connection connection) {
		Objects.requireNonNull(tenantId, () -> "Cannot get default config list for " + getServiceType() + ". TenantId is null."); //$NON-NLS-1$ //$NON-NLS-2$
		// The list always has exactly one element, a default built by findById, which repeats the
		// null check.
		return Collections.singletonList(findById(tenantId));
	}

	@Override
	public @NotNull SignUpConf newEntity() {
		return new SignUpConf();
	}

	@Override
	public @NotNull Class<SignUpConf> getEntityClass() {
		return SignUpConf.class;
	}

	@Override
	public @NotNull Class<SignUpConfMapper> getDtoClass() {
		return SignUpConfMapper.class;
	}

	@Override
	public boolean isTrackedChange() {
		return true;
	}

	@Override
	public EntityDao<SignUpConf> findEntity(@NotNull Long tenantId, Connection conn) throws DaoException {
		List<SignUpConf> ret;

		try {
			// A SQLException is rewrapped as DaoException with the same message, keeping the
			// original as its cause.
			ret = SignUpConfigService.loadDefaultConfigs(tenantId, conn);
		} catch (SQLException e) {
			throw new DaoException(e.getMessage(), e);
		}

		// A new DAO is filled with the loaded configs through saveAll and returned, so each call
		// makes a fresh one.
		SignUpConfDaoImpl dao = new SignUpConfDaoImpl();
		dao.saveAll(ret);
		return dao;
	}

	@Override
	public void saveEntity(@NotNull Long tenantId, TenantInheritedConfigTO inheritedConfig, Connection tenantConnection) {
		// Any other inheritance type returns at once and saves nothing; a null inheritedConfig
		// throws NullPointerException here.
		if (!inheritedConfig.isInheritanceTypeOne()) {
			return;
		}

		SignUpConfigService.migrateOrgSignUpInvites(tenantId, tenantConnection);
	}
}
