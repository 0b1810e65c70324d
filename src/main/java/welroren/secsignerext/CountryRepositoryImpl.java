/*
 * Connects AbstractRepository to CountryDao, creates empty Country entities and supplies the
 * injected connection, so the inherited CountryRepository operations run for countries.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Country;

@SuppressWarnings("unused") // Instantiated by framework
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class CountryRepositoryImpl extends AbstractRepository<Country> implements CountryRepository
{

    /**
     * Injected; getConnection returns it as is.
     */
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Country> getDao()
    {
        return DaoFactory.getDao(CountryDao.class);
    }

    @Override
    protected Country newEntity()
    {
        return new Country();
    }

    @Override
    protected Connection getConnection()
    {
        return connection;
    }
}
