package welroren.secsignerext;

import welroren.ai.bo.PrmptRespMessage;

/**
 * A data access object (DAO) for {@link PrmptRespMessage} objects.
 */
public class PrmptRespMessageDao extends BaseDao<PrmptRespMessage>
{
    public PrmptRespMessageDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected PrmptRespMessage newEntity() {
        return new PrmptRespMessage();
    }
}
