package welroren.secsignerext;

/**
 * Reads the seal configurations and the seals and signature units available to workflows.
 */
public class SealConfigAdminGroup extends DefaultUserGroup {

	public SealConfigAdminGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_SEAL_CONFIG_ADMIN, null, null,
				"welroren.secsignid.rest.v1.SealConfig.getSealConfigList",
				"welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails",
				"welroren.secsignid.rest.v1.SPWorkflowConfig.getAvailableSealsAndSignUnits");
	}

	@Override
	protected boolean isEnabled(RequestContext context) {
		return context.getFeatures().hasSealingOption();
	}
}
