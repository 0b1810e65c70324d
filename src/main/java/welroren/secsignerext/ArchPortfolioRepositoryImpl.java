/*
 * Binds AbstractRepository to ArchPortfolio: the DAO comes from DaoFactory, query templates are
 * blank ArchPortfolio objects, and all inherited operations use the injected connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.archive.bo.ArchPortfolio;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class ArchPortfolioRepositoryImpl extends AbstractRepository<ArchPortfolio> implements ArchPortfolioRepository {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<ArchPortfolio> getDao() {
        // Looked up on every repository call, since AbstractRepository calls getDao per operation.
        return DaoFactory.getDao(ArchivePortfolioManager.class);
    }

    @Override
    protected ArchPortfolio newEntity() {
        return new ArchPortfolio();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
