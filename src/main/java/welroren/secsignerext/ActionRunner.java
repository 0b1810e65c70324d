package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Runs a unit of work on a connection as one transaction: committed when it succeeds, rolled back
 * and logged when it fails. Failures are not passed on, so callers may run actions from a catch
 * block or after the main work is done.
 */
public class ActionRunner {

    /**
     * A unit of work run by {@link ActionRunner}.
     */
    public interface Action {
        void execute(RequestContext requestContext, Connection connection)
                throws SQLException, ServiceException, DatabaseException, RestException;
    }

    private final RequestContext requestContext;

    public ActionRunner(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    /**
     * @return whether the action succeeded and was committed.
     */
    public boolean run(Action action, Connection connection) {
        try {
            action.execute(requestContext, connection);
            requestContext.commit(connection);
            return true;
        } catch (SQLException | ServiceException | DatabaseException | RestException | RuntimeException e) {
            requestContext.rollbackWithError(connection, "Action " + action.getClass().getSimpleName() + " failed", e);
            Logger.logStackTrace(e);
            return false;
        }
    }
}
