package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The type of a user status; the ids are the constants of UserStatus.
 */
public class UserStatusType extends Entity {
	private static final long serialVersionUID = 20261217043L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
