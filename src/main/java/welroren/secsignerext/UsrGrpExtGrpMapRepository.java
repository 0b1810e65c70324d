/*
 * Request-scoped repository for UsrGrpExtGrpMap that gives AbstractRepository its DAO, a blank
 * entity and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.UsrGrpExtGrpMap;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UsrGrpExtGrpMapRepository extends AbstractRepository<UsrGrpExtGrpMap> implements UsrGrpExtGrpMapDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UsrGrpExtGrpMap> getDao() {
        // The DAO is fetched from DaoFactory under UserGroupBindingDao.class on each call.
        return DaoFactory.getDao(UserGroupBindingDao.class);
    }

    @Override
    protected UsrGrpExtGrpMap newEntity() {
        return new UsrGrpExtGrpMap();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
