/*
 * Ties ArchMailAttment entities to the DAO obtained for ArchMailAttachmentDao and to the injected
 * connection. It declares no queries of its own beyond the inherited ones.
 */
package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.ArchMailAttment;

@ServiceComponent(
	    type = ApplicationType.IDSERVER,
	    scope = ServiceScope.REQUEST,
	    async = true
)
public class JdbcArchMailAttachmentRepository extends AbstractRepository<ArchMailAttment> implements ArchMailAttachmentRepository {
    /**
     * Returned unchanged by getConnection.
     */
    @Injected
    private Connection connection;

    public JdbcArchMailAttachmentRepository() {
    }

    @Override
    protected BaseDao<ArchMailAttment> getDao() {
        return DaoFactory.getDao(ArchMailAttachmentDao.class);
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
