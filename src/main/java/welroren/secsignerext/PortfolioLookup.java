/*
 * Loads one portfolio by ID for a session, rejects it unless it belongs to the requested
 * organisation, and optionally attaches its current step; both overloads share the injected
 * connection and request context.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Loads the portfolios of an organisation for a session.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortfolioLookup {

    @Injected
    private Connection connection;

    @Injected
    private RequestContext requestContext;

    /**
     * The portfolio of the organisation (the session's without one); 404 when it does not exist
     * there. With relations, its current step is loaded too.
     */
    public WorkflPortfolio getPortfolio(Long orgId, Long portfolioId, boolean includeRelations, SessionContext session)
            throws RestException {
        // An explicit orgId takes precedence; the session's organisation is used only when orgId
        // is null.
        Long org = orgId != null ? orgId : session.getOrgId();
        try {
            WorkflPortfolio portfolio = new PortfolioMapper(requestContext, null).getPortfolio(portfolioId, connection);
            // A portfolio of another organisation gets the same 404 as a missing one, so callers
            // cannot tell the two apart.
            if (portfolio == null || !org.equals(portfolio.getOrgId())) {
                throw new RestException("Found no portfolio with ID '" + portfolioId + "' for user '"
                        + session.getUserName() + "'.", 404);
            }
            // The step is read only when relations are requested and the portfolio has a step ID.
            if (includeRelations && portfolio.getCurrentStepId() != null) {
                portfolio.setCurrentStep(new WorkflPfStepMapper(requestContext, null).loadById(portfolio.getCurrentStepId(), connection));
            }
            return portfolio;
        } catch (SQLException e) {
            throw new RestException("Cannot load portfolio with ID '" + portfolioId + "'.", e);
        }
    }

    /**
     * Shorthand that never loads the current step.
     */
    public WorkflPortfolio getPortfolio(Long orgId, Long portfolioId, SessionContext session) throws RestException {
        return getPortfolio(orgId, portfolioId, false, session);
    }
}
