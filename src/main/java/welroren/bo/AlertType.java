package welroren.bo;

import welroren.secsignerext.BusinessObject;

/**
 * An enumeration class for the different types of alerts.
 */
public class AlertType
    extends BusinessObject
{
    private static final long serialVersionUID = 20211024001L;
    
    //@formatter:off
    private static final String[] attributeNames =
    {
        "description"
    };
    //@formatter:on
    
    /** {@inheritDoc} */
    @Override
    public boolean isSimpleIdentifiable()
    {
        // Not simple-identifiable. The only attribute is description.
        return false;
    }

    
    /** {@inheritDoc} */
    @Override
    public String[] defAttributes()
    {
        return attributeNames;
    }

}
