/*
 * Gives the inherited Entity code two attribute names, name and description, and returns the
 * description through getDescription.
 */
package welroren.pintan.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * A kind of PIN policy.
 */
public class PolicyType extends Entity {
	private static final long serialVersionUID = 20261217099L;

	private static final String[] attributeNames = {
		"name",
		"description",
	};


	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	public String getDescription() {
		return description;
	}
}
