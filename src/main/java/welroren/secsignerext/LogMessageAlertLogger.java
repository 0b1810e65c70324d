package welroren.secsignerext;

import welroren.log.bo.LogMessageAlert;

/**
 * A data access object (DAO) for {@link LogMessageAlert} objects.
 */
public class LogMessageAlertLogger extends BaseDao<LogMessageAlert>
{
    /**
     * @param config
     *            the request context.
     * @param user
     *            the current user context.
     */
    public LogMessageAlertLogger( final RequestContext config, final DaoConfig user ) {
        // Both contexts are handed to BaseDao unchanged. This class adds only entity creation.
        super(config, user );
    }



    /**
     * Creates a new instance of the DAO's data object.
     * 
     * @return the new data object
     */
    @Override
    protected LogMessageAlert newEntity() {
        // Returns a new instance on every call, so callers never share one entity object.
        return new LogMessageAlert();
    }
}
