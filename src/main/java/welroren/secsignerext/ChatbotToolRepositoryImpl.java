/*
 * Request-scoped ChatbotTool repository, registered with async = true. AbstractRepository runs its
 * operations using ChatbotToolDao, fresh ChatbotTool instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.ChatbotTool;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class ChatbotToolRepositoryImpl extends AbstractRepository<ChatbotTool> implements ChatbotToolRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<ChatbotTool> getDao() {
        return DaoFactory.getDao(ChatbotToolDao.class);
    }

    @Override
    protected ChatbotTool newEntity() {
        return new ChatbotTool();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
