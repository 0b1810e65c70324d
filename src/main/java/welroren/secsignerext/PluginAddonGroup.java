package welroren.secsignerext;

import java.util.Collections;
import java.util.List;

import welroren.pintan.bo.Pin;

/**
 * Group of a plugin add-on (Keycloak, Nextcloud, Shibboleth, Typo3). The plugin's account is
 * created at plugin registration (PluginRegistrationEndpoint), so the group requires none.
 */
public class PluginAddonGroup extends AddonGroup {

	public PluginAddonGroup(DefaultUserGroupName groupName) {
		super(groupName, null, null);
	}

	@Override
	protected List<Pin> createPins(RequestContext context) {
		return Collections.emptyList();
	}

	@Override
	protected boolean isEnabled(RequestContext context) {
		return context.getFeatures().isAllAddonsEnabled();
	}
}
