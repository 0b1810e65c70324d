/*
 * Connects AbstractRepository to the ContactDao from DaoFactory, blank Contact instances and the
 * injected Connection, which gives ContactRepository its inherited EntityDao operations.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Contact;

/**
 * Request-scoped repository for Contact over the injected connection. Its ServiceComponent sets
 * async = false.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class ContactDbRepository extends AbstractRepository<Contact> implements ContactRepository {
    /**
     * Set by injection; getConnection returns it unchanged, so it is null before injection.
     */
    @Injected
    private Connection connection;


    @Override
    protected BaseDao<Contact> getDao() {
        return DaoFactory.getDao(ContactDao.class);
    }

    @Override
    protected Contact newEntity() {
        return new Contact();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
