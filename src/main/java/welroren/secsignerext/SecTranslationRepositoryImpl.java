/*
 * Request-scoped SecTranslation repository. AbstractRepository performs its operations using the
 * DAO that DaoFactory returns for ThemeTextRepository.class, fresh SecTranslation instances and
 * the injected Connection.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.SecTranslation;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class SecTranslationRepositoryImpl extends AbstractRepository<SecTranslation> implements SecTranslationRepository {
    @Injected
    private Connection connection;

    @Override
    protected BaseDao<SecTranslation> getDao() {
        return DaoFactory.getDao(ThemeTextRepository.class);
    }

    @Override
    protected SecTranslation newEntity() {
        return new SecTranslation();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
