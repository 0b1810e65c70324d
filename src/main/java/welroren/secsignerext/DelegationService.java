/*
 * Hands open work from absent users to their delegates. For each absent user of the schedule's
 * org, it looks up the delegate's SecSign ID by user name. It then walks every step-signer row of
 * the absent user and passes the steps that are still open to StepSignerDelegator. The absent
 * users come from UserSettingService as a map from user ID to the delegate's user name. Every
 * lookup and write uses the injected request connection.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import welroren.bo.OrgSchedule;
import welroren.mobile.bo.SecSignID;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Hands the open steps of running portfolios from absent users to the delegates named in their
 * user settings (schedule "Delegate workflows for inactive users").
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class DelegationService {

    @Injected
    private Connection connection;

    @Injected
    private UserSettingService userSettingService;

    @Injected
    private StepSignerDelegator stepSignerDelegator;

    /**
     * Delegates, per absent user of the schedule's org, each step the user still has to process in
     * a running portfolio (the current step of an ordered one); replaced signers are skipped.
     */
    public void delegateForInactiveUsers(OrgSchedule orgSchedule) throws ServiceException, SQLException, RestException {
        final Long orgId = orgSchedule.getOrgId();
        final PortfolioStepSignerDao signerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
        final PortfolioMapper portfolioDao = DaoFactory.getDao(PortfolioMapper.class);
        final WorkflPfStepMapper stepDao = DaoFactory.getDao(WorkflPfStepMapper.class);
        for (Map.Entry<Long, String> absent : userSettingService.getAbsentUsersWithDelegates(orgId).entrySet()) {
            // The lookup is passed false as its third argument. A delegate that is not found is
            // logged, and all of that absent user's steps are skipped.
            final SecSignID delegate = DaoFactory.getDao(PasswordService.class).findByUsername(absent.getValue(), orgId, false, connection);
            if (delegate == null) {
                Logger.logWarning("Delegate '" + absent.getValue() + "' of absent user " + absent.getKey() + " not found in org " + orgId + ".");
                continue;
            }
            // Describes the delegate as a user signer by user name. The same map is reused for
            // every step of this absent user.
            final Map<String, Object> signer = new HashMap<>();
            signer.put("signer_type", "user");
            signer.put("name", delegate.getUserName());
            // With only the user ID set, the filter matches the absent user's step-signer rows in
            // all portfolios.
            final WflPfStepSigner filter = new WflPfStepSigner();
            filter.setUserIdId(absent.getKey());
            for (WflPfStepSigner stepSigner : signerDao.findMatching(filter, connection)) {
                final WorkflPortfolio portfolio = portfolioDao.getPortfolio(stepSigner.getPortfolioId(), connection);
                final WorkflPfStep step = stepDao.findStepById(stepSigner.getWorkflPfStepId(), connection);
                // Skips replaced rows, a missing portfolio or step, processed steps, and
                // portfolios with no status or an inactive one. In an ordered portfolio it also
                // skips any step but the current one: if the current step is 7, the user's step 9
                // is left alone.
                if (Boolean.TRUE.equals(stepSigner.getIsReplaced()) || portfolio == null || step == null || step.isProcessed()
                        || portfolio.getStatus() == null || !WorkflPfStatusDao.isActive(portfolio.getStatus())
                        || portfolio.isOrdered() && !Objects.equals(portfolio.getCurrentStepId(), step.getId())) {
                    continue;
                }
                // The delegate is passed by user ID together with the signer map; the last three
                // arguments are null.
                stepSignerDelegator.delegateUserDetails(orgId, delegate.getUserIdId(), portfolio, step, signer, null, null, null);
                Logger.logInfo("Delegated step " + step.getId() + " of portfolio " + portfolio.getId() + " from absent user "
                        + absent.getKey() + " to " + delegate.getUserName() + ".");
            }
        }
    }
}
