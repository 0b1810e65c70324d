package welroren.secsignerext;

import java.sql.Connection;

import welroren.pintan.bo.Pin;

/**
 * Request-scoped IDSERVER binding with enabled false. PinDao is the mapper; PinRepository is the
 * interface implemented here.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class PinDaoImpl extends AbstractRepository<Pin> implements PinRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Pin> getDao() {
        return DaoFactory.getDao(PinDao.class);
    }

    @Override
    protected Pin newEntity() {
        return new Pin();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
