/*
 * Request-scoped repository for PrmptRespMessage. AbstractRepository carries out every operation
 * using PrmptRespMessageDao from DaoFactory, fresh PrmptRespMessage instances and the Connection
 * injected for the request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.ai.bo.PrmptRespMessage;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PrmptRespMessageRepositoryImpl extends AbstractRepository<PrmptRespMessage> implements PrmptRespMessageRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<PrmptRespMessage> getDao() {
        return DaoFactory.getDao(PrmptRespMessageDao.class);
    }

    @Override
    protected PrmptRespMessage newEntity() {
        return new PrmptRespMessage();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
