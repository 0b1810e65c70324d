/*
 * Request-scoped repository for UsrCntngntPckg that gives AbstractRepository its DAO, a blank
 * entity and the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.user.bo.UsrCntngntPckg;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class UsrCntngntPckgRepository extends AbstractRepository<UsrCntngntPckg> implements UsrCntngntPckgDao {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<UsrCntngntPckg> getDao() {
        // The DAO is fetched from DaoFactory under ContingentPackageDao.class on each call.
        return DaoFactory.getDao(ContingentPackageDao.class);
    }

    @Override
    protected UsrCntngntPckg newEntity() {
        return new UsrCntngntPckg();
    }


    @Override
    protected Connection getConnection() {
        return connection;
    }


}
