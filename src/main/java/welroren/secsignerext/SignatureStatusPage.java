/*
 * Renders the signature status page. After the common portal handling, it reads portfolio, step
 * and collection from their named parameters or short forms. When no collection is given, the
 * portfolio must exist, and the result records whether the portfolio uses direct signature.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

public class SignatureStatusPage extends SignaturePortalPage {

    @Override
    protected void handleRequest(RequestContext requestContext, Connection connection)
            throws SQLException, ServiceException, RestException {
        super.handleRequest(requestContext, connection);

        // A named parameter takes precedence. The short forms pid, sid and cid are read only when
        // the named one is absent.
        Long portfolioId = getLongParamByName("Portfolio");
        if (portfolioId == null) {
            portfolioId = getLongFirst("pid");
        }

        Long stepId = getLongParamByName("WorkflowStep");
        if (stepId == null) {
            stepId = getLongFirst("sid");
        }

        String collectionName = getStringParam("Collection");

        if (collectionName == null) {
            collectionName = getRequestParam("cid");
        }

        // Without a collection the portfolio becomes mandatory. A missing id or an id that loads
        // no portfolio gives 400 before anything is put into the result.
        if (collectionName == null) {
            if (portfolioId == null) {
                throw new RestException("Cannot check status of a workflow portfolio. No portfolio id given.",
                        400);
            }
            WorkflPortfolio portfolio = getPortfolio(portfolioId);
            if (portfolio == null) {
                throw new RestException("Cannot check status of a workflow portfolio. Portfolio with ID '"
                        + portfolioId + "' not found.", 400);
            }
            result.put("directsignature", ObjectUtils.isTrue(portfolio.getDirectSignature()));
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        return renderPage("signatureportal/signatureportal_signaturestatus.html");
    }
}
