/*
 * A server session for external users. When it is initialised, it links signature-portal step
 * signers, recorded under the user's login name or profile email, to the user's id. It then hands
 * the rest of the login work to a background DashboardLoginThread. initSession does the linking on
 * the caller's connection and turns database and service errors into a RestException with status
 * 500; the thread starts only if that step did not throw. Handlers are stored and read per key in
 * the inherited handlers map.
 */
package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * <p>
 * Session of an external user.
 * </p>
 */
public class ExternalUserSession extends ServerSession implements HandlerHolder {
  public ExternalUserSession(final String serverId, final String loginIdentifier, final InetAddress clientAddress, final String clientUserAgent, final Long orgId) {
    super(serverId, loginIdentifier, clientAddress, clientUserAgent, orgId);
  }

  /**
   * Type 1; createSession in SessionServer also builds this class for any type code it does not
   * map to another session class.
   */
  @Override
  public int getSessionType() {
    return 1;
  }

  @Override
  protected String getSessionCookieName() {
    return "secsign-server-session-id";
  }

  /**
   * The step-signer linking runs only when the signature portal is enabled and the session has
   * both a login identifier and a user id; the dashboard thread is started whenever this method
   * does not throw.
   */
  @Override
  protected void initSession(final Connection dbCon) throws RestException {
    final RequestContext ctx = RequestContext.current();
    if (ctx.getServerConfig().isSignaturePortalEnabled() == true) {
      if (!StringUtil.isNullOrEmpty(getLoginIdentifier()) && getUserId() != null) {
        try {
          final WorkflStepSigner iStepSigner = new WorkflStepSigner();
          // Names are matched in lower case, so a mixed-case login finds signers stored under its
          // lowercased form.
          final String loginIdentifierLowerCase = getLoginIdentifier().toLowerCase();
          iStepSigner.setExternalUsername(loginIdentifierLowerCase);
          final WorkflStepSignerDao iStepSignerDao = new WorkflStepSignerDao(ctx, null);
          final List<WorkflStepSigner> stepSigners = iStepSignerDao.findMatching(iStepSigner, dbCon);
          if (!stepSigners.isEmpty()) {
            Logger.logSevere("Found " + stepSigners.size() + " signature portal workflow step signer for the external/remote username '" + getLoginIdentifier() + "'");
            final WorkflStepSigner where = new WorkflStepSigner();
            where.setUserIdId(getUserId());
            where.setSoftkey(Boolean.FALSE);
            where.setNullAttributes("extUserName", "extUserGroup", "userGroupId");
            final WorkflStepSigner values = new WorkflStepSigner();
            values.setExternalUsername(loginIdentifierLowerCase);
            // Judging by the count check and the log line, the second object selects rows by the
            // lowercased name. The first carries the user id, softkey false, and the external
            // name, group and user-group columns to be set to null.
            final long updates = iStepSignerDao.updateMatching(where, values, dbCon);
            // Every signer found must be updated; for example, 3 found but 2 updated throws a 500
            // error instead of logging success.
            if (updates != stepSigners.size()) {
              throw new RestException("Found " + stepSigners.size() + " signature portal workflow step signer for the external/remote username '" + getLoginIdentifier() + "' but updated " + updates + "!", 500);
            }
            Logger.logSevere("Updated " + updates + " signature portal workflow step signer for the external/remote username '" + getLoginIdentifier() + "' and set useridid '" + getUserId() + "'");
          }
          if (StringUtil.hasText(loginIdentifierLowerCase)) {
            updateStepSigners(loginIdentifierLowerCase, dbCon);
          }
          // The profile email is used as given, without lowercasing, as a second name to match
          // portfolio step signers.
          final IdProfile idProfile = new IdProfileDao(ctx, null).getByUserIdId(getUserId(), dbCon);
          if (StringUtil.hasText(idProfile.getEmailAddress())) {
            updateStepSigners(idProfile.getEmailAddress(), dbCon);
          }
        }
        catch (SQLException | DatabaseException | ServiceException e) {
          throw new RestException("Error when updating the external/remote signature portal workflow step signer: " + e.getMessage(), 500, e);
        }
      }
    }
    final Thread t = new DashboardLoginThread(getUserIdObject(), this);
    t.start();
  }

  /**
   * Links each portfolio step signer whose external username equals extUserName to this session's
   * user. Each signer found is updated by its own id, one call per signer. An empty or null name
   * logs a warning and changes nothing.
   */
  private final void updateStepSigners(final @NotNull String extUserName, final Connection dbCon) throws SQLException, DatabaseException, ServiceException {
    if (StringUtil.isNullOrEmpty(extUserName)) {
      Logger.logWarning("External user name is empty or null, skipping update of StepSigners.");
      return;
    }
    final PortfolioStepSignerDao stepSignerDao = DaoFactory.getDao(PortfolioStepSignerDao.class);
    final WflPfStepSigner stepSignerFilter = new WflPfStepSigner();
    stepSignerFilter.setExternalUsername(extUserName);
    final List<WflPfStepSigner> signers = stepSignerDao.findMatching(stepSignerFilter, dbCon);
    for (final WflPfStepSigner stepSigner : signers) {
      Logger.logSevere("Found StepSigner for the ExtUserName '" + extUserName + "' with ID '" + stepSigner.getId() + "'.");
      final WflPfStepSigner where = new WflPfStepSigner();
      where.setUserIdId(getUserId());
      where.setSoftkey(Boolean.FALSE);
      where.setNullAttributes("extUserName", "extUserGroup", "userGroupId");
      final WflPfStepSigner byId = new WflPfStepSigner();
      byId.setId(stepSigner.getId());
      stepSignerDao.updateMatching(where, byId, dbCon);
      Logger.logSevere("Updated StepSigner with ID '" + stepSigner.getId() + "' and set UserIDID to '" + getUserId() + "'.");
    }
  }

  @Override
  public void putHandler(final HandlerKey key, final AbstractTO handler) {
    handlers.put(key, handler);
  }

  @Override
  public AbstractTO getHandler(final HandlerKey key) {
    return handlers.get(key);
  }

}
