package welroren.secsignerext;

import welroren.ai.bo.PromptResponse;

/**
 * A data access object (DAO) for {@link PromptResponse} objects.
 */
public class PromptResponseDao extends BaseDao<PromptResponse>
{
    public PromptResponseDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected PromptResponse newEntity() {
        return new PromptResponse();
    }
}
