package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.LlmProvider;

/**
 * Request-scoped repository for LlmProvider with cached = false. Its DAO is looked up with the
 * LlmProviderDao class.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LlmProviderRepositoryImpl extends AbstractRepository<LlmProvider> implements LlmProviderRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<LlmProvider> getDao() {
        return DaoFactory.getDao(LlmProviderDao.class);
    }

    @Override
    protected LlmProvider newEntity() {
        return new LlmProvider();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
