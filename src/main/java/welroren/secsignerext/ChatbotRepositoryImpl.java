/*
 * Request-scoped Chatbot repository. AbstractRepository does the work, using ChatbotDao from
 * DaoFactory, fresh Chatbot instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.Chatbot;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ChatbotRepositoryImpl extends AbstractRepository<Chatbot> implements ChatbotRepository {
    /**
     * Injected for the request; getConnection hands it to the base class.
     */
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Chatbot> getDao() {
        return DaoFactory.getDao(ChatbotDao.class);
    }

    @Override
    protected Chatbot newEntity() {
        return new Chatbot();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
