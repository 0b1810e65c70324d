/*
 * Connects AbstractRepository to the ExtLdapAutoGroupDao from DaoFactory, blank ExtLdapAutoGroup
 * instances and the injected Connection, which gives ExtLdapAutoGroupRepository its inherited
 * operations.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.mobile.bo.ExtLdapAutoGroup;

/**
 * Request-scoped repository for ExtLdapAutoGroup over the injected connection. Its ServiceComponent
 * sets async = false.
 */
@ServiceComponent( type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ExtLdapAutoGroupDbRepository extends AbstractRepository<ExtLdapAutoGroup> implements ExtLdapAutoGroupRepository {
    /**
     * Filled by injection; getConnection returns it unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ExtLdapAutoGroup> getDao() {
        return DaoFactory.getDao(ExtLdapAutoGroupDao.class);
    }

    @Override
    protected ExtLdapAutoGroup newEntity() {
        return new ExtLdapAutoGroup();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
