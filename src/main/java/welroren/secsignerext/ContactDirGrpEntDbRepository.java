/*
 * Connects AbstractRepository to the ContactDirGrpEntDao from DaoFactory, blank ContactDirGrpEnt
 * instances and the injected Connection. The looked-up ContactDirGrpEntDao is a different type
 * from the ContactDirGroupEntryDao interface this class implements.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirGrpEnt;

/**
 * Request-scoped repository for ContactDirGrpEnt, exposed through ContactDirGroupEntryDao. Its
 * ServiceComponent sets async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDirGrpEntDbRepository extends AbstractRepository<ContactDirGrpEnt> implements ContactDirGroupEntryDao {
    /**
     * Injected; getConnection returns it unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<ContactDirGrpEnt> getDao() {
        return DaoFactory.getDao(ContactDirGrpEntDao.class);
    }

    @Override
    protected ContactDirGrpEnt newEntity() {
        return new ContactDirGrpEnt();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
