package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioViewCreator {

  final RequestContext context;

  public PortfolioViewCreator(final RequestContext context) {
    super();
    this.context = context;
  }

  /**
   * A view of the portfolio with the given key. It is stored without an id: the database numbers it
   * (qrcodeviewid), so each view of an org is stored under its own id. The view returned carries the
   * portfolio's org, whose base URL its URL takes.
   */
  public PortfolioView createPortfolioView(
    final String portfolioKey,
    final Long userId,
    final WorkflPortfolio folio,
    final Connection connection) throws SQLException, ServiceException, RestException {
    Logger.logInfo("Creating a QR code view of the portfolio with the key " + portfolioKey + ".");
    PortfolioView view = createPortfolioView((Long) null, userId, folio, connection);
    return new PortfolioView(view.getOwner(), folio.getOrgId(), view.getVersion(), view.getTitle(), view.getDetails());
  }

  public PortfolioView createPortfolioView(
    final Long orgUnitId,
    final Long userId,
    final WorkflPortfolio folio,
    final Connection connection) throws SQLException, ServiceException, RestException {
    PortfolioStepSignerDao signerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
    List<WflPfStepSigner> signers = signerDao.getSignersByStep(folio.getId(), connection);
    // The first entry of the step signer list is used. An empty list throws
    // IndexOutOfBoundsException.
    WflPfStepSigner lastSigner = signers.get(0);
    // The token is that signer's external secret, taken from a fresh load of the signer by id.
    final String token = ExternalSignatureSession.getExternalSecret(signerDao.findById(lastSigner.getId(), connection));
    final Long externalSigenerId = lastSigner.getId();

    PortfolioView view = new PortfolioView(
      orgUnitId,
      folio.getId(),
      folio.getTitle(),
      userId,
      externalSigenerId,
      token);

    ArchiveDao dao = DaoFactory.getDao(ArchiveDao.class);
    try {
      dao.persist(view,connection);
      return view;

    } catch (Exception ex) {
      Logger.logStackTraceWithMessage(ex, "Persisting");
      throw new RuntimeException(ex);
    }
  }
}
