package welroren.secsignerext;

import java.sql.Connection;

import welroren.bo.Org;

/**
 * Request-scoped, enabled false. OrgDao is the mapper given to DaoFactory; this class implements
 * OrgRepository.
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class OrgDaoImpl extends AbstractRepository<Org> implements OrgRepository{

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<Org> getDao() {
        return DaoFactory.getDao(OrgDao.class);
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
