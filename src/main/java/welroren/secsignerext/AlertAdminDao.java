package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.AlertAdmin;

public class AlertAdminDao extends BaseDao<AlertAdmin> {

    /**
     * Constructor.
     *
     * @param ctx    request context
     * @param thread application thread
     */
    public AlertAdminDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    @Override
    protected AlertAdmin newEntity() {
        // Supplies the entity type for this DAO, as a new instance on every call.
        return new AlertAdmin();
    }

    /**
     * Find an alert admin object for a database id.
     *
     * @param id database ID
     * @param conn connection to use
     * @return AlertAdmin instance for database id
     * @throws SQLException if anything goes wrong
     * @throws ServiceException if anything goes wrong
     */
    public AlertAdmin findAlertAdmin(Long id, Connection conn) throws SQLException, ServiceException {
        // Plain delegation to findById. The result for an unknown ID is whatever findById returns.
        return findById(id, conn);
    }

}
