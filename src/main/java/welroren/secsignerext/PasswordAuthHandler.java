/*
 * Checks the password of the session's login for a portfolio's workflow step access or signature
 * approval. The portfolio and step come from an external session whose secret must match, or else
 * from named parameters. For a typed portfolio the purpose parameter starts access or approval
 * authentication with the cat service. When the password is correct, the matching authentication
 * is completed. The result reports the outcome under pwdcorrect, and only update requests are
 * handled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Checks the password of the session user for workflow step access or
 * signature approval.
 */
public class PasswordAuthHandler
        extends WorkflowSignatureBase
{


    @Override
    protected void handleRequest( RequestContext context, Connection conn )
            throws RestException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate( RequestContext context, Connection conn )
            throws SQLException, RestException
    {
        if (!hasUrlParams()) {
            throw wrongParameterCount();
        }

        // The password is read with the parameter names authpassword and password.
        String plainPassword = getRequestParam( "authpassword", "password");
        final Long portfolioId;
        final Long pfStepId;
        // A missing or different secret fails with 400. A matching secret binds the portfolio and
        // step to the session.
        if(serverSession instanceof ExternalSignatureSession) {
            // External signature authentication portal.
            ExternalSignatureSession extSession = (ExternalSignatureSession)serverSession;
            String secret = getRequestParam( "secret");
            if(secret == null) {
                throw new RestException(
                        "The secret of the external signature portal session must be send as "
                                + "parameter 'secret'.", 400);
            } else {
                if(!extSession.getSecret().equals( secret)) {
                    throw new RestException(
                            "The secret of the external signature portal session is different than "
                                    + "the secret from the request.", 400);
                }
            }
            portfolioId = extSession.getPortfolioId();
            pfStepId = extSession.getStepId();
        } else {
            portfolioId = getLongParamByName( "Portfolio");
            pfStepId = getLongParamByName( "WorkflowStep");
        }

        final WorkflPortfolio pf = getPortfolio( portfolioId);

        WorkflPfStep pfStep = null;
        // A step is loaded only for a typed portfolio (type id above zero) with a step id.
        // Otherwise pfStep stays null.
        if(NumberUtil.isGreaterZero( pf.getTypeId()) && pfStepId != null) {
            pfStep = getPfStep( pfStepId);
        }

        boolean accessAuth = false;
        // For an untyped portfolio no authentication is started and accessAuth stays false, so a
        // correct password completes approval authentication.
        if(NumberUtil.isGreaterZero( pf.getTypeId())) {
            if(hasParams( "WorkflowStepAccess")) {
                getCatService().startAccessAuth( pf, pfStep);
                accessAuth = true;
            } else if(hasParams( "SignatureApproval")) {
                getCatService().startApprovalAuth( pf, pfStep);
            } else {
                throw new RestException( "Unknown password auth purpose.");
            }
        }

        final String ldapServerIdStr = getRequestParam( "ldapserverid");
        // The LDAP server id is optional, and a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        final Long ldapServerId = StringUtil.isNullOrEmpty( ldapServerIdStr) ? null
                : Long.valueOf( ldapServerIdStr);
        final PasswordAuthenticator uc = createRequest( PasswordAuthenticator.class, this);
        // The password is checked for the session's login identifier, not for a user named in the
        // request.
        final boolean valid = uc.authenticatePassword( serverSession.getLoginIdentifier(), plainPassword,
                getOrgId(), true, true, ldapServerId, false, context, conn);
        if(valid) {
            if(accessAuth) {
                getCatService().completeAccessAuth( pf, pfStep);
            } else {
                getCatService().completeApprovalAuth( pf, pfStep);
            }
        }

        // A wrong password is not an error. It only sets pwdcorrect to false, and no
        // authentication is completed.
        result.put("pwdcorrect", valid);
    }

    @Override
    protected void handleDelete( RequestContext context, Connection conn )
            throws RestException
    {
        throw methodNotAllowed();
    }

    private static final Set<Integer> allowedPasswordMethods = UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods()
    {
        return allowedPasswordMethods;
    }
}
