package welroren.user.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * Whether an organisation requires, allows or hides a person data type.
 */
public class PersonDataStatus extends Entity {
	private static final long serialVersionUID = 20261217014L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** The type is required. */
	public static final long REQUIRED = 1L;
	/** The type is optional. */
	public static final long OPTIONAL = 2L;
	/** The type is hidden. */
	public static final long HIDDEN = 3L;
}
