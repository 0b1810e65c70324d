/*
 * Dashboard-based error page shared by DashboardErrorPage and SignaturePortalErrorPage. It holds
 * the error, the status code and the path of the error pattern. getDashboardTemplate supplies that
 * pattern as dashboard content, and fillPlaceholders fills the error values through
 * ErrorPage.fillErrorPage before the inherited placeholders.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class ErrorPageBase extends DashboardPage {
    private Throwable error;
    private int statusCode;
    private String errorPage;

    public ErrorPageBase(SecSignIdWebServerRequest request, Throwable error, Connection connection) {
        // Without an explicit status the page reports 500.
        this(request, 500, error, connection);
    }

    public ErrorPageBase(SecSignIdWebServerRequest request, int statusCode, Throwable error, Connection connection) {
        super(request, connection);
        this.error = error;
        this.errorPage = "pattern/pattern_error.html";
        this.statusCode = statusCode;
    }

    /**
     * Returns the error pattern path; subclasses change it through setErrorPage in their
     * constructor.
     */
    protected String getWorkflowCounts() {
        return errorPage;
    }

    protected void setErrorPage(String errorPage) {
        this.errorPage = errorPage;
    }

    @Override
    protected StringBuilder getDashboardTemplate() {
        // The pattern is fetched from the request by path before the UI check, so it is built even
        // when standalone content replaces it.
        StringBuilder strBuilder = new StringBuilder(request.getPattern(getWorkflowCounts()));

        // For UI requests the empty content is appended after the error pattern. Requests whose
        // empty content stands alone get that content alone, without the error pattern.
        if (isUiRequest()) {
            RestRequest uiRequest = getUiRequest();
            StringBuilder dashTemplate = uiRequest.getEmptyContent();
            if (dashTemplate != null) {
                // Standalone empty content is returned in place of the error pattern.
                if (uiRequest.isEmptyContentStandalone()) {
                    return dashTemplate;
                }
                strBuilder.append(dashTemplate);
            }
        }
        return strBuilder;
    }

    @Override
    protected void fillPlaceholders(StringBuilder html) {
        ErrorPage.fillErrorPage(html, request, localizer, getLanguage(), statusCode, error, false);
        super.fillPlaceholders(html);
    }
}
