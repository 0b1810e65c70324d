package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Who may see a profile field: everyone, the user's contacts, or only the user.
 */
public class VisibilityType extends Entity {
	private static final long serialVersionUID = 20261217039L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** Visible to everyone. */
	public static final Long PUBLIC = 1L;
	/** Visible to the user's contacts. */
	public static final Long CONTACTS = 2L;
	/** Visible only to the user. */
	public static final Long PRIVATE = 3L;
}
