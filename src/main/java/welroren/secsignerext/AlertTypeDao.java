package welroren.secsignerext;

import welroren.bo.AlertType;

public class AlertTypeDao extends BaseDao<AlertType> {

    /**
     * Constructor.
     *
     * @param ctx    request context
     * @param thread application thread
     */
    public AlertTypeDao(RequestContext ctx, DaoConfig thread) {
        super(ctx, thread);
    }

    @Override
    protected AlertType newEntity() {
        // Supplies the entity type for this DAO, as a new instance on every call.
        return new AlertType();
    }

}
