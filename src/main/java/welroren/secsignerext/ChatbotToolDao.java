package welroren.secsignerext;

import welroren.ai.bo.ChatbotTool;

/**
 * A data access object (DAO) for {@link ChatbotTool} objects.
 */
public class ChatbotToolDao extends BaseDao<ChatbotTool>
{
    public ChatbotToolDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected ChatbotTool newEntity() {
        return new ChatbotTool();
    }
}
