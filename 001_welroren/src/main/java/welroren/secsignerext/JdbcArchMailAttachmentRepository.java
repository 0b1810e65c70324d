package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.ArchMailAttment;

/**
 * Optional, request-scoped repository for ArchMailAttment. It defines only the DAO, entity factory
 * and connection; every query method is inherited.
 */
@ManagedService(
	    application = ApplicationType.IDSERVER,
	    scope = ServiceScope.REQUEST,
	    optional = true
)
public class JdbcArchMailAttachmentRepository extends AbstractRepository<ArchMailAttment> implements ArchMailAttachmentRepository {
    @Injected
    private Connection connection;

    public JdbcArchMailAttachmentRepository() {
    }

    @Override
    protected BaseDao<ArchMailAttment> getDao() {
        return DaoFactory.get(ArchMailAttachmentDao.class);
    }

    @Override
    protected ArchMailAttment newEntity() {
        return new ArchMailAttment();
    }

    @Override
    protected Connection getConnection() {
        return this.connection;
    }
}
