package welroren.secsignerext;

import welroren.ai.bo.Prompt;

/**
 * A data access object (DAO) for {@link Prompt} objects.
 */
public class PromptDao extends BaseDao<Prompt>
{
    public PromptDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected Prompt newEntity() {
        return new Prompt();
    }
}
