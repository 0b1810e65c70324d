package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

/**
 * The label type.
 * <p>
 * Attributes of the Business Object file.
 */
public class LabelType extends BusinessObject {

	private static final long serialVersionUID=100001L;

	private static final String[] attributeNames={"Name"};

	/**
	 * Validations like maxlength, required etc for the Entity Object attributes
	 * @throws MaxLengthException
	 */
	@Override
	public void validate()
		throws MaxLengthException {
		// Name must not be null and may have at most 255 characters. An empty label name is
		// accepted.
		String name=getName();
		if (name == null) {
			throw new MaxLengthException(this,"Name",BoErrorType.REQUIRED);
		}
		if (name.length() > 255) {
			throw new MaxLengthException(this,"Name",BoErrorType.TOO_LONG);
		}
	}

	/**
	 * @return false
	 */
	@Override
	public boolean isSimpleIdentifiable() {
		// Returns false, so the label type is not treated as simply identified by the inherited
		// id.
		return false;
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
