/*
 * Describes a SecSign ID deletion type: an id field plus the inherited description. validate
 * requires both and caps the description at 255 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.BusinessObject;
import welroren.secsignerext.MaxLengthException;

public class SecSignIdDelType extends BusinessObject
{
	private static final long serialVersionUID = 20240716001L;
	private Long secSignIdDelTypeId;
	
	private static final String [] attributeNames = {
		"description"
		};


	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * The id is checked before the description, so a record missing both reports only
	 * "SecSignIdDelTypeId".
	 */
	@Override
	public void validate() throws MaxLengthException
	{
		if (this.getSecSignIdDelTypeId() == null)
		{
			throw new MaxLengthException(this, "SecSignIdDelTypeId", BoErrorType.REQUIRED);		
		}
		String description = getDescription();
		if (description == null)
		{
			throw new MaxLengthException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 255)
		{
			throw new MaxLengthException(this, "Description", BoErrorType.TOO_LONG);
		}
		
	}

	public Long getSecSignIdDelTypeId() {
		return secSignIdDelTypeId;
	}
	
	/**
	 * Returns the attribute name used as this type's identifier, matching the field
	 * secSignIdDelTypeId.
	 */
	public String getIdName()
	{
		return "secSignIdDelTypeId";		
	}

}
