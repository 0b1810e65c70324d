package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The type of a user id (person, PIN account, machine, ...).
 */
public class UserIdType extends Entity {
	private static final long serialVersionUID = 20261217042L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** A person's user id. */
	public static final long PERSON = 1L;
	/** A PIN account. */
	public static final long PIN_ACCOUNT = 4L;
	/** An external user. */
	public static final long EXTERNAL = 17L;
}
