/*
 * Data access object for EmailSignConHist rows; deleteByOrgId removes an org's rows through a
 * filter entity whose only set value is the orgId.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.secpki.bo.EmailSignConHist;

public class EmailSignConHistDao extends BaseDao<EmailSignConHist> {

    public EmailSignConHistDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailSignConHist newEntity() {
        return new EmailSignConHist();
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        EmailSignConHist filter = new EmailSignConHist();
        // requireNonNull rejects a null orgId with NullPointerException, so no delete runs without
        // an org.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
