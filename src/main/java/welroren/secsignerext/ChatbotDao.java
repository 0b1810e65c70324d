package welroren.secsignerext;

import welroren.ai.bo.Chatbot;

/**
 * A data access object (DAO) for {@link Chatbot} objects.
 */
public class ChatbotDao extends BaseDao<Chatbot>
{
    public ChatbotDao( final RequestContext requestContext, final DaoConfig daoConfig ) {
        super( requestContext, daoConfig );
    }

    @Override
    protected Chatbot newEntity() {
        return new Chatbot();
    }
}
