/*
 * Deletes an org's SignUpConf rows through InMemoryRepository's deleteMatching and reports
 * failures as ServiceException. A null orgId fails with NullPointerException before any delete.
 */
package welroren.secsignerext;

import java.util.Objects;

import welroren.user.bo.SignUpConf;

public class SignUpConfDaoImpl extends InMemoryRepository<SignUpConf> implements SignUpConfDao {

    @Override
    protected SignUpConf newEntity() {
        return new SignUpConf();
    }

    @Override
    public long deleteByOrgId(Long orgId) throws ServiceException {
        SignUpConf filter = newEntity();
        // requireNonNull returns its argument, so the null check and the assignment happen in one
        // step.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        try {
            return deleteMatching(filter);
        } catch (DaoException e) {
            throw new ServiceException("Cannot delete the SignUpConf rows of org " + orgId, e);
        }
    }
}
