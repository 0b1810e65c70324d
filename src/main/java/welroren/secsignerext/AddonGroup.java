package welroren.secsignerext;

import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * Default user group of an add-on: checked only while the add-on is enabled for the org, and
 * requires the add-on's application accounts (Pins).
 */
public abstract class AddonGroup extends DefaultUserGroup {

	protected AddonGroup(DefaultUserGroupName defaultGroup, String shortDescription, String description) {
		super(defaultGroup, shortDescription, description);
	}

	/**
	 * Application accounts the add-on needs.
	 */
	protected abstract List<Pin> createPins(RequestContext context);

	/**
	 * Whether the add-on is switched on for the request's org.
	 */
	protected abstract boolean isEnabled(RequestContext context);

	@Override
	protected boolean shouldCheck(RequestContext requestContext) {
		return isEnabled(requestContext);
	}

	@Override
	protected List<Pin> getRequiredPins(RequestContext requestContext) {
		return createPins(requestContext);
	}
}
