package welroren.secsignerext;

import java.util.Arrays;
import java.util.List;

/**
 * Login group of a login type (AUTH_GROUP_*): grants no rights, but links its members to the
 * group login methods of that type (GenericUserGroupDao.findByAuthType).
 */
public class LoginTypeGroup extends DefaultUserGroup {

	private final List<Long> loginTypes;

	public LoginTypeGroup(DefaultUserGroupName groupName, Long... loginTypes) {
		super(groupName, null, null);
		this.loginTypes = Arrays.asList(loginTypes);
	}

	@Override
	protected List<Long> getLoginTypes() {
		return loginTypes;
	}
}
