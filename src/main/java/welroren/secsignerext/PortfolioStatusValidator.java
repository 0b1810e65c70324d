package welroren.secsignerext;

import java.util.Arrays;

import welroren.workflow.bo.WorkflPortfolio;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortfolioStatusValidator {

    @Injected
    private SessionContext user;

    /**
     * Checks if the workflow portfolio is in the given state.
     * Otherwise an exception will be thrown.
     *
     * @param portfolio
     *            Workflow portfolio to check.
     * @param allowedState
     *            The state which is allowed to continue.
     *
     * @throws RestException
     *             The portfolio is not in the allowed state.
     */
    public void checkAllowedState(final WorkflPortfolio portfolio, final int allowedState) throws RestException {
        // -1 switches off the creator-only state, so only allowedState can pass.
        this.checkAllowedStateForUser(portfolio, allowedState, -1);
    }

    /**
     * Checks if the workflow portfolio is in the given state.
     * Otherwise an exception will be thrown.
     *
     * @param portfolio
     *            Workflow portfolio to check.
     * @param allowedState
     *            The state which is allowed to continue in any case.
     *            Values less than 1 are not considered.
     * @param userAllowedState
     *            The state which is only allowed if the portfolio was created by the current user.
     *            Set this to {@code -1} to avoid that it is considered during validation.
     *
     * @throws RestException
     *             The portfolio is not in the allowed state.
     */
    public void checkAllowedStateForUser(final WorkflPortfolio portfolio, final int allowedState,
            final int userAllowedState)
            throws RestException {
        final int portfolioId = portfolio.getId().intValue();
        final int portfolioStatus = portfolio.getStatus();
        final int portfolioState = portfolio.getStatus();
        Logger.logSevere("Check status of portfolio with ID '" + portfolioId + "' with state '"
                + WorkflPfStatusDao.getStatusDescription(portfolioState) + "' and status '"
                + WorkflPfStatusDao.getStatusDescription(portfolioStatus) + "' for allowed "
                + allowedState + " and user allowed " + userAllowedState + " states.");

        // If at least the normally allowed state is met, then everything is fine.
        if (allowedState > 0 && allowedState == portfolioState) {
            return;
        } else if (userAllowedState > 0) {
            // The user allowed state is accepted only if the portfolio was created by this user.
            final Long createdById = portfolio.getCreatedBy();
            // External sessions are matched against the creator by hash ID, internal sessions by
            // user ID. A portfolio without a creator never passes this branch.
            if (this.user instanceof ExternalSignatureSession) {
                if ((createdById != null)
                        && (createdById.equals(((ExternalSignatureSession) this.user).getHashId()))
                        && (portfolioState == userAllowedState)) {
                    return;
                }
            } else {
                // Internal user.
                if ((createdById != null)
                        && (createdById.equals(user.getUserId()))
                        && (portfolioState == userAllowedState)) {
                    return;
                }
            }
        }

        // Reached only when neither rule returned, so every call either returns normally or
        // throws.
        this.throwStateError(portfolioId, portfolioState, portfolioStatus);
    }

    /**
     * Checks if the workflow portfolio is in one of the given states.
     * Otherwise an exception will be thrown.
     *
     * @param portfolio
     *            Workflow portfolio to check.
     * @param allowedStates
     *            List of states which is allowed to continue.
     *            Can be {@code null} to not allow any state per default.
     * @param userAllowedStates
     *            Can be {@code null}. List of states that the user is allowed
     *            to continue, if he created the portfolio and if the state is one of these states.
     *
     * @throws RestException
     *             The portfolio is not in the allowed state.
     */
    public void checkAllowedStates(final WorkflPortfolio portfolio, final int[] allowedStates,
            final int[] userAllowedStates) throws RestException {

        final int portfolioId = portfolio.getId().intValue();
        final int portfolioStatus = portfolio.getStatus();
        final int portfolioState = portfolio.getStatus();
        Logger.logSevere("Check status of portfolio with ID '" + portfolioId + "' with state '"
                + WorkflPfStatusDao.getStatusDescription(portfolioState) + "' and status '"
                + WorkflPfStatusDao.getStatusDescription(portfolioStatus) + "' for allowed "
                + Arrays.toString(allowedStates) + " and user allowed " + Arrays.toString(userAllowedStates) + " states.");

        // If at least the normally allowed state is met, then everything is fine.
        if (allowedStates != null) {
            for (final int state : allowedStates) {
                if (portfolioState == state) {
                    return;
                }
            }
        }

        // The user allowed states are accepted only if the portfolio was created by this user.
        if (userAllowedStates != null) {
            final Long createdById = portfolio.getCreatedBy();
            if (this.user instanceof ExternalSignatureSession) {
                final ExternalSignatureSession userSession = (ExternalSignatureSession) this.user;
                if ((createdById != null) && (createdById.equals(userSession.getHashId()))) {
                    for (final int state : userAllowedStates) {
                        if (portfolioState == state) {
                            return;
                        }
                    }
                }
            } else {
                // Internal user.
                if ((createdById != null) && (createdById.equals(this.user.getUserId()))) {
                    for (final int state : userAllowedStates) {
                        if (portfolioState == state) {
                            return;
                        }
                    }
                }
            }
        }

        this.throwStateError(portfolioId, portfolioState, portfolioStatus);
    }

    /**
     * Always throws, and always with status 500. Only the state picks the message. The status
     * appears only in the fallback text for states other than 1, 3, 6 and 7.
     */
    private static void throwStateError(final int portfolioId, final int portfolioState, final int portfolioStatus)
            throws RestException {
        switch (portfolioState) {
            case 1:
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' "
                        + "was not yet started.", 500);

            case 3:
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' "
                        + "is already finished or was rejected/denied/canceled.", 500);

            case 6:
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' "
                        + "is already pending.", 500);

            case 7:
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' "
                        + "is locked.", 500);

            default:
                final String currentState = WorkflPfStatusDao.getStatusDescription(portfolioState);
                final String currentStateStatus = WorkflPfStatusDao.getStatusDescription(portfolioStatus);
                throw new RestException("Workflow portfolio with ID '" + portfolioId + "' "
                        + "is in state '" + currentState
                        + "' and status '" + currentStateStatus + "'", 500);
        }
    }
}
