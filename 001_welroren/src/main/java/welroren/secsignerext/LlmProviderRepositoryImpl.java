package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.LlmProvider;

/**
 * Request-scoped repository for LlmProvider with cached = false. Its DAO is looked up with the
 * LlmProviderService2 class.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LlmProviderRepositoryImpl extends AbstractRepository<LlmProvider> implements LlmProviderRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<LlmProvider> getDao() {
        return DaoFactory.getDao(LlmProviderService2.class);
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
