package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * Attributes of the Business Object file.
 */
public class FolderChangeType extends BusinessObject {

	private static final long serialVersionUID=100006L;

	private static final String[] attributeNames={"Name"};

	/**
	 * Attributes like dates etc, needs validation to persist only valid objects
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Same rule as the other type tables: Name must not be null and may have at most 255
		// characters. A 300-character name fails with TOO_LONG.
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
