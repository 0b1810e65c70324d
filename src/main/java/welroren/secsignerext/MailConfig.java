/*
 * Reads and writes the org's SMTP settings through the SignUpConfigStore service. Each direction
 * is guarded by its own data right and refuses path parameters. A read returns the stored settings
 * converted by toMapWithoutSecrets. An update fills an SmtpConfigTO from the posted parameters,
 * saves it for the caller's org and returns an empty map. Deletes are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Set;

/**
 * Handles the servlet requests for configuration of the mail server configuration.
 *
 */
public class MailConfig
  extends RestRequest
{

  private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() { return allowedMethods; }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleRequest(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    Logger.logTrace("Received GET for MailAdminCOnfiguration");

    if (hasUrlParams())
    {
      // Path parameters are rejected before the right check, so a malformed path fails the same
      // way for every caller.
      throw wrongParameterCount();
    }

    // check if the rights allows to get mail server config
    if (!hasDataRight("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get mail server "
        + "configuration details.", 403);
    }

    // Settings are loaded for the caller's org only, so each org sees just its own configuration.
    result = ServiceLocator.getInstance().getService(SignUpConfigStore.class).loadSignUpExtSettings(getOrgId()).toMapWithoutSecrets();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleUpdate(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    Logger.logTrace("Received POST for MailAdminConfiguration");

    if (hasUrlParams())
    {
      throw wrongParameterCount();
    }

    // check if the rights allows to update the mail server config
    if (!hasDataRight("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration"))
    {
      throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to update the mail server "
                                + "configuration.", 403);
    }

    // The transfer object starts as a new instance, not from the stored settings, and only the
    // posted parameters are copied into it.
    SmtpConfigTO smtpConfig = BaseTransferObject.fillFromMap(getParameters(), new SmtpConfigTO());

    SignUpConfigStore smtpConfigDao = ServiceLocator.getInstance().getService(SignUpConfigStore.class);

    smtpConfigDao.saveSignUpExtSettings(smtpConfig, getOrgId());

    // An empty map is returned, so the response after a save carries no configuration data.
    result = Collections.emptyMap();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void handleDelete(RequestContext requestContext, Connection con)
    throws SQLException, ServiceException, RestException
  {
    throw methodNotAllowed();
  }

}
