/*
 * Resolves a QR code view from the "QR" path parameter and answers with a redirect, a file
 * download, JSON details or an HTML page. The "QR" value names a ViewVersion. PREVIEW builds an
 * in-memory preview, while any other version loads the stored view by the key held in the path
 * parameter of that same name. After the version, availability and access-state checks, a
 * portfolio view opens an external session from the view's "external_secret" when none is valid.
 * That session then decides whether the internal or external variant is used. handleRequest stores
 * the view type under "qr_code_view_type", which getEmptyHtml needs to choose its template.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Optional;

/**
 * It is able to render both a preview and an existing QRPortfolioView, as HTML or as JSON.
 */
public class QrViewRequestHandler extends SignaturePortalPage {

    @Override
    protected void handleRequest(final RequestContext requestContext, final Connection conn) throws SQLException, RestException, ServiceException {

        // A missing "QR" parameter is rejected, and so is a value that is not exactly the name of
        // a ViewVersion constant.
        Optional<String> msKeyUrlParameter = Optional.ofNullable(this.getStringParam("QR"));
        if (!msKeyUrlParameter.isPresent()){
            throw unknownParameter();
        }

        ViewVersion eQrViewVersion;
        try {
            eQrViewVersion = ViewVersion.valueOf(msKeyUrlParameter.get());
        } catch (IllegalArgumentException e) {
            throw unknownParameter();
        }
        // For example, QR=PREVIEW never reads the database. Any other version reads the key from
        // the path parameter named after that version and throws ServiceException if no view is
        // found.
        QrCodeView moQrView = eQrViewVersion == ViewVersion.PREVIEW
                ? new PreviewPortfolioView()
                : findQRView(this.getStringParam(msKeyUrlParameter.get()), requestContext, conn);
        // A stored view whose version differs from the one in the URL is treated like an unknown
        // parameter.
        if(moQrView.getVersion() != eQrViewVersion){
            Logger.logWarning("Fetched QRView Version does not match the Version from the uri.");
            throw unknownParameter();
        }

        if(moQrView.isAccessible(conn)){
            Logger.logWarning("Fetched QRView is not valid.");
            throw new RestException("Document Overview is no longer available. It may have been deleted.", 404);
        }

        // REQUIRES_CONFIGURATION is answered with 403. REQUIRES_LOGIN returns early, before the
        // view type is stored, and sets a redirect only when the internal variant is in use.
        AccessState eAccessState = moQrView.getAccessState(this.usesExternalQRView(), conn);
        if(eAccessState == AccessState.REQUIRES_CONFIGURATION){
            throw new RestException("The Document Overview is currently disabled. To enable it, go to Annotation Settings → QR-Code → Document Overview.", 403);
        }

        if(eAccessState == AccessState.REQUIRES_LOGIN) {
            this.redirectToInternalView();
            return;
        }

        // A session is opened only when none exists or the current one is invalid. A
        // WorkflowException is wrapped as a 500 ServiceException.
        if(ViewType.PORTFOLIO_VIEW == moQrView.getViewType() && (externalSession == null  || ServerSession.isInvalid(externalSession))){
            try {
                externalSession = (ExternalSignatureSession)openSession(null, moQrView.getDetailString("external_secret"), 6, true);
            } catch (WorkflowException e) {
                throw new ServiceException(HttpURLConnection.HTTP_INTERNAL_ERROR, "QR View could not be loaded.", e);
            }
        }

        result.put("qr_code_view_type", moQrView.getViewKind());

        if(externalSession != null){
            // Registering the external session under ServerSession makes later lookups through the
            // service locator resolve to it.
            ServiceLocator.getInstance().register(ServerSession.class, externalSession);
        }

        // The download and JSON branches replace the whole result map. Only a plain HTML request
        // keeps "qr_code_view_type" for getEmptyHtml.
        if(this.hasParams(new String[]{"Download"})){
            // Download File
            this.result = moQrView.getExtraDetails(this.usesExternalQRView(), conn, requestContext);
        }
        else if(this.isJsonRequest()){
            // Details
            try{
                // The internal variant returns the full view details, and the external variant
                // returns only a summary, both themed for the session organisation.
                this.result = this.usesInternalQRView()
                        ? moQrView.buildViewDetails(OrgThemeService.getOrgTheme(this.getOrgId3()), getLocale(), this.getOrgId3(), requestContext, DaoConfig.getInstance(), conn)
                        : moQrView.buildSummary(OrgThemeService.getOrgTheme(this.getOrgId3()), getLocale(), this.getOrgId3(), requestContext, DaoConfig.getInstance(), conn);
            } catch (WorkflowException e) {
                throw new ServiceException(HttpURLConnection.HTTP_INTERNAL_ERROR, "QR View could not be loaded.", e);
            }
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The cast needs handleRequest to have left a ViewType under "qr_code_view_type".
        StringBuilder loHtml = this.getPattern(((ViewType)result.get("qr_code_view_type")).getTemplatePath());
        StringUtil.replacePatterns(loHtml, this.toStringMap(this.result));
        return loHtml;
    }

    public QrCodeView findQRView(String key, RequestContext requestContext, Connection conn) throws ServiceException {
            return loadQRView(key, requestContext, conn);
    }

    /**
     * Load the QRPortfolioView with the given key.
     * @param key the key associated with the QRPortfolioView
     * @return the loaded view
     * @throws ServiceException if no view could be found for the key
     */
    private final QrCodeView loadQRView(String key, RequestContext requestContext, Connection conn) throws ServiceException {
        // A null key and a failed or empty fetch both end in the same "QRView not found"
        // ServiceException.
        return Optional.ofNullable(key)
                .map(QrCodeKey::new)
                .flatMap((nKey)->tryFetchQRView(nKey, requestContext, conn))
                .orElseThrow(()->new ServiceException("QRView not found"));
    }

    private final Optional<QrCodeView> tryFetchQRView(final QrCodeKey nKey, final RequestContext requestContext, final Connection conn){
        ArchiveDao fetcher = new ArchiveDao(requestContext, DaoConfig.getInstance());
        try {
            // Any exception from the fetch is logged and treated as if no view exists.
            return Optional.ofNullable(fetcher.fetch(nKey, conn));
        }
        catch(Exception exception){
            Logger.logStackTraceWithMessage(exception, "QRView could not be fetched");

            return Optional.empty();
        }
    }

    private final void redirectToInternalView(){
        if(this.usesInternalQRView()) {
            Logger.logInfo("Redirect User to internal QRView.");
            // Redirects to the base URL with "access=internal". When the external session is in
            // use, nothing is set and the response carries no redirect.
            this.result.put("sendredirect", HttpUrl.withQuery(this.getBaseUrl(), "access=internal"));
        }
    }

    /**
     * Check whether the internal rest api or external rest api should be used.
     * @return true if internal rest api should be used.
     */
    private final boolean usesInternalQRView(){
        // A missing or invalid external session selects the internal variant, so the result can
        // change once handleRequest opens a session.
        return this.externalSession == null || ServerSession.isInvalid(this.externalSession);
    }

    /**
     * Check whether the external rest api should be used.
     * @return true if external rest api should be used.
     */
    private final boolean usesExternalQRView(){
        return !this.usesInternalQRView();
    }
}
