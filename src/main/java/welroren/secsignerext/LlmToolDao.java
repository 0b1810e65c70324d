package welroren.secsignerext;

import welroren.ai.bo.LlmTool;

/**
 * A data access object (DAO) for {@link LlmTool} objects.
 */
public class LlmToolDao extends BaseDao<LlmTool>
{
    public LlmToolDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected LlmTool newEntity() {
        return new LlmTool();
    }
}
