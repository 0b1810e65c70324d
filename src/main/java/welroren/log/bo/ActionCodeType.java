/*
 * Kind of logged action with a name and a description, both inherited; this class declares no
 * fields and no validation of its own.
 */
package welroren.log.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A kind of logged action.
 */
public class ActionCodeType extends Entity {
	private static final long serialVersionUID = 20261217122L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}
}
