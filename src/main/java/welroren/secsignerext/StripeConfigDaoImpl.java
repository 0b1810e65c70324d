/*
 * Request-scoped StripeConfig repository that adds a per-org delete and a per-org lookup to the
 * inherited EntityDao methods. deleteByOrgId goes through the inherited deleteMatching, while
 * getByOrgId calls the mapper directly with the connection from getConnection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.mobile.bo.StripeConfig;

/**
 * Request-scoped IDSERVER binding with enabled false; the base DAO comes from
 * DaoFactory (StripeConfigDao2).
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope= ServiceScope.REQUEST, async=false)
public class StripeConfigDaoImpl extends AbstractRepository<StripeConfig> implements StripeConfigDao {

    @Injected
    private Connection connection;

    @Override
    protected BaseDao<StripeConfig> getDao() {
        return DaoFactory.getDao(StripeConfigDao2.class);
    }

    @Override
    protected StripeConfig newEntity() {
        return new StripeConfig();
    }

    @Override
    protected Connection getConnection() {
        return connection;
    }

    @Override
    public long deleteByOrgId(Long orgId) throws ServiceException {
        StripeConfig filter = newEntity();
        // requireNonNull returns orgId itself, so a null orgId throws before the filter or any
        // delete is reached.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        try {
            return deleteMatching(filter);
        } catch (DaoException e) {
            // The DaoException is kept as the cause of the ServiceException.
            throw new ServiceException("Cannot delete the StripeConfig rows of org " + orgId, e);
        }
    }

    @Override
    public StripeConfig getByOrgId(Long orgId) throws ServiceException, SQLException {
        StripeConfig filter = newEntity();
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        // A SQLException from the mapper is declared, not wrapped. selectUnique gets the matches,
        // the label and orgId, and resolves zero or several rows with its last argument false.
        return BaseDao.selectUnique(getDao().findMatching(filter, getConnection()), "StripeConfig", orgId, false);
    }
}
