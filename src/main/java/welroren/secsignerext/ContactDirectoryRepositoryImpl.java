/*
 * Gives AbstractRepository the ContactDirectory DAO, empty ContactDirectory entities and the
 * injected connection. The inherited operations, and readAllOfOrg from ContactDirectoryRepository,
 * then run for contact directories.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.secpki.bo.ContactDirectory;

@SuppressWarnings("unused") // Instantiated by framework.
@ServiceComponent(type = ApplicationType.IDSERVER,
        scope = ServiceScope.REQUEST,
        async = false)
public class ContactDirectoryRepositoryImpl extends AbstractRepository<ContactDirectory> implements ContactDirectoryRepository {

    /**
     * Injected per request and returned unchanged by getConnection.
     */
    @SuppressWarnings("unused")
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<ContactDirectory> getDao()
    {
        return DaoFactory.getDao(ContactDirectoryDao.class);
    }

    @Override
    protected ContactDirectory newEntity()
    {
        return new ContactDirectory();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }

}
