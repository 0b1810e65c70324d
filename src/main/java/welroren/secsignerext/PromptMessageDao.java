package welroren.secsignerext;

import welroren.ai.bo.PromptMessage;

/**
 * A data access object (DAO) for {@link PromptMessage} objects.
 */
public class PromptMessageDao extends BaseDao<PromptMessage>
{
    public PromptMessageDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected PromptMessage newEntity() {
        return new PromptMessage();
    }
}
