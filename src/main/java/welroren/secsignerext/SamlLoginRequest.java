package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Set;

/**
 * The SAML identity provider paths. SAML_Login?org=N takes the AuthnRequest of a service
 * provider (SAMLRequest: deflated and Base64 encoded by GET, Base64 encoded by POST; RelayState),
 * opens the SAML login session for it (SamlLoginSession, which answers the service provider once
 * the user has logged in) and sends the browser to the login page. SAML_LoginCancel ends that
 * session. SAML_MetaData/&lt;service provider ID&gt; answers the identity provider metadata for
 * the service provider (SamlMetadataBuilder).
 */
public class SamlLoginRequest extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_UPDATE_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection conn) {
        return false;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        if (requestPath.isSamlMetaData()) {
            final Long serviceProviderId = Long.valueOf(requestPath.getSegment("SAML_MetaData"));
            try {
                final HttpContent metadata = new HttpContent(SamlMetadataBuilder.buildMetadataXml(serviceProviderId, getOrgId(), conn)
                        .getBytes(StandardCharsets.UTF_8), "UTF-8", null);
                metadata.setMimeType("application/samlmetadata+xml");
                result.put("metadata", metadata);
            } catch (ParseException | IOException e) {
                throw new RestException("Cannot build the SAML metadata of service provider " + serviceProviderId + ": " + e.getMessage(), e);
            }
        } else if (requestPath.isSamlLoginCancel()) {
            // the SAML login session goes by the cookie of the login sessions, which these paths do not read
            final ServerSession login = loadActiveSession(getSessionToken("secsign-server-login-onboarding"), true);
            if (login instanceof SamlLoginSession) {
                login.endSession();
            }
            result.put("sendredirect", LoginRequestFactory.getLoginPath());
        } else {
            startLogin(ctx, conn);
        }
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws SQLException, ServiceException, RestException {
        handleRequest(ctx, conn);
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    private void startLogin(final RequestContext ctx, final Connection conn) throws RestException {
        final SamlRequestHandler samlService = new SamlRequestHandler(ctx);
        try {
            samlService.parseRequest(getRequestParam("SAMLRequest"), isPost(), getLongFirst("org"), conn);
        } catch (ServiceAccessException e) {
            throw new RestException(e.getMessage(), 400, e);
        }
        samlService.setRelayState(getRequestParam("RelayState"));
        ((SamlLoginSession) openSession(null, null, 21, true)).setSamlService(samlService);
        result.put("sendredirect", LoginRequestFactory.getLoginPath());
    }
}
