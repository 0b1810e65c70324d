/*
 * Handles portfolios whose workflow has finished. For each one it may run configured closures and
 * then notify the signer and the workflow starter. The organization's workflow configuration is
 * read once for the whole batch. When closures are enabled, the task's status code decides whether
 * closures for cancellation, for refusal, or for neither are requested. An empty result is logged
 * as severe. Direct-signature portfolios still get closures but no finish notification.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class WorkflowClosureProcessor {

  @Injected
  private Connection connection;
  @Injected
  private SessionContext sessionContext;
  @Injected
  private WorkflowConfigService organizationService;
  @Injected
  private WorkflowMailNotifier workflowEventHandler;

  public void processClosures(List<FinishedPortfolio> finishedPortfolios)
      throws SQLException, ServiceException, RestException {

    WorkflowConf conf = organizationService.getConfig(sessionContext.getOrgId());
    PortfolioClosureDao portfolioClosureDao = DaoFactory.getDao(PortfolioClosureDao.class);

    // There is no per-portfolio error handling, so an exception stops the remaining portfolios in
    // the list.
    for (var finishedPortfolio : finishedPortfolios) {
      var portfolio = finishedPortfolio.getPortfolio();
      var step = finishedPortfolio.getStep();
      var task = finishedPortfolio.getContext();
      // The task's status code drives both closure selection and the status description written to
      // the log.
      int taskActionType = task.getStatus();

      // This stays null when closures are disabled. callClosures runs only when the list holds at
      // least one closure.
      List closures = null;
      if (ObjectUtils.isTrue(conf.getClosuresEnabled())) {
        Boolean canceled = false;
        Boolean refused = false;
        // action type codes that count as cancellation or refusal
        if (taskActionType == 5 || taskActionType == 8
                || taskActionType == 9 || taskActionType == 25
            || taskActionType == 41) {
          canceled = true;
        } else if (taskActionType == 4
                || taskActionType == 33 ||taskActionType == 19) {
          // Any other status leaves both flags false, and findClosures is then asked with neither
          // flag set.
          refused = true;
        }

        Logger.logInfo("Call closures for portfolio with ID '" + portfolio.getId() + "' for workflow portfolio status '"
            + WorkflPfStatusDao.getStatusDescription(taskActionType) + "'.");
        closures = portfolioClosureDao.findClosures(portfolio.getId(), canceled, refused, connection);
        if (closures.isEmpty()) {
          Logger.logSevere("No closures defined for for portfolio with ID '" + portfolio.getId()
              + "' for workflow portfolio status '" + WorkflPfStatusDao.getStatusDescription(taskActionType) + "'.");
        }
      } else {
        Logger.logInfo(
            "Closures have been disable in the workflow configuration. No closures will be called for workflow portfolio status '"
                + WorkflPfStatusDao.getStatusDescription(taskActionType) + "'.");
      }

      if (CollectionUtils.isNotEmpty(closures)) {
        workflowEventHandler.callClosures(closures, task, portfolio, step);
      }

      // The notification is skipped only here; closures for this portfolio have already run above.
      if (ObjectUtils.isTrue(portfolio.getDirectSignature())) {
        Logger.logSevere(
            "Will not inform signer and workflow starter of finished/canceled workflow as it is a direct signature");
        continue;
      }
      workflowEventHandler.notifyFinished(portfolio, step, task);
    }
  }

}
