package welroren.secsignerext;

/**
 * Members get a user certificate generated at login (UserSignUnitService.isInAutogenUserCertGroup);
 * the group grants no rights.
 */
public class AutogenUserCertGroup extends DefaultUserGroup {

	public AutogenUserCertGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_AUTOGEN_USER_CERT, null, null);
	}
}
