package welroren.secsignerext;

/**
 * Accounts that may register a plugin on the ID server and update its registration.
 */
public class PluginRegistrationGroup extends DefaultUserGroup {

	public PluginRegistrationGroup() {
		super(DefaultUserGroupName.ADDON_GROUP_PLUGIN_REGISTRATION, null, null,
				"welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs",
				"welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs");
	}
}
