package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Returns the workflow status of a portfolio.
 */
public class PortfolioStepHandler  extends WorkflowPortfolioProcessor {

    private static final Set<Integer> allowedStepMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allowedStepMethods;
    }

    @Override
    protected void handleRequest( RequestContext context, Connection conn)
            throws SQLException, ServiceException, RestException {
        // Exactly one URL parameter, the portfolio id read as a Long; any other count is rejected.
        if(getParamCount() == 1) {
            result = getPortfolioStatusMap( getLongParam(0),
                    context, conn);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Not supported.
     *
     * @throws RestException  exception with a message that the method is not allowed.
     */
    @Override
    protected void handleUpdate( RequestContext context, Connection conn)
            throws RestException {
        throw methodNotAllowed();
    }

    /**
     * Not supported.
     *
     * @throws RestException  exception with a message that the method is not allowed.
     */
    @Override
    protected void handleDelete( RequestContext context, Connection conn)
            throws RestException {
        throw methodNotAllowed();
    }

}
