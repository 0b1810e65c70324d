/*
 * Registers soft sign unit configuration with the BaseEntityHandler framework, giving its
 * inheritance type, its entity and DAO classes, and REST operation names in a read set and a write
 * set. newEntity builds an empty SoftSignUnit.
 */
package welroren.secsignerext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SoftSignUnit;

@ConfigClass
@DefaultConfig
public class SoftSignUnitConfigService extends BaseEntityHandler<SoftSignUnit, SoftSignUnitDao> {
	/**
	 * Read set: the soft sign unit list, details and complete list, plus two certificate-profile
	 * list operations.
	 */
	@NotNull
	private static Set<String> readPermissions
			= CollectionUtils.asSet("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", //$NON-NLS-1$
					"welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails",//$NON-NLS-1$
					"welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser",//$NON-NLS-1$
					"welroren.secsignid.rest.v1.CertProfile.getCertProfileList",//$NON-NLS-1$
					"welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList");//$NON-NLS-1$

	/**
	 * Write set: update, create-with-certificate, upload and delete, plus
	 * getCertProfileListForUser, which is also in the read set.
	 */
	@NotNull
	private static Set<String> writePermissions
			= CollectionUtils.asSet("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit",//$NON-NLS-1$
					"welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", //$NON-NLS-1$
					"welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", //$NON-NLS-1$
					"welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit", //$NON-NLS-1$
					"welroren.secsignid.rest.v1.CertProfile.getCertProfileListForUser"); //$NON-NLS-1$


	@Override
	public @NotNull OrgInheritConfigName getServiceType() {
		return OrgInheritConfigName.SOFT_SIGNUNIT_CONFIG;
	}


	@Override
	public @NotNull Class<SoftSignUnit> getEntityClass() {
		return SoftSignUnit.class;
	}

	@Override
	public @NotNull Class<SoftSignUnitDao> getDtoClass() {
		return SoftSignUnitDao.class;
	}

	@Override
	public @NotNull Set<String> getInheritableFields() {
		return readPermissions;
	}

	@Override
	public @NotNull Set<String> getWritableFields() {
		return writePermissions;
	}

	@Override
	public SoftSignUnit findById(@NotNull Long tenantId) {
		return null;
	}

	@Override
	public @NotNull SoftSignUnit newEntity() {
		return new SoftSignUnit();
	}
}
