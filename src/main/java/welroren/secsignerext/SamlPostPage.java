package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The page /rest/login/v1/SAML/login, where the SAML login session sends the browser once the ID
 * has logged in (SamlLoginSession: postURL, SamlResponse, relayState): a form that posts SAMLResponse
 * and RelayState to the service provider's assertion consumer URL (HTTP-POST binding,
 * login/SamlPost.html), submitted by its script or its button.
 */
public class SamlPostPage extends RestRequest {

    @Override
    protected Set<Integer> getAllowedMethods() {
        return READ_METHODS;
    }

    @Override
    protected boolean requiresLogin(final Connection conn) {
        return false;
    }

    @Override
    protected void handleRequest(final RequestContext ctx, final Connection conn) throws RestException {
        if (!StringUtil.hasText(getRequestParam("postURL"))) {
            throw new RestException("The SAML response has no assertion consumer URL (postURL).", 400);
        }
        final HttpContent page = new HttpContent(new LoginPage(this, "login/SamlPost.html", conn).render().toString()
                .getBytes(StandardCharsets.UTF_8), "UTF-8", null);
        page.setMimeType("text/html");
        result.put("page", page);
    }

    /** The form's target and fields, HTML-escaped, for the page's placeholders. */
    @Override
    public Map<String, String> getAdditionalParameters() {
        final Map<String, String> values = new HashMap<>();
        values.put("%postURL%", StringUtil.escapeHtml(getRequestParam("postURL")));
        values.put("%SAMLResponse%", StringUtil.escapeHtml(StringUtil.nullToEmpty(getRequestParam("SamlResponse"))));
        values.put("%RelayState%", StringUtil.escapeHtml(StringUtil.nullToEmpty(getRequestParam("relayState"))));
        return values;
    }

    @Override
    protected void handleUpdate(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(final RequestContext ctx, final Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
