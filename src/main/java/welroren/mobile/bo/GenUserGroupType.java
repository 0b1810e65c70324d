package welroren.mobile.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The kind of group a generic user group refers to.
 */
public class GenUserGroupType extends Entity {
	private static final long serialVersionUID = 20261217054L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/** A local user group. */
	public static final long LOCAL = 1L;
	/** An external directory group. */
	public static final long EXTERNAL = 2L;
}
