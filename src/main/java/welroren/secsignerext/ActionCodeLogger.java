package welroren.secsignerext;

import welroren.log.bo.ActionCodeType;

/**
 * A data access object (DAO) for {@link ActionCodeType} objects.
 */
public class ActionCodeLogger extends BaseDao<ActionCodeType>
{
    /**
     * @param currentConfig
     *            the request context.
     * @param user
     *            the current user context.
     */
    public ActionCodeLogger( final RequestContext currentConfig, final DaoConfig user ) {
        // Both contexts are handed to BaseDao unchanged. This class adds only entity creation.
        super(currentConfig, user );
    }



    /**
     * Creates a new instance of the DAO's data object.
     * 
     * @return the new data object
     */
    @Override
    protected ActionCodeType newEntity() {
        // Returns a new instance on every call, so callers never share one entity object.
        return new ActionCodeType();
    }
}
