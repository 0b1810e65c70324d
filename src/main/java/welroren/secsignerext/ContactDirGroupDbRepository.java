/*
 * Connects AbstractRepository to the ContactDirGrpDao from DaoFactory, blank ContactDirGroup
 * instances and the injected Connection. The looked-up ContactDirGrpDao is a different type from
 * the ContactDirGroupDao interface this class implements.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGroup;

/**
 * Request-scoped repository for ContactDirGroup, exposed through ContactDirGroupDao. Its
 * ServiceComponent sets async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirGroupDbRepository extends AbstractRepository<ContactDirGroup> implements ContactDirGroupDao {
    /**
     * Injected; getConnection returns it unchanged, so it is null until then.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ContactDirGroup> getDao() {
        return DaoFactory.getDao(ContactDirGrpDao.class);
    }

    @Override
    protected ContactDirGroup newEntity() {
        return new ContactDirGroup();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
