/*
 * Describes a kind of SecSign ID use by its inherited description plus a saveActive flag. validate
 * requires a description of at most 100 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class SecSignIDUseType extends BusinessObject
{
	private static final long serialVersionUID = 20230315001L;

	private static final String [] attributeNames = {
		"Description",
		"saveActive"
		};

	/**
	 * A Boolean wrapper that getSaveActive returns as is, so a null value is not turned into
	 * false.
	 */
	private Boolean saveActive;

	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException
	{
		// The description is read through getDescription(). Null is rejected, and anything over
		// 100 chars is TOO_LONG.
		String description = getDescription();
		if (description == null)
		{
			throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 100)
		{
			throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
		}
	}

	public Boolean getSaveActive()
	{
		return saveActive;
	}


}
