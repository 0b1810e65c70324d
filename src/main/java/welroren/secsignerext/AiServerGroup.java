package welroren.secsignerext;

/**
 * AI server groups: users get the AI read methods, administrators all AI methods
 * (ApiMethodNames.aiReadMethods, aiAllMethods). Checked only with the AI server option.
 */
public class AiServerGroup extends DefaultUserGroup {

	public AiServerGroup(DefaultUserGroupName groupName, String... rights) {
		super(groupName, null, null, rights);
	}

	@Override
	protected boolean isEnabled(RequestContext context) {
		return context.getFeatures().hasAiServerOption();
	}
}
