/*
 * Builds a ProtocolBuilder for a deleted workflow portfolio. The portfolio is copied and stamped
 * with status 33, its description, the protocol date and the acting user. The copy is then
 * combined with the org's workflow config, its protocol config, the injected request context and
 * the connection. findProtConf loads the protocol config and turns an SQLException into a
 * RestException.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;

@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = true)
public class ProtocolInvalidator implements ProtConfService {
  @Injected
  private RequestContext protocolUtilFactory;

  @Injected
  private Connection connection;

  @Injected
  private WorkflowConfigService signerSource;

  @Injected
  private WorkflowProtocolConfService protConfService;

  @Override
  public ProtocolBuilder findAccess(@NotNull Long sessionOrgId, @NotNull Long sessionUserId,
      WorkflPortfolio deletedPortfolio, Date protocolDate) throws RestException {
    Objects.requireNonNull(sessionOrgId, "Cannot getProtocolUtilForInvalidation: orgId is null");
    Objects.requireNonNull(sessionUserId, "Cannot getProtocolUtilForInvalidation: sessionUserId is null");

    // work on a copy so the given portfolio stays unchanged
    WorkflPortfolio deletedPortfolioCopy = DaoFactory.getDao(PortfolioMapper.class).copyPortfolio(deletedPortfolio);
    // The status code and its description from WorkflPfStatusDao are set together, so the copy
    // shows a consistent pair.
    deletedPortfolioCopy.setStatus(Integer.valueOf(33));
    deletedPortfolioCopy.setStatusName(WorkflPfStatusDao.getStatusDescription(33));
    deletedPortfolioCopy.setProtocolDate(protocolDate);
    deletedPortfolioCopy.setChangedByUserId(sessionUserId);


    // Loaded after the copy is prepared; a load failure reaches the caller as the RestException
    // from findProtConf.
    WorkflProtConf wflProtConf = findProtConf(sessionOrgId);

    return new ProtocolBuilder(deletedPortfolioCopy, signerSource.getConfig(sessionOrgId), wflProtConf,
        protocolUtilFactory, connection);
  }

  @Override
  public WorkflProtConf findProtConf(Long orgId) throws RestException {
    try {
      return protConfService.loadConfig(orgId);
    } catch (SQLException e) {
      throw new RestException("Cannot load the workflow protocol config of org " + orgId, e);
    }
  }
}
