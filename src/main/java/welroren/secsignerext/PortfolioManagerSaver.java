/*
 * Request-scoped saver for portfolio managers in the signature portal, working on the injected
 * request connection. One method records a single step signer as manager through PfManagerService.
 * The other optionally clears a portfolio's managers and then saves a given list.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfManager;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class PortfolioManagerSaver {

  @Injected
  private Connection connection;

  public void saveStepSigner(WflPfStepSigner signer, Long portfolioId) throws ServiceException, SQLException {
    SignerType2 signerType = new SignerType2(signer);
    // External, placeholder and delegate-flagged signers are skipped without any write.
    if (signerType.isExternal() || signerType.isPlaceholder() || signerType.hasDelegateFlag()) {
      return;
    }
    DaoFactory.getDao(PfManagerService.class).setSignerAsManager(signer, portfolioId, connection);
  }

  public void savePortfolioManagers(Long portfolioId, List<WorkflPfManager> portfolioManagers, boolean deleteExisting)
      throws ServiceException, SQLException, RestException {
    Logger.logSevere("Insert or update portfolio manager for Portfolio ID '"
        + portfolioId + "': " + portfolioManagers);
    // The delete runs before the saves, so with deleteExisting the list replaces the stored
    // managers, and an empty list just clears them.
    if (deleteExisting) {
      PfManagerService managerService = DaoFactory.getDao(PfManagerService.class);
      managerService.deleteByPortfolio(portfolioId, connection);
    }

    if (CollectionUtils.isNotEmpty(portfolioManagers)) {
      PfManagerService managerService = DaoFactory.getDao(PfManagerService.class);

      // distinct() drops duplicates by WorkflPfManager.equals, so the same manager is saved once.
      // A DatabaseException stops the loop and is thrown as the exception built by
      // RestRequest.serverErrorWithCause.
      List<WorkflPfManager> allPfManagers = portfolioManagers.stream().distinct().collect(Collectors.toList());
      for (WorkflPfManager pfManager : allPfManagers) {
        try {
          managerService.save(pfManager, connection);
        } catch (DatabaseException exc) {
          throw RestRequest.serverErrorWithCause("Cannot save workflowPortfolioManager", exc);
        }
      }
    }
  }
}
