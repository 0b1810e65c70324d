package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * Base of the signature portal pages (/rest/signatureportal/v1/ui/...). A page reached with the
 * secret of an external signer (path segment after "ExternSecret", request parameter "s" or the
 * first path segment) runs in the external signature session of that secret. A QR code view is
 * reached with its key after the view version (QR/V1/&lt;key&gt;).
 */
public abstract class SignaturePortalPage extends WorkflowSignatureBase {

    protected ExternalSignatureSession externalSession;
    protected WorkflPortfolio portfolio;
    protected WorkflPfStep portfolioStep;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    /** A page reached with the secret of an external signer needs no login: it runs in the signer's session. */
    @Override
    protected boolean requiresLogin(Connection connection) {
        return super.requiresLogin(connection) && this.findSecret() == null;
    }

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        if (this.serverSession instanceof ExternalSignatureSession) {
            this.externalSession = (ExternalSignatureSession) this.serverSession;
        }
        final String secret = this.findSecret();
        if (secret == null || (this.externalSession != null && this.externalSession.matchesSecret(secret))) {
            return;
        }
        final ExternalSignatureSession session = (ExternalSignatureSession) this.openSession(null, secret, 6, true);
        session.loadSessionData(requestContext, connection);
        this.externalSession = session;
    }

    private String findSecret() {
        String secret = this.getStringParam("ExternSecret");
        if (secret == null) {
            secret = this.getRequestParam("s");
        }
        if (secret == null && this.hasUrlParams() && this.getParamAt(0).matches("V\\d_.+")) {
            secret = this.getParamAt(0);
        }
        if (secret == null && this.getParamCount() > 1 && this.getParamAt(0).matches("V\\d")) {
            secret = this.getParamAt(1);
        }
        return secret;
    }

    @Override
    protected void handleUpdate(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, RestException {
        throw methodNotAllowed();
    }

    /** Whether the page runs for an external signer (in an external signature session). */
    protected boolean isExternalContext() {
        return this.serverSession instanceof ExternalSignatureSession;
    }

    /**
     * Loads the portfolio and step of the page: those of the external session, else those named
     * by the parameters Portfolio/pid and WorkflowStep/sid.
     */
    protected void loadPortfolioContext(RequestContext requestContext, Connection connection) throws RestException {
        if (this.isExternalContext()) {
            this.portfolioStep = ((ExternalSignatureSession) this.serverSession).getStep();
        } else {
            final Long stepId = ObjectUtils.defaultIfNull(this.getLongParamByName("WorkflowStep"), this.getLongFirst("sid"));
            this.portfolioStep = stepId == null ? null : this.getPfStep(stepId);
        }
        Long portfolioId = this.portfolioStep == null ? null : this.portfolioStep.getWorkflPortfolioId();
        if (portfolioId == null && !this.isExternalContext()) {
            portfolioId = ObjectUtils.defaultIfNull(this.getLongParamByName("Portfolio"), this.getLongFirst("pid"));
        }
        this.portfolio = portfolioId == null ? null : this.getPortfolio(portfolioId);
    }

    /** The page built from the given templates, in order. */
    protected StringBuilder renderPage(String... templateNames) {
        final StringBuilder page = new StringBuilder();
        for (String templateName : templateNames) {
            page.append(this.getPattern(templateName));
        }
        return page;
    }

    /**
     * The action options the signer chooses from, as a JSON list: action type, signature approval
     * (sent back as "action,approval") and the translated action type name.
     */
    protected String buildActionOptions(List<WflActionOption> options) {
        final List<Map<String, Object>> choices = new ArrayList<>(options.size());
        for (WflActionOption option : options) {
            final Map<String, Object> choice = new HashMap<>();
            choice.put("ActionType", option.getWflActionTypeId());
            choice.put("SigApproval", option.getSigApprovalId());
            choice.put("Description", this.translateWith(WorkflActionTypeDao.getActionTypeCodeMap().get(option.getWflActionTypeId())));
            choices.add(choice);
        }
        return JsonWriter.toJson(choices, false);
    }
}
