/*
 * Request-scoped LlmTool repository, registered with async = true. AbstractRepository performs its
 * operations using LlmToolDao, new LlmTool instances and the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.LlmTool;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = true)
public class LlmToolRepositoryImpl extends AbstractRepository<LlmTool> implements LlmToolRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<LlmTool> getDao() {
        return DaoFactory.getDao(LlmToolDao.class);
    }

    @Override
    protected LlmTool newEntity() {
        return new LlmTool();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
