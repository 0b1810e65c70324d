package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The action a shadow record waits to have confirmed.
 */
public class ActionType extends Entity {
	private static final long serialVersionUID = 20261217086L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** An update. */
	public static final Integer UPDATE = 1;
	/** A deletion. */
	public static final Integer DELETE = 2;
	/** A password reset. */
	public static final Integer PASSWORD_RESET = 3;
	/** A password letter. */
	public static final Integer PASSWORD_LETTER = 4;
	/** A change of the mobile phone number. */
	public static final Integer UPDATE_MOBILE_NR = 5;
	/** A change of the deletion grace period. */
	public static final Integer EDIT_DLT_GRACE_PERIOD = 6;
	/** The removal of the deletion grace period. */
	public static final Integer DELETE_DLT_GRACE_PERIOD = 7;
}
