package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class DocChangeType extends BusinessObject {

	private static final long serialVersionUID=100005L;

	private static final String[] attributeNames={"Name"};

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Name is required and may have at most 255 characters. A 256-character name raises
		// TOO_LONG. An empty string passes.
		String name=getName();
		if (name == null) {
			throw new MaxLengthException(this,"Name",BoErrorType.REQUIRED);
		}
		if (name.length() > 255) {
			throw new MaxLengthException(this,"Name",BoErrorType.TOO_LONG);
		}
	}

	/**
	 * Returns the persisted attribute names.
	 * @return the attribute names
	 */
	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

}
