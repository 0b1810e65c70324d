/*
 * Request-scoped Text repository. AbstractRepository does the work, using TextDao from DaoFactory,
 * new Text instances and the Connection injected for each request.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Text;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class TextRepositoryImpl extends AbstractRepository<Text> implements TextRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Text> getDao() {
        return DaoFactory.getDao(TextDao.class);
    }

    @Override
    protected Text newEntity() {
        return new Text();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
