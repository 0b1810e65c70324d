/*
 * Data access object for EmailSignCon rows that adds deleteByOrgId, an org-wide delete built from
 * a filter entity holding only the orgId.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import welroren.secpki.bo.EmailSignCon;

public class EmailSignConDao extends BaseDao<EmailSignCon> {

    public EmailSignConDao(RequestContext context, DaoConfig daoConfig){
        super(context, daoConfig);
    }

    @Override
    protected EmailSignCon newEntity() {
        return new EmailSignCon();
    }

    /**
     * Deletes all rows of the org.
     *
     * @return the number of rows deleted
     */
    public long deleteByOrgId(Long orgId, Connection connection) throws ServiceException, SQLException {
        EmailSignCon filter = new EmailSignCon();
        // A null orgId throws NullPointerException with the message orgId before any delete is
        // issued.
        filter.setOrgId(Objects.requireNonNull(orgId, "orgId"));
        return deleteMatching(filter, connection);
    }
}
