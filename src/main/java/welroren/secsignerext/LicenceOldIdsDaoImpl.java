/*
 * Request-scoped repository for LicenceOldIds. Its mapper comes from DaoFactory keyed by
 * SecSignIdLicenceDao.class, and it supplies new entities and the injected connection to the
 * EntityDao methods inherited from AbstractRepository.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.LicenceOldIds;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class LicenceOldIdsDaoImpl extends AbstractRepository<LicenceOldIds> implements LicenceOldIdsDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<LicenceOldIds> getDao() {
        return DaoFactory.getDao(SecSignIdLicenceDao.class);
    }

    @Override
    protected LicenceOldIds newEntity() {
        return new LicenceOldIds();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

}
