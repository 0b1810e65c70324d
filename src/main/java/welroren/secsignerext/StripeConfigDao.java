package welroren.secsignerext;

import java.sql.SQLException;

import welroren.mobile.bo.StripeConfig;

/**
 * Repository contract for StripeConfig; every operation comes from EntityDao.
 */
public interface StripeConfigDao extends EntityDao<StripeConfig> {

    /**
     * Deletes all StripeConfig rows of the org and returns their number.
     */
    long deleteByOrgId(Long orgId) throws ServiceException;

    /**
     * Returns the StripeConfig of the org, or null if the org has none.
     */
    StripeConfig getByOrgId(Long orgId) throws ServiceException, SQLException;
}
