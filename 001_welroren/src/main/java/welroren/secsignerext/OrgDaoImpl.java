package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Org;

/**
 * Request-scoped, enabled false. OrgDao is the mapper given to DaoFactory; this class implements
 * OrgDao2.
 */
@ServerBinding(applicationType = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, enabled = false)
public class OrgDaoImpl extends AbstractRepository<Org> implements OrgDao2{

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Org> getDao() {
        return DaoFactory.create(OrgDao.class);
    }

    @Override
    protected Org newEntity() {
        return new Org();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }
}
