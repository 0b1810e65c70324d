/*
 * Enumeration-style row that pairs an alignmentTypeId with a description. It names alignmentTypeId
 * as its id attribute and reports itself as neither simple-identifiable nor identifiable.
 */
package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An enumeration class for the different html text alignments.
 */
public class AlignmentType
    extends BusinessObject
{
    private static final long serialVersionUID = 20231102001L;
    
    //@formatter:off
    private static final String[] attributeNames =
    {
        "alignmentTypeId",
        "description"
    };
    //@formatter:on
    
    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable()
    {
        return false;
    }

    
    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }


	@Override
	public String getIdName()
	{
		// Matches the first entry in attributeNames.
		return "alignmentTypeId";
	}


	@Override
	public boolean isIdentifiable()
	{
		return false;
	}

}
