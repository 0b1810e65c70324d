/*
 * Request-scoped repository for IpBlockLog. It gives AbstractRepository a mapper fetched from
 * DaoFactory, fresh entities and the injected connection, and inherits every EntityDao method.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.IpBlockLog;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class IpBlockLogDaoImpl extends AbstractRepository<IpBlockLog> implements IpBlockLogDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<IpBlockLog> getDao() {
        return DaoFactory.getDao(IpBlockLogMapper.class);
    }

    @Override
    protected IpBlockLog newEntity() {
        return new IpBlockLog();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
