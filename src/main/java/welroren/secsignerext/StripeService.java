package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.StripeConfig;

/**
 * Reads and writes the payment-provider settings of an organisation ({@link StripeConfig}, one
 * row per orgId).
 */
@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.REQUEST, async = false)
public class StripeService {

    @Injected
    private Connection connection;

    @Injected
    private StripeConfigDao stripeConfigDao;

    /**
     * The settings of the organisation, or null when it has none.
     */
    public StripeConfig loadConfig(@NotNull Long orgId) throws ServiceException, SQLException {
        return stripeConfigDao.getByOrgId(orgId);
    }

    /**
     * Writes the set attributes (and the selected ones even when null) to the organisation's row,
     * or inserts the row when the organisation has none yet.
     */
    public void saveConfig(@NotNull StripeConfig config) throws ServiceException, SQLException {
        Objects.requireNonNull(config.getOrgId(), "Cannot save Stripe config: orgId is null");
        try {
            DaoFactory.getDao(StripeConfigDao2.class).save(config, connection);
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot save " + config, e);
        }
    }

    /**
     * Switches the organisation to the live (true) or test (false) environment; an organisation
     * without settings gets a row holding only that.
     */
    public void saveLiveEnv(@NotNull Long orgId, boolean live) throws ServiceException, SQLException {
        Objects.requireNonNull(orgId, "Cannot save Stripe environment: orgId is null");
        final StripeConfig values = new StripeConfig();
        values.setLiveEnv(Boolean.valueOf(live));
        final StripeConfig filter = new StripeConfig();
        filter.setOrgId(orgId);
        try {
            final StripeConfigDao2 dao = DaoFactory.getDao(StripeConfigDao2.class);
            if (dao.updateMatching(values, filter, connection) == 0) {
                values.setOrgId(orgId);
                dao.insert(values, connection);
            }
        } catch (DatabaseException e) {
            throw new ServiceException("Cannot save the Stripe environment of org " + orgId, e);
        }
    }
}
