/*
 * Runs both legs of an eID identification over SAML for one server session. process finds the
 * session from the eidSessionId or RelayState parameter and loads the org's eID configuration,
 * then takes one of two paths. On the request path it builds an AuthnRequest and returns an
 * auto-submitting HTML form that posts it to the eID service. On any other path it decodes the
 * posted SAMLResponse and collects the attribute values. Every failure after the session is found,
 * and every readable answer, ends in finish, which records the outcome on the session and
 * redirects the browser back with eidSessionId.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.mobile.bo.EidConfig;

/**
 * The SAML side of an eID identification (eID-Service): sends the browser with the AuthnRequest of
 * the session (HTTP-POST binding) to the eID service, and takes the service's response, whose
 * attributes identify the person. The session ID travels as the RelayState.
 */
public class EidSamlProcessor {

    private EidSamlProcessor() {
    }

    public static void process(EidRequestHandler request) {
        // The ID may arrive as eidSessionId or as the RelayState that sendRequest gave the
        // service. A missing or unknown ID already got a 404 from findSession, so nothing more is
        // sent here.
        EidServerSession session = findSession(request, request.getRequestParam("eidSessionId", "RelayState"));
        if (null == session) {
            return;
        }
        // loadConfig also returns null on a database error, which is then reported to the session
        // as a missing configuration.
        EidConfig config = loadConfig(request.getOrgId3());
        if (null == config) {
            finish(request, session, null, "The organisation " + request.getOrgId3() + " has no eID configuration.");
        } else if (request.getRequestPath().isEidSamlRequest()) {
            sendRequest(request, session, config);
        } else {
            // Any path other than the request leg is treated as the service's answer; a missing
            // SAMLResponse parameter arrives as empty or null and readResponse fails the session.
            readResponse(request, session, request.getRequestParam("SAMLResponse"));
        }
    }

    private static void sendRequest(EidRequestHandler request, EidServerSession session, EidConfig config) {
        // Both the session's request and the receiver URL are needed, since they become the
        // extension content and the Destination and form action.
        if (null == session.getEidRequest() || StringUtil.isEmpty(config.getSamlReqReceiverUrl())) {
            finish(request, session, null, "The eID session has no request or the eID configuration no receiver URL.");
            return;
        }
        XmlElement authnRequest = new XmlElement("samlp", "AuthnRequest");
        authnRequest.declareNamespace("samlp", "urn:oasis:names:tc:SAML:2.0:protocol");
        authnRequest.declareNamespace("saml", "urn:oasis:names:tc:SAML:2.0:assertion");
        authnRequest.declareNamespace("eid", "http://bsi.bund.de/eID/");
        // SAML IDs are xsd:ID values, which may not start with a digit, so the 40 random hex
        // characters get a leading underscore.
        authnRequest.setAttribute("ID", "_" + AuthService.randomToken("0123456789abcdef", 40));
        authnRequest.setAttribute("Version", "2.0");
        // Truncating to seconds keeps fractional seconds out of the ISO-8601 instant that
        // Instant.toString writes.
        authnRequest.setAttribute("IssueInstant", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        authnRequest.setAttribute("Destination", config.getSamlReqReceiverUrl());
        authnRequest.setAttribute("ProtocolBinding", "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
        // The service posts its answer to this org-specific URL; that path is not the request
        // path, so process routes it to readResponse.
        authnRequest.setAttribute("AssertionConsumerServiceURL", AppUrls.getBaseUrlByOrgId(request.getOrgId3()) + "/eIdSamlResponse");
        if (!StringUtil.isEmpty(config.getIssuerUrl())) {
            XmlElement issuer = new XmlElement("saml", "Issuer");
            issuer.addChild(new TextNode(config.getIssuerUrl(), true));
            authnRequest.addChild(issuer);
        }
        XmlElement extensions = new XmlElement("samlp", "Extensions");
        XmlElement extension = new XmlElement("eid", "AuthnRequestExtension");
        extension.setAttribute("Version", "2");
        // The session's own AuthnRequest is carried inside eid:AuthnRequestExtension version 2,
        // under samlp:Extensions.
        extension.addChild(session.getEidRequest().toXmlElement());
        extensions.addChild(extension);
        authnRequest.addChild(extensions);
        // The HTTP-POST binding takes the XML as plain Base64 without deflating. Base64 has no
        // quote, ampersand or angle bracket, so the value needs no HTML escaping.
        String encoded = Base64Util.encode(authnRequest.toXmlString().getBytes(StandardCharsets.UTF_8));
        Logger.logInfo("Sending the browser of eID session " + session.getSessionId() + " to " + config.getSamlReqReceiverUrl());
        // The form submits itself on load; without script the noscript button lets the user
        // continue. RelayState carries the session ID so that the answer finds the session again.
        request.sendHtml("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                + StringUtil.escapeHtml(config.getSamlReqReceiverUrl()) + "\"><input type=\"hidden\" name=\"SAMLRequest\" value=\""
                + encoded + "\"><input type=\"hidden\" name=\"RelayState\" value=\"" + StringUtil.escapeHtml(session.getSessionId())
                + "\"><noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>");
    }

    private static void readResponse(EidRequestHandler request, EidServerSession session, String samlResponse) {
        if (StringUtil.isEmpty(samlResponse)) {
            finish(request, session, null, "The eID service sent no SAMLResponse.");
            return;
        }
        XmlElement response;
        try {
            // Any failure while decoding Base64 or parsing XML becomes a failed identification
            // with the exception text, not an error page.
            response = XmlParser.parse(Base64Util.decode(samlResponse));
        } catch (Exception e) {
            finish(request, session, null, "Cannot read the SAML response of the eID service: " + e.getMessage());
            return;
        }
        XmlElement[] status = response.getElements("StatusCode");
        // Only the first StatusCode found is read. Success is recognised by the URI suffix, e.g.
        // urn:oasis:names:tc:SAML:2.0:status:Success ends in ":Success"; a missing code gives
        // status null.
        String statusCode = status.length == 0 ? null : status[0].getAttribute("Value");
        if (null == statusCode || !statusCode.endsWith(":Success")) {
            finish(request, session, null, "The eID service answered with the status " + statusCode);
            return;
        }
        // Only the first assertion is read; any further ones are ignored.
        XmlElement[] assertions = response.getElements("Assertion");
        if (assertions.length == 0) {
            finish(request, session, null, "The SAML response of the eID service holds no readable assertion.");
            return;
        }
        Map<String, String> attributes = new HashMap<>();
        for (XmlElement attribute : assertions[0].getElements("Attribute")) {
            XmlElement value = attribute.getChild("AttributeValue");
            String name = attribute.getAttribute("Name");
            if (null != value && null != name) {
                // Only the part after the last colon is kept as the key, e.g. "a:b:FamilyNames"
                // becomes "FamilyNames". A name without a colon gives lastIndexOf -1 and stays
                // whole. A later attribute with the same short name overwrites the earlier one.
                attributes.put(name.substring(name.lastIndexOf(':') + 1), value.getText());
            }
        }
        // An assertion with no usable attribute still counts as success, with an empty map.
        finish(request, session, attributes, null);
    }

    /** The session the request names, or null after answering 404. */
    static EidServerSession findSession(EidRequestHandler request, String sessionId) {
        // A null ID skips the lookup and is answered with 404 like an unknown one.
        ServerSession session = null == sessionId ? null : request.findSession(sessionId, request.getOrgId3());
        // A session of another type is also treated as unknown, and instanceof is false for null.
        if (session instanceof EidServerSession) {
            return (EidServerSession) session;
        }
        Logger.logWarning("eID request for the unknown session '" + sessionId + "'.");
        request.sendError(HttpURLConnection.HTTP_NOT_FOUND, "Unknown eID session", false, null, null);
        return null;
    }

    static EidConfig loadConfig(Long orgId) {
        RequestContext context = RequestContext.current();
        Connection con = null;
        try {
            con = context.acquireConnection();
            EidConfig filter = new EidConfig();
            filter.setOrgId(orgId);
            // This anonymous BaseDao only supplies new EidConfig entities for matching. The filter
            // sets only orgId, so the first row of that org is returned.
            return new BaseDao<EidConfig>(context, null) {
                @Override
                protected EidConfig newEntity() {
                    return new EidConfig();
                }
            }.findFirstMatching(filter, con);
        } catch (SQLException e) {
            Logger.logError("Cannot read the eID configuration of org " + orgId + ": " + e.getMessage());
            return null;
        } finally {
            // Releasing in finally returns the connection both after a result and after an
            // SQLException.
            context.release(con);
        }
    }

    /**
     * Ends the identification: with the person's attributes it succeeded, else it failed with the
     * error. The browser returns to the session's return URL.
     */
    static void finish(EidRequestHandler request, EidServerSession session, Map<String, String> attributes, String error) {
        // A null error means success, and the attributes become the session's identity.
        if (null == error) {
            session.setAuthenticator(new EidIdentity(attributes));
            session.setProcessState(EidProcessState.SUCCESSFUL);
            Logger.logInfo("eID identification of session " + session.getSessionId() + " succeeded.");
        } else {
            session.setErrorMessage(error);
            session.setProcessState(EidProcessState.FAILED);
            Logger.logError("eID identification of session " + session.getSessionId() + " failed: " + error);
        }
        // An empty return URL falls back to "/".
        String target = StringUtil.isEmpty(session.getReturnUrl()) ? "/" : session.getReturnUrl();
        // The separator depends on an existing query, e.g. "/done" gives "/done?eidSessionId=abc"
        // and "/done?x=1" gives "/done?x=1&eidSessionId=abc". A 303 makes the browser follow with
        // GET after the service's POST.
        request.redirect(target + (target.indexOf('?') < 0 ? '?' : '&') + "eidSessionId=" + StringUtil.urlEncode(session.getSessionId()),
                HttpURLConnection.HTTP_SEE_OTHER, Collections.emptyList());
    }
}
