package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class DocStorageType extends BusinessObject {

	/**
	 * Changing this value makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID=20241211001L;

	private static final String[] attributeNames={"Name"};

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Name is required and capped at 255 characters. Null raises REQUIRED, longer names raise
		// TOO_LONG, and an empty string is accepted.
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
