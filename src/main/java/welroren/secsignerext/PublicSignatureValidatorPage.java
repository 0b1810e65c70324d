/*
 * Serves the public signature validator page without a login. It first requires the
 * public-validator licence option. It then makes sure the request runs in a session of type 10,
 * reusing the current one or opening a new one. Finally it fills the shared result map with
 * workflow configuration and external-session values for the validator templates.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PublicSignatureValidatorPage extends ExternalSignaturePage {

    /** The public validator needs no login: it opens its own validating session. */
    @Override
    protected boolean requiresLogin(Connection connection) {
        return false;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {

        if (!requestContext.getLicence().isPublicValidatorAllowed()) {
            throw new RestException("Signature Validator Public is not allowed. Licence option is missing. " +
                    "Inform the administrator.", 403);
        }

        // A session of another type is dropped and replaced only when it carries no user and no
        // SecSignID. A session that does carry one is refused with 400, so it is never silently
        // ended.
        if (serverSession != null) {
            if (serverSession.getSessionType() != 10) {
                if (serverSession.hasUserOrSecSignId()) {
                    throw new RestException("Could not process public signature request. Session is of wrong type.",
                            400);
                } else {
                    serverSession.endSession();
                    serverSession = null;
                }
            }
        }

        ValidatingSignatureSession validatingSession;
        if (serverSession == null) {
            // The new session becomes the page's server session, so the code below and any later
            // request can reuse it. The cast relies on openSession returning a
            // ValidatingSignatureSession for type 10.
            validatingSession = (ValidatingSignatureSession)openSession(null, null, 10, true);
            serverSession = validatingSession;
        } else {
            validatingSession = (ValidatingSignatureSession)this.serverSession;
        }

        loadConfInto(result, requestContext, connection);

        result.put("externalsession", Boolean.TRUE);
        // This cast relies on the session also being an ExternalSignatureSession. Both session
        // secrets are put as null.
        result.put("externalhash", ((ExternalSignatureSession) serverSession).getHashId());
        result.put("externalsessionsecret", null);
        result.put("encrexternalsessionsecret", null);
        result.put("workflowactiontypeid", 1);
        result.put("currentpage", "Verify");

        // Adds the Verify sub-task only once, so repeated requests on the same session do not add
        // a second entry.
        if (validatingSession.getEntry("Verify") == null) {
            validatingSession.addEntry(new WorkflowSubTask("Verify"));
        }
    }

    @Override
    protected List<String> getTemplates(String defaultTemplate) {
        // Ignores defaultTemplate and returns the process-list template followed by the validator
        // template, in that order.
        List<String> templates = new ArrayList<>();
        templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        templates.add("signatureportal/signatureportal_signaturevalidator.html");

        return templates;
    }
}
