/*
 * Request-scoped saver that registers a workflow step signer as observer of a portfolio on the
 * injected connection. External, placeholder and delegate-flagged signers are skipped, and a
 * DatabaseException is wrapped in a ServiceException that names the signer and the portfolio.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WflPfStepSigner;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class StepSignerSaver {
  @Injected
  private Connection connection;

  public void saveStepSigner(WflPfStepSigner signer, Long portfolioId) throws ServiceException, SQLException {
    SignerType2 signerType = new SignerType2(signer);
    if (signerType.isExternal() || signerType.isPlaceholder() || signerType.hasDelegateFlag()) {
      return;
    }
    try {
      DaoFactory.getDao(WorkflPfObserverDao.class).setSignerAsObserver(signer, portfolioId, connection);
    } catch (DatabaseException e) {
      throw new ServiceException("Cannot set signer '" + signer + "' as observer of workflow portfolio " + portfolioId + ".", e);
    }
  }
}
