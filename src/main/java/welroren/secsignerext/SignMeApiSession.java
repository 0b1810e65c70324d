/*
 * Wraps one logged-in session with a remote SOAP signing service and turns each service operation
 * into one request and response round trip. openSession runs a two-step password login and builds
 * the instance. Each later instance method puts the current access token and client IP into a
 * securityHeader and hands the request element to postSoapRequest. That method wraps it in a SOAP
 * envelope, POSTs it with optional basic auth, and returns the Body element or throws on a SOAP
 * fault. The access token and last refresh time are the only mutable state; synchronized instance
 * methods serialize calls on one session.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Country;

/**
 * Instances come only from openSession because the constructor is private. Endpoint, basic auth
 * account, client IP and tenant id stay fixed for the life of an instance, while the access token
 * and the refresh time change whenever the service grants a new token.
 */
final class SignMeApiSession
{

    /**
     * Tenant id given to openSession; it selects the anonymize mode for document names and the
     * base URL used when redirect URLs are missing.
     */
    private final Long clientId;

    // API session data:

    private final Date createdAt;

    /**
     * Time of the login or of the last successful token renewal; refreshSession measures its
     * ten-minute limit from here. Updated by refreshSession, authorizeProcess and
     * authorizeProcessStep2.
     */
    private Date lastRefreshTime;

    /**
     * Token placed in every securityHeader. It starts as the token from the second login step and
     * is replaced by each RefreshLogin, AuthorizeProcess and AuthorizeProcessStep2 answer, so the
     * order of those calls decides which token later requests carry.
     */
    private String accessToken;

    /**
     * Set only by openSession to its fixed address and reused in every securityHeader, matching
     * the value the login requests carried.
     */
    private final String clientIpAddress;

    private final String endpointUrl;

    /**
     * Together with pin, forms the name:pin pair of the HTTP basic auth header; it is separate
     * from the user name and password passed to openSession.
     */
    private final String basicAuthUsername;

    /**
     * When null, postSoapRequest adds no Authorization header, and the account name is then not
     * sent either.
     */
    private final String pin;


    /**
     * Called only from openSession after both login steps succeeded. createdAt and lastRefreshTime
     * start as the same local time, so the ten-minute window in refreshSession begins here rather
     * than at the grant time the service reported.
     */
    private SignMeApiSession(final String accessToken, final String clientIpAddress,
                             final String endpointUrl, final String basicAuthUsername,
                             final String pin, final Long clientId)
    {
        // Only a shortened form of the token goes to the log.
        Logger.logSevere("Create new SignMeApiSession with access token '" + StringUtil.truncateWithEllipsis(accessToken, 7)
                         + "' for api end point '" + endpointUrl + "'.");

        this.accessToken = accessToken;
        this.clientIpAddress = clientIpAddress;
        this.endpointUrl = endpointUrl;
        this.basicAuthUsername = basicAuthUsername;
        this.pin = pin;
        this.clientId = clientId;
        this.createdAt = this.lastRefreshTime = new Date();
    }


    /**
     * Creates a new API session by sending login and login-step-2 requests.
     *
     * @param endpointUrl      The URL of the API service.
     * @param basicAuthUsername The name of the http basic auth account to use.
     * @param pin               The pin of the http basic auth account to use.
     * @param username         The name of the user to open the API session for.
     * @param password         The password of the user to open the API session for.
     * @param roleName         The name of the role to use.
     * @param clientId         The tenant id.
     *
     * @return The created session.
     *
     * @exception RestException Thrown if the REST service returns an unexpected answer.
     * @exception ConnectorException Thrown if the API service responds with an error message.
     */
    static synchronized SignMeApiSession openSession(final String endpointUrl,
                                                     final String basicAuthUsername,
                                                     final String pin,
                                                     final String username, final String password,
                                                     final String roleName,
                                                     final Long clientId)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Create signme client for '" + endpointUrl + "' using http basic auth account '" + basicAuthUsername + "'.");

        // This fixed client address goes into the Login request, the LoginStep2 security header
        // and the new session, so all requests of one session carry the same value.
        final String ipAddress = "127.0.0.1";
        final String authenticationTokenType = "UIDPW";
        // The value is sent in the requiredIfRevision element, not under an element named after
        // this variable.
        final String requiredSchemaVersion = "9310";

        // Create the login request:

        XmlElement loginRequest = new XmlElement("signme", "Login");

        // clientIpAddress:
        XmlElement clientIpAddress = new XmlElement(null, "clientIpAddress");
        clientIpAddress.addChild(new TextNode(ipAddress));
        loginRequest.addChild(clientIpAddress);

        // roleName:
        XmlElement roleElement = new XmlElement(null, "roleName");
        roleElement.addChild(new TextNode(roleName));
        loginRequest.addChild(roleElement);

        // authenticationTokenSelector:
        XmlElement authenticationTokenSelector = new XmlElement(null, "authenticationTokenSelector");
        loginRequest.addChild(authenticationTokenSelector);

        // authenticationTokenType
        XmlElement authenticationTokenTypeElement = new XmlElement("signme-types", "authenticationTokenType");
        authenticationTokenTypeElement.addChild(new TextNode(authenticationTokenType));
        authenticationTokenSelector.addChild(authenticationTokenTypeElement);

        // username
        XmlElement usernameElement = new XmlElement("signme-types", "username");
        usernameElement.addChild(new TextNode(username, true));
        authenticationTokenSelector.addChild(usernameElement);

        // requiredSchemaVersion:
        XmlElement requiredSchemaVersionElement = new XmlElement(null, "requiredIfRevision");
        requiredSchemaVersionElement.addChild(new TextNode(requiredSchemaVersion));
        loginRequest.addChild(requiredSchemaVersionElement);

        // Send the request and parse the answer:

        XmlElement loginResponseEnvelope = postSoapRequest(loginRequest, endpointUrl, basicAuthUsername, pin);
        // The static postSoapRequest is used because no instance exists yet. It returns the SOAP
        // Body, which must hold exactly one child, and throws ConnectorException for a SOAP fault,
        // so reaching this line means the service answered without a fault.
        XmlElement loginResponse;

        // findChild reports a malformed node with ParseException and an absent one with null. Both
        // become RestException carrying the whole body text; the same two-check pattern is
        // repeated for every node read in this class.
        try {
            loginResponse = loginResponseEnvelope.findChild("LoginResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the LoginResponse node in sign-me's LoginResponse '"
                                    + loginResponseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == loginResponse)
            throw new RestException("LoginResponse node not found in the sign-me's LoginResponse '" + loginResponseEnvelope + "'.");

        XmlElement accessTokenGrant;
        try {
            accessTokenGrant = loginResponse.findChild("accessTokenGrant");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the accessTokenGrant node in sign-me's LoginResponse '"
                                    + loginResponseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == accessTokenGrant)
            throw new RestException("accessTokenGrant node not found in the sign-me's LoginResponse '" + loginResponseEnvelope + "'.");

        // Parse the accessTokenGrant node:

        AccessTokenGrant tokenData;
        try {
            // The grant supplies the temporary token and the authenticationData that serves as
            // salt for step two.
            tokenData = new AccessTokenGrant(accessTokenGrant);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the accessTokenGrant node in sign-me's LoginResponse '" + loginResponseEnvelope + "': " + ex.getMessage(),
                                    ex);
        }


        // This first token only authenticates the LoginStep2 request and is never stored in the
        // session.
        final String loginAccessToken = tokenData.getAccessToken();

        Logger.logSevere("Sign-me login returned the access token '" + StringUtil.truncateWithEllipsis(loginAccessToken, 7)
                         + "' for step 2 which was granted " + (tokenData.getGrantedAt() - System.currentTimeMillis())
                         + " ms ago and is valid for " + tokenData.getValidityMillis() + " ms.");

        // Create the login-step-2 request:

        final String passwordSalt = tokenData.getAuthenticationData();
        // authenticationData is expected as Base64; a null decode result aborts the login before
        // any digest is computed.
        final byte[] passwordSaltBytes = Base64Util.decode(passwordSalt);
        if (null == passwordSaltBytes)
            throw new RestException("authenticationData node (password node) not found in the sign-me's accessTokenGrant '" + accessTokenGrant + "'.");

        Logger.logSevere("Password salt for sign-me LoginStep2: " + DeviceHashCodec.encode(passwordSaltBytes));

        // Step two proves the password without sending it: only the digest computed below leaves
        // the client, under the temporary token from step one.
        XmlElement loginStep2Request = new XmlElement("signme", "LoginStep2");

        // securityHeader:
        loginStep2Request.addChild(createSecurityHeader(loginAccessToken, ipAddress));

        // authenticationData (digest over the salt and the password):
        final Rs512Signer signer = new Rs512Signer();
        // Feeding the salt and then the password fixes the byte order the digest covers; swapping
        // the two calls yields a different value. The password enters as UTF-8 bytes, so a
        // non-ASCII character adds more than one byte.
        signer.update(passwordSaltBytes);
        signer.update(password.getBytes(StandardCharsets.UTF_8));
        XmlElement authenticationData = new XmlElement(null, "authenticationData");
        // The digest bytes are sent as Base64 text.
        authenticationData.addChild(new TextNode(Base64Util.encode(signer.digest())));
        loginStep2Request.addChild(authenticationData);

        // Send the request and parse the answer:

        XmlElement stepTwoResponseEnvelope = postSoapRequest(loginStep2Request, endpointUrl, basicAuthUsername, pin);
        // The step-two answer is parsed in the same way as the first one, but only the grant from
        // this answer becomes the session token.
        XmlElement loginStep2Response;
        try {
            loginStep2Response = stepTwoResponseEnvelope.findChild("LoginStep2Response");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the LoginResponse node in sign-me's LoginStep2Response '"
                                    + stepTwoResponseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == loginStep2Response)
            throw new RestException("LoginResponse node not found in the sign-me's LoginStep2Response '" + stepTwoResponseEnvelope + "'.");

        XmlElement accessTokenGrant2;
        try {
            accessTokenGrant2 = loginStep2Response.findChild("accessTokenGrant");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the accessTokenGrant node in sign-me's LoginStep2Response '"
                                    + stepTwoResponseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == accessTokenGrant2)
            throw new RestException("accessTokenGrant node not found in the sign-me's LoginStep2Response '" + stepTwoResponseEnvelope + "'.");

        AccessTokenGrant tokenData2;
        try {
            tokenData2 = new AccessTokenGrant(accessTokenGrant2);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the accessTokenGrant node in sign-me's LoginStep2Response '"
                                    + stepTwoResponseEnvelope + "': " + ex.getMessage(), ex);
        }

        // This token, not the step-one token, is the one the new session sends in every
        // securityHeader.
        final String finalAccessToken = tokenData2.getAccessToken();

        Logger.logSevere("Sign-me login returned the access token '" + StringUtil.truncateWithEllipsis(finalAccessToken, 7)
                         + "' which was granted " + (tokenData2.getGrantedAt() - System.currentTimeMillis())
                         + " ms ago and is valid for " + tokenData2.getValidityMillis() + " ms.");

        // The session keeps the step-two token and the endpoint and basic auth account that
        // carried the login.
        return new SignMeApiSession(finalAccessToken, ipAddress, endpointUrl, basicAuthUsername, pin, clientId);
    }


    /**
     * Builds the securityHeader child carried by every request after the first login step: the
     * access token and the client IP, both under the types prefix. Callers pass the accessToken
     * field as it is at call time, so a header built before a token renewal holds the older token.
     */
    private static XmlElement createSecurityHeader(final String accessToken, final String clientIpAddress)
    {
        Logger.logSevere("Create security header for access token '" + StringUtil.truncateWithEllipsis(accessToken, 7) + "'.");

        XmlElement securityHeader = new XmlElement(null, "securityHeader");

        XmlElement a_token = new XmlElement("signme-types", "accessToken");
        a_token.addChild(new TextNode(accessToken));
        securityHeader.addChild(a_token);

        XmlElement a_ip = new XmlElement("signme-types", "clientIpAddress");
        a_ip.addChild(new TextNode(clientIpAddress));
        securityHeader.addChild(a_ip);

        return securityHeader;
    }


    /**
     * Instance shorthand for postSoapRequest with this session's endpoint and basic auth account.
     * It returns the SOAP Body element, not the envelope, although callers store the result in
     * variables named responseEnvelope.
     */
    private final XmlElement sendRequest(final XmlElement request)
        throws RestException, ConnectorException
    {
        // Send the request and parse the answer:

        return postSoapRequest(request, endpointUrl, basicAuthUsername, pin);
    }


    /**
     * Wraps the operation element in a SOAP envelope, serializes it as UTF-8 text, POSTs it and
     * returns the Body element of the answer. A SOAP fault in a normal or an HTTP error response
     * surfaces as the ConnectorException built by extractSoapBody. Encoding, transport and parsing
     * failures become ConnectorException with the endpoint in the message. The method is static so
     * that openSession can use it before a session exists.
     */
    private static XmlElement postSoapRequest(final XmlElement request, final String endpointUrl, final String basicAuthUsername, final String pin)
        throws ConnectorException
    {
        // Create the SOAP envelope:

        XmlElement envelope = new XmlElement("soapenv", "Envelope");
        // The three prefixes used by request elements in this class are declared once on the
        // envelope; by XML namespace scoping, child elements created with a prefix such as
        // signme-types resolve against these declarations.
        envelope.declareNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        envelope.declareNamespace("signme", "https://www.sign-me.de/api/v2");
        envelope.declareNamespace("signme-types", "https://www.sign-me.de/api/v2/types");

        XmlElement body = new XmlElement("soapenv", "Body");
        envelope.addChild(body);

        // The operation element becomes the only child of the body.
        body.addChild(request);

        // Encode the envelope as a string:

        StringBuilder request_builder = new StringBuilder();
        // The declaration names UTF-8, matching the getBytes(UTF_8) conversion and the content
        // type used when sending.
        request_builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        // Any failure during serialization, checked or unchecked, is reported as
        // ConnectorException.
        try {
            request_builder.append(envelope.toXmlString());
        }
        catch (Exception ex) {
            throw new ConnectorException("Could not encode the SOAP envelope for sign-me: " + ex.getMessage(), ex);
        }

        // The same string is logged in masked form and sent as UTF-8 bytes.
        final String xmlRequest = request_builder.toString();



        // Create the header:

        Map<String,String> headers = new HashMap<String,String>();

        // Add http basic auth header:
        if (pin != null) {
            Logger.logInfo("Adding PIN auth to a SOAP request to sign-me.");
            // The credential is name:pin, UTF-8 encoded, then Base64 encoded after the word Basic;
            // for instance a name u and pin p give the header value Basic dTpw.
            final String pinAuth = basicAuthUsername + ":" + pin;
            StringBuilder sb = new StringBuilder();
            sb.append("Basic ");
            sb.append(new String(Base64Util.encode(pinAuth.getBytes(StandardCharsets.UTF_8), false), StandardCharsets.UTF_8));
            headers.put("Authorization", sb.toString());
        }

        // Accept lists plain XML and multipart answers; SOAPAction is present but carries an empty
        // quoted value.
        headers.put("Accept", "text/xml, multipart/related");
        headers.put("SOAPAction", "\"\"");


        // Send the request:

        Logger.logTrace("Sending a SOAP request to sign-me at '" + endpointUrl + "':\n"
                        + xmlRequest.replaceAll("(?s)(<(?:[\\w-]+:)?(passwd|smsPin)\\b[^>]*>).*?(</(?:[\\w-]+:)?\\2>)", "$1*****$3"));

        // The trace output just before this masks the text of every passwd and smsPin element,
        // with or without a prefix. (?s) lets the match span line breaks, \2 makes the closing tag
        // repeat the opening local name, and the lazy .*? stops at the first such tag. So
        // <signme-types:passwd>abc</signme-types:passwd> is logged as
        // <signme-types:passwd>*****</signme-types:passwd>, while the request that is sent stays
        // unchanged.
        HttpContent response = null;
        // Timeouts, connection mode and HTTP client settings come from the request context that is
        // current at call time.
        final RequestContext context = RequestContext.current();
        try {
            response = HttpRequest.request(endpointUrl, "POST", headers, xmlRequest.getBytes(StandardCharsets.UTF_8),
                                           "text/xml; charset=utf-8", false, context.getServerConfig().isUseJdkUrlConnection(), context.getHttpClientConfig(),
                                           context.getServerConfig().getConnectTimeout(), context.getServerConfig().getReadTimeout(), null, false);
        }
        catch (HttpStatusException ex) {
            // An HTTP error status may still carry a SOAP fault. extractSoapBody then throws it as
            // ConnectorException; an exception thrown inside a catch block is not handled by the
            // sibling catch clauses, so it reaches the caller with the service's own error id. If
            // the error body has no fault, or cannot be parsed, the generic ConnectorException
            // below is thrown instead.
            try {
                XmlElement soapResponse_ = parseSoapResponse(ex.getResponse());
                // Throws a SOAP fault contained in the error response as ConnectorException:
                extractSoapBody(soapResponse_, endpointUrl);
            }
            catch (ParseException ex_) {
                Logger.logStackTrace(ex_);
            }

            throw new ConnectorException("Could not send a SOAP request to sign-me at '" + endpointUrl + "': " + ex.getMessage(), ex);
        }
        catch (Exception ex) {
            // Any other failure of the HTTP call, runtime exceptions included, becomes
            // ConnectorException.
            throw new ConnectorException("Could not send a SOAP request to sign-me at '" + endpointUrl + "': " + ex.getMessage(), ex);
        }



        // Parse the answer:

        XmlElement soapResponse;
        try {
            // The same parser runs on error bodies in the catch above, so both paths read
            // responses the same way.
            soapResponse = parseSoapResponse(response);
        }
        catch (Exception ex) {
            throw new ConnectorException("Could not parse the SOAP response envelope from sign-me at '" + endpointUrl + "': " + ex.getMessage(), ex);
        }

        Logger.logTrace("sign-me's SOAP response:\n" + soapResponse);

        try {
            XmlElement soapResponseBody = extractSoapBody(soapResponse, endpointUrl); // Throws the SOAP error.
            // Exactly one child is required so callers can look up the operation's response
            // element by name. An empty body or extra siblings become ConnectorException through
            // the ParseException catch below.
            if (1 != soapResponseBody.getChildren().size())
                throw new ParseException("The SOAP body from sign-me does not contain exactly ony child: " + soapResponseBody, 0);

            // The Body element itself is returned, not its single child; callers call findChild on
            // it.
            return soapResponseBody;
        }
        catch (ParseException ex) {
            throw new ConnectorException("Could not parse the SOAP response body from sign-me at '" + endpointUrl + "': " + ex.getMessage(), ex);
        }
    }


    /**
     * Parses the SOAP envelope from the specified HTTP response.
     *
     * @param response The response.
     *
     * @return The parsed envelope.
     *
     * @exception ParseException Thrown if the envelope could not be parsed.
     */
    private static XmlElement parseSoapResponse(final HttpContent response)
        throws ParseException
    {
        // The body bytes and the response's declared content type are passed together to the
        // parser.
        return XmlParser.parse(response.getBody(), response.getContentType(), true);
    }


    /**
     * Extracts the SOAP body from the specified SOAP envelope.
     *
     * @param envelope    The envelope.
     * @param endpointUrl The URL of the service, which is included in error messages.
     *
     * @return The body.
     *
     * @exception ParseException    Thrown if the envelope does not have the expected format.
     * @exception ConnectorException Thrown if the SOAP envelope contains a SOAP fault.
     */
    private static XmlElement extractSoapBody(final XmlElement envelope, final String endpointUrl)
        throws ParseException, ConnectorException
    {
        // A null envelope is reported as ParseException rather than failing later, so callers
        // handle it like any other malformed answer.
        if (envelope == null)
            throw new ParseException("SOAP response envelope from sign-me at '" + endpointUrl + "' is null.", 0);

        XmlElement soapBody = envelope.findChild("Body");
        if (null == soapBody)
            throw new ParseException("Did not find the body node in the SOAP response envelope from sign-me at '" + endpointUrl + "'.", 0);

        // A body without a Fault is returned unchanged. Past this point the method never returns
        // normally: every path ends in a ConnectorException.
        XmlElement soapFault = soapBody.findChild("Fault");
        if (soapFault == null)
            return soapBody;

        // Inspect the SOAP fault:

        String detailedErrorId = null;
        String errorMessage = null;

        // Collects faultcode, faultstring and the text form of the detail node into one message,
        // used for the warning log or the generic exception.
        StringBuilder soapFaultMessage = new StringBuilder();


        XmlElement faultcode = soapFault.findChild("faultcode");
        if (null != faultcode) {
            soapFaultMessage.append("faultcode: ");
            soapFaultMessage.append(faultcode.getText());

            faultcode.getText();
        }


        String faultStringText = null;

        XmlElement faultstring = soapFault.findChild("faultstring");
        if (null != faultstring) {
            soapFaultMessage.append(", faultstring: ");
            soapFaultMessage.append(faultstring.getText());

            faultStringText = faultstring.getText();
        }


        XmlElement detail = soapFault.findChild("detail");
        if (null != detail) {
            soapFaultMessage.append(", detail: ");
            soapFaultMessage.append(detail);

            // Only a detail/SignMeException node can supply the service's own error id and error
            // message.
            XmlElement signMeException = detail.findChild("SignMeException");
            if (signMeException != null) {

                XmlElement signMeExceptionDetailedErrorId = signMeException.findChild("detailedErrorId");
                if (signMeExceptionDetailedErrorId != null)
                    detailedErrorId = signMeExceptionDetailedErrorId.getText();

                XmlElement signMeExceptionErrorMessage = signMeException.findChild("errorMessage");
                if (signMeExceptionErrorMessage != null)
                    errorMessage = signMeExceptionErrorMessage.getText();
            }
        }


        // With an error id, the exception carries the service message, falling back to faultstring
        // when errorMessage is missing; for example, id X with only faultstring F gives
        // ConnectorException(F, X). Without an id, the collected message and a fixed error id are
        // used.
        if (null != detailedErrorId) {
            // This is a sign-me fault. Throw an exception suitable for sign-me:

            Logger.logWarning("Received a SOAP fault with detailedErrorId " + detailedErrorId + " from sign-me at '" + endpointUrl + "': " + soapFaultMessage);
            if (errorMessage == null)
                errorMessage = faultStringText;
            throw new ConnectorException(errorMessage, detailedErrorId);
        }

        throw new ConnectorException("Received a SOAP fault from sign-me at '" + endpointUrl + "': " + soapFaultMessage,
                                     "E001.000.02/040002");
    }


    /**
     * Checks whether the API session is still valid and refreshes it if requested.
     * <p>
     * The session is considered too old if at least ten minutes have passed since its last refresh.
     * A session that is too old is never refreshed.
     *
     * @param force True to refresh the API session if it is still valid.
     *
     * @return true if the API session is still valid (it has been refreshed if {@code force} is true),
     * false if the session is no longer valid and needs to be restarted.
     *
     * @exception RestException Thrown if the REST service returns an unexpected answer.
     * @exception ConnectorException Thrown if the service responded with an error message.
     */
    final synchronized boolean refreshSession(final boolean force)
        throws RestException, ConnectorException
    {
        // A session lacking a refresh time or a token is reported as expired rather than raising
        // an error.
        if ((lastRefreshTime == null) || (accessToken == null))
            return false;

        // 10L * 60L * 1000L is 600000 ms. With a last refresh at time T, the session counts as
        // usable up to and including T + 600000 and as expired from T + 600001. An expired session
        // is never refreshed; the caller has to open a new one.
        if (lastRefreshTime.getTime() + 10L * 60L * 1000L < System.currentTimeMillis()) {
            Logger.logSevere("Sign-me API session is older than ten minutes and cannot be used any more. (last refresh time=" + lastRefreshTime + ")");
            return false;
        }

        // Without force, a session still inside the window is reported valid without any network
        // call.
        if (!force) {
            Logger.logSevere("Sign-me API session is not older than ten minutes and can still be used. (last refresh time=" + lastRefreshTime + ")");
            return true;
        }

        Logger.logSevere("Sign-me API session is not older than ten minutes and can be refreshed. (last refresh time=" + lastRefreshTime + ")");

        // Create the request:

        XmlElement request = new XmlElement("signme", "RefreshLogin");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement refreshLoginResponse;
        try {
            refreshLoginResponse = responseEnvelope.findChild("RefreshLoginResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the RefreshLoginResponse node in sign-me's RefreshLoginResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == refreshLoginResponse)
            throw new RestException("RefreshLoginResponse node not found in the sign-me's RefreshLoginResponse '" + responseEnvelope + "'.");

        XmlElement accessTokenGrant;
        try {
            accessTokenGrant = refreshLoginResponse.findChild("accessTokenGrant");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the accessTokenGrant node in sign-me's RefreshLoginResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == accessTokenGrant)
            throw new RestException("accessTokenGrant node not found in the sign-me's RefreshLoginResponse '" + responseEnvelope + "'.");

        // Parse the accessTokenGrant node:

        AccessTokenGrant tokenData;
        try {
            tokenData = new AccessTokenGrant(accessTokenGrant);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the accessTokenGrant node in sign-me's RefreshLoginResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }

        // The new token and time are stored only after the whole answer has parsed, so any
        // exception above leaves the old token and refresh time in place.
        accessToken = tokenData.getAccessToken();
        // The ten-minute window restarts at the local time of this answer, not at the grant time
        // the service reports.
        lastRefreshTime = new Date();

        Logger.logSevere("Sign-me refresh-login returned the access token '" + StringUtil.truncateWithEllipsis(accessToken, 7)
                         + "' which was granted " + (tokenData.getGrantedAt() - System.currentTimeMillis())
                         + " ms ago and is valid for " + tokenData.getValidityMillis() + " ms.");

        return true;
    }


    final Long getClientId()
    {
        return clientId;
    }


    /**
     * Starts a signing process for the given documents. The signer is named by user name, identity
     * id or both, whichever are non-null, and tokenId is optional. Documents become
     * itemsToBeProcessed elements, redirect URLs fall back as in buildRedirectUrls, and the
     * returned signatureProcess node is parsed into a SignMeResult that carries the login id used.
     */
    final synchronized SignMeResult createSignatureProcess(final String signerUsername, final String signerIdentityId,
                                                               final String tokenId, final List<SignatureDocument> documents,
                                                               final RedirectUrls redirectUrls)
        throws RestException, ConnectorException
    {
        // Document items are built first but appended after the signer fields, giving the request
        // order header, type, signer fields, items, redirect URLs, dialog flag.
        LinkedList<XmlElement> documentElements = buildDocumentItems(documents);

        // Get the signature type to use from the list of documents:

        String signatureType = documents.stream()
                .map(SignatureDocument::getFormatInfo)
                .filter(StringUtil::hasText)
                .findFirst()
                .orElse(null);

        // Create the request:

        XmlElement request = new XmlElement("signme", "CreateSignatureProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // signatureType:
        XmlElement a_signatureType = new XmlElement(null, "signatureType");
        // The type comes from the first document, in list order, whose format info has text; later
        // documents cannot change it. If no document has one, the value is null.
        a_signatureType.addChild(new TextNode(signatureType));
        request.addChild(a_signatureType);

        // signerUsername:
        if (null != signerUsername) {
            XmlElement a_signerUsername = new XmlElement(null, "signerUsername");
            a_signerUsername.addChild(new TextNode(signerUsername, true));
            request.addChild(a_signerUsername);
        }

        // signerIdentityId:
        if (null != signerIdentityId) {
            XmlElement a_signerIdentityId = new XmlElement(null, "signerIdentityId");
            a_signerIdentityId.addChild(new TextNode(signerIdentityId));
            request.addChild(a_signerIdentityId);
        }

        // tokenId:
        if (null != tokenId) {
            XmlElement a_tokenId = new XmlElement(null, "tokenId");
            a_tokenId.addChild(new TextNode(tokenId));
            request.addChild(a_tokenId);
        }

        // Documents:
        for (final XmlElement documentElement : documentElements)
            request.addChild(documentElement);

        // Redirect messages:
        final Long clientId = getClientId();
        // Missing redirect URLs default to targets derived from this session's tenant id.
        request.addChild(buildRedirectUrls(redirectUrls, clientId));

        // Suppress the final completion dialog:

        Boolean suppressFinalDialog = true;
        // The final dialog flag is always sent as the text true.
        XmlElement suppressFinalDialogElement = new XmlElement(null, "suppressFinalDialog");
        suppressFinalDialogElement.addChild(new TextNode(suppressFinalDialog.toString()));
        request.addChild(suppressFinalDialogElement);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement createSignatureProcessResponse;
        try {
            createSignatureProcessResponse = responseEnvelope.findChild("CreateSignatureProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the CreateSignatureProcessResponse node in sign-me's CreateSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == createSignatureProcessResponse)
            throw new RestException("GetSignerStatusResponse node not found in the sign-me's CreateSignatureProcessResponse '" + responseEnvelope + "'.");

        XmlElement signatureProcessNode;
        try {
            signatureProcessNode = createSignatureProcessResponse.findChild("signatureProcess");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the signatureProcess node in sign-me's CreateSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == signatureProcessNode)
            throw new RestException("signatureProcess node not found in the sign-me's CreateSignatureProcessResponse '" + responseEnvelope + "'.");

        // Parse the signatureProcess node:

        SignMeResult process;
        try {
            // The login id stored with the result prefers the user name and falls back to the
            // identity id; with both null the result gets null.
            final String loginId = (signerUsername != null) ? signerUsername : signerIdentityId;
            process = new SignMeResult(signatureProcessNode, loginId);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the signatureProcess node in sign-me's CreateSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }

        return process;
    }


    /**
     * Turns each document into an itemsToBeProcessed element holding a file name and Base64
     * content, keeping list order. Each name is sanitized and cleared of special characters, then
     * masked, replaced or shortened according to the tenant's anonymize mode.
     */
    private final LinkedList<XmlElement> buildDocumentItems(final List<SignatureDocument> documents) {

        // Get the ANONYMIZE_MODE setting, ignore errors (STANDARD if it cannot be loaded):

        AnonymizeMode anonymizeMode;
        try {
            // A failed configuration lookup is logged and treated as STANDARD, so document
            // submission does not fail because of it.
            anonymizeMode = ServiceLocator.getInstance().getService(WorkflowConfService.class).getAnonymizeDocumentNamesMode(getClientId());
        }
        catch (ServiceException | RestException ex) {
            Logger.logStackTrace(ex);
            anonymizeMode = AnonymizeMode.STANDARD;
        }

        // Anonymize or abbreviate the filename if required.

        int counter = 0;
        LinkedList<XmlElement> documentItems = new LinkedList<XmlElement>();

        for(final SignatureDocument document : documents) {
            final String origFileName = document.getFileName();
            final byte[] xmlContent = document.getContent();

            // A missing or empty name becomes the fixed placeholder document.ext before any other
            // rule applies.
            String fileName = StringUtil.isNullOrEmpty(origFileName) ? "document.ext" : FileNameUtils.sanitize(origFileName);

            // Replace special characters in the file name:
            fileName = fileName.replaceAll("([!?=:+,;&%$])", "_");

            // After the replacement above, a:b?.pdf reads a_b_.pdf. MASKED abbreviates through
            // StringUtil with a limit of 80. ANONYMIZED drops the name and keeps only the
            // extension, numbered from 1 in list order, so the third document gets document-3
            // followed by its extension. Any other mode only shortens names longer than 80
            // characters.
            if (anonymizeMode == AnonymizeMode.MASKED)  // abbreviate filename with an id
                fileName = StringUtil.abbreviateWithLimit(fileName, 7, true, '*', 6, 80);
            else if (anonymizeMode == AnonymizeMode.ANONYMIZED) // anonymize filename
                fileName = "document-" + (counter + 1) + FileNameUtils.getExtension(fileName);
            else if (fileName.length() > 80) {
                // Only the base name is cut, so the extension survives: with a 4-character
                // extension the base is cut to 75 characters and the whole name becomes 79
                // characters long.
                final String fileExtension = FileNameUtils.getExtension(fileName);
                String baseFileName = FileNameUtils.getBaseName(fileName);
                final int maxBaseFileNameLength = 79 - fileExtension.length();
                baseFileName = baseFileName.substring(0, maxBaseFileNameLength);
                fileName = baseFileName + fileExtension;
            }

            // Add the item to the list:

            XmlElement itemsToBeProcessed = new XmlElement(null, "itemsToBeProcessed");

            // name:
            XmlElement a_name = new XmlElement("signme-types", "name");
            a_name.addChild(new TextNode(fileName, true));
            itemsToBeProcessed.addChild(a_name);

            // content:
            XmlElement a_content = new XmlElement("signme-types", "content");
            // The content travels as Base64 text inside the XML, so each item is about a third
            // larger than the raw bytes.
            a_content.addChild(new TextNode(Base64Util.encode(xmlContent)));
            itemsToBeProcessed.addChild(a_content);

            documentItems.add(itemsToBeProcessed);
            // The counter counts every document but is read only to number ANONYMIZED names.
            counter++;
        }

        return documentItems;
    }

    /**
     * Fetches the current state of a signing process. The three flags ask for content, a
     * verification report and signer identity, and are sent as the texts true or false. Unlike the
     * result of createSignatureProcess, the parsed result carries no login id.
     */
    final synchronized SignMeResult getSignatureProcess(
        final String signatureProcessId, final boolean getContent, final boolean getVerification, final boolean getSignerIdentity)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Get signature creation process '" + signatureProcessId + "' with" +
                       " content=" + getContent +
                       ", verificationprocess=" + getVerification +
                       ", signeridentity=" + getSignerIdentity + ".");

        // Create the request:

        XmlElement request = new XmlElement("signme", "GetSignatureProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // signatureProcessId:
        XmlElement a_signatureProcessId = new XmlElement(null, "signatureProcessId");
        a_signatureProcessId.addChild(new TextNode(signatureProcessId));
        request.addChild(a_signatureProcessId);

        // getContentOrSignedContent:
        XmlElement getContentOrSignedContent = new XmlElement(null, "getContentOrSignedContent");
        getContentOrSignedContent.addChild(new TextNode(String.valueOf(getContent)));
        request.addChild(getContentOrSignedContent);

        // getVerificationReport:
        XmlElement getVerificationReport = new XmlElement(null, "getVerificationReport");
        getVerificationReport.addChild(new TextNode(String.valueOf(getVerification)));
        request.addChild(getVerificationReport);

        // getSignerIdentity:
        XmlElement a_getSignerIdentity = new XmlElement(null, "getSignerIdentity");
        a_getSignerIdentity.addChild(new TextNode(String.valueOf(getSignerIdentity)));
        request.addChild(a_getSignerIdentity);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement getSignatureProcessResponse;
        try {
            getSignatureProcessResponse = responseEnvelope.findChild("GetSignatureProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the GetSignatureProcessResponse node in sign-me's GetSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == getSignatureProcessResponse)
            throw new RestException("GetSignerStatusResponse node not found in the sign-me's GetSignatureProcessResponse '" + responseEnvelope + "'.");

        XmlElement signatureProcessNode;
        try {
            signatureProcessNode = getSignatureProcessResponse.findChild("signatureProcess");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the signatureProcess node in sign-me's GetSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == signatureProcessNode)
            throw new RestException("signatureProcess node not found in the sign-me's GetSignatureProcessResponse '" + responseEnvelope + "'.");

        // Parse the signatureProcess node:

        SignMeResult process;
        try {
            process = new SignMeResult(signatureProcessNode, null);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the signatureProcess node in sign-me's GetSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }

        return process;
    }


    /**
     * Cancels a signature creation process.
     *
     * @param signatureProcessId The signature process ID of the process to cancel.
     *
     * @exception RestException Thrown if the REST service returns an unexpected answer.
     * @exception ConnectorException Thrown if the service responds with an error message.
     */
    final synchronized void cancelSignatureProcess(final String signatureProcessId)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Cancel signature creation process '" + signatureProcessId + "'.");

        // Create the request:

        XmlElement request = new XmlElement("signme", "CancelSignatureProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // signatureProcessId:
        XmlElement a_signatureProcessId = new XmlElement(null, "signatureProcessId");
        a_signatureProcessId.addChild(new TextNode(signatureProcessId));
        request.addChild(a_signatureProcessId);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement cancelSignatureProcessResponse;
        try {
            cancelSignatureProcessResponse = responseEnvelope.findChild("CancelSignatureProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the CancelSignatureProcessResponse node in sign-me's CancelSignatureProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        // Only the presence of the response element is checked; nothing inside it is read and
        // nothing is returned.
        if (null == cancelSignatureProcessResponse)
            throw new RestException("CancelSignatureProcessResponse node not found in the sign-me's CancelSignatureProcessResponse '"
                                    + responseEnvelope + "'.");
    }


    /**
     * First half of a two-step process authorization. It sends AuthorizeProcess under the current
     * token with the fixed SIDTK token type, stores the token and refresh time from the returned
     * grant, and returns the decoded authenticationData as a challenge. authorizeProcessStep2
     * sends its security header with whatever token is current, which right after this call is the
     * one stored here.
     */
    final synchronized byte[] authorizeProcess(final String username, final String roleName, final String authorizationProcessId)
        throws RestException, ConnectorException
    {
        // Create the request:

        XmlElement request = new XmlElement("signme", "AuthorizeProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // roleName:
        XmlElement a_roleName = new XmlElement(null, "roleName");
        a_roleName.addChild(new TextNode(roleName));
        request.addChild(a_roleName);

        // authenticationTokenSelector:
        XmlElement a_authenticationTokenSelector = new XmlElement(null, "authenticationTokenSelector");
        request.addChild(a_authenticationTokenSelector);

        // authenticationTokenType:
        final String authenticationTokenType = "SIDTK";
        XmlElement a_authenticationTokenType = new XmlElement("signme-types", "authenticationTokenType");
        a_authenticationTokenType.addChild(new TextNode(authenticationTokenType));
        a_authenticationTokenSelector.addChild(a_authenticationTokenType);

        // username:
        XmlElement a_username = new XmlElement("signme-types", "username");
        a_username.addChild(new TextNode(username));
        a_authenticationTokenSelector.addChild(a_username);

        // processId:
        XmlElement a_processId = new XmlElement(null, "processId");
        a_processId.addChild(new TextNode(authorizationProcessId));
        request.addChild(a_processId);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement authorizeProcessResponse;
        try {
            authorizeProcessResponse = responseEnvelope.findChild("AuthorizeProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the AuthorizeProcessResponse node in sign-me's AuthorizeProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == authorizeProcessResponse)
            throw new RestException("AuthorizeProcessResponse node not found in the sign-me's AuthorizeProcessResponse '" + responseEnvelope + "'.");

        XmlElement accessTokenGrant;
        try {
            accessTokenGrant = authorizeProcessResponse.findChild("accessTokenGrant");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessResponse '"
                                    + authorizeProcessResponse + "': " + ex.getMessage(), ex);
        }
        if (null == accessTokenGrant)
            throw new RestException("accessTokenGrant node not found in the sign-me's AuthorizeProcessResponse '" + authorizeProcessResponse + "'.");

        // Parse the accessTokenGrant node:

        AccessTokenGrant tokenData;
        try {
            tokenData = new AccessTokenGrant(accessTokenGrant);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessResponse '"
                                    + authorizeProcessResponse + "': " + ex.getMessage(), ex);
        }

        // The token and time are replaced before the challenge is checked, so a grant without
        // usable authenticationData still changes the session state while the method then throws.
        accessToken = tokenData.getAccessToken();
        lastRefreshTime = new Date();

        Logger.logSevere("Sign-me AuthorizeProcess returned the access token '" + StringUtil.truncateWithEllipsis(accessToken, 7)
                         + "' which was granted " + (tokenData.getGrantedAt() - System.currentTimeMillis())
                         + " ms ago and is valid for " + tokenData.getValidityMillis() + " ms.");

        // The decoded bytes go back to the caller; a null decode result aborts with RestException.
        final byte[] authenticationData = Base64Util.decode(tokenData.getAuthenticationData());
        if (null == authenticationData)
            throw new RestException("authenticationData node (challenge) not found in the sign-me's accessTokenGrant '" + accessTokenGrant + "'.");

        Logger.logSevere("Challenge for sign-me AuthorizeProcessStep2: " + DeviceHashCodec.encode(authenticationData));

        return authenticationData;
    }


    /**
     * Second half of process authorization: sends the caller's bytes Base64-encoded under the
     * current token and, on success, stores the token and refresh time from the returned grant.
     * Nothing is returned; every failure surfaces as an exception.
     */
    final synchronized void authorizeProcessStep2(final byte[] authenticationData)
        throws RestException, ConnectorException
    {
        // Create the AuthorizeProcessStep2 request:

        XmlElement request = new XmlElement("signme", "AuthorizeProcessStep2");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // authenticationData:
        final String authenticationDataBase64 = Base64Util.encode(authenticationData);
        XmlElement authenticationDataElement = new XmlElement(null, "authenticationData");
        authenticationDataElement.addChild(new TextNode(authenticationDataBase64));
        request.addChild(authenticationDataElement);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement authorizeProcessStep2Response;
        try {
            authorizeProcessStep2Response = responseEnvelope.findChild("AuthorizeProcessStep2Response");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the AuthorizeProcessStep2Response node in sign-me's AuthorizeProcessStep2Response '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == authorizeProcessStep2Response)
            throw new RestException("AuthorizeProcessStep2Response node not found in the sign-me's AuthorizeProcessStep2Response '"
                                    + responseEnvelope + "'.");

        XmlElement accessTokenGrant;
        try {
            accessTokenGrant = authorizeProcessStep2Response.findChild("accessTokenGrant");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '"
                                    + authorizeProcessStep2Response + "': " + ex.getMessage(), ex);
        }
        if (null == accessTokenGrant)
            throw new RestException("accessTokenGrant node not found in the sign-me's AuthorizeProcessStep2Response '"
                                    + authorizeProcessStep2Response + "'.");

        // Parse the accessTokenGrant node:

        AccessTokenGrant tokenData;
        try {
            tokenData = new AccessTokenGrant(accessTokenGrant);
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the accessTokenGrant node in sign-me's AuthorizeProcessStep2Response '"
                                    + authorizeProcessStep2Response + "': " + ex.getMessage(), ex);
        }

        // As in refreshSession, the stored state changes only after the grant has parsed.
        accessToken = tokenData.getAccessToken();
        lastRefreshTime = new Date();

        Logger.logSevere("Sign-me AuthorizeProcessStep2 returned the access token '" + StringUtil.truncateWithEllipsis(accessToken, 7)
                         + "' which was granted " + (tokenData.getGrantedAt() - System.currentTimeMillis())
                         + " ms ago and is valid for " + tokenData.getValidityMillis() + " ms.");
    }


    /**
     * Looks up a person by user name, identity id or both, whichever are non-null; with both null
     * an empty identitySelector is sent. It returns null when the answer has no person node, while
     * a missing GetIdentityResponse throws RestException.
     */
    final synchronized PersonData getIdentity(final String username, final String signerIdentityId)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Get identity for user '" + username + "'.");

        // Create the request:

        XmlElement request = new XmlElement("signme", "GetIdentity");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // identitySelector:
        XmlElement a_identitySelector = new XmlElement(null, "identitySelector");
        request.addChild(a_identitySelector);

        // username:
        if (null != username) {
            XmlElement a_username = new XmlElement("signme-types", "username");
            a_username.addChild(new TextNode(username, true));
            a_identitySelector.addChild(a_username);
        }

        // signerIdentityId:
        if (null != signerIdentityId) {
            XmlElement a_signerIdentity = new XmlElement("signme-types", "identityId");
            a_signerIdentity.addChild(new TextNode(signerIdentityId));
            a_identitySelector.addChild(a_signerIdentity);
        }

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement getIdentityResponse;
        try {
            getIdentityResponse = responseEnvelope.findChild("GetIdentityResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the GetIdentityResponse node in sign-me's GetIdentityResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == getIdentityResponse)
            throw new RestException("GetIdentityResponse node not found in the sign-me's GetIdentityResponse '" + responseEnvelope + "'.");

        XmlElement person;
        try {
            person = getIdentityResponse.findChild("person");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the person node in sign-me's GetIdentityResponse '" + responseEnvelope + "': " + ex.getMessage(),
                                    ex);
        }

        // Parse the person node:

        try {
            // Unlike the other lookups in this class, a missing person node is not treated as an
            // error.
            return (null == person) ? null : PersonData.fromXml(person);
        }
        catch (InvalidInputException ex) {
            throw new RestException("Could not parse the person node in sign-me's GetIdentityResponse '" + responseEnvelope + "': " + ex.getMessage(),
                                    ex);
        }
    }


    /**
     * Creates an XML element called "person" that can be used in the CreateIdentityVerificationProcess request.
     * <p>
     * Adds the following fields:
     * <ul>
     *   <li>{@code username}: the name of the shadow account to create (optional)</li>
     *   <li>{@code passwd}: the password to use (optional)</li>
     *   <li>{@code emailAddress}: the email address to use</li>
     *   <li>{@code allowExtendedEmailAddressUse}: true, only if no password is given</li>
     *   <li>{@code publishRequest}: true, only if no password is given</li>
     *   <li>{@code indoctrination}: always true</li>
     *   <li>{@code preferredLanguage}: the preferred language (optional)</li>
     *   <li>{@code familyNames}: the family names</li>
     *   <li>{@code givenNames}: the given names</li>
     *   <li>{@code dateOfBirth/dateString}: the date of birth (only if it can be parsed)</li>
     *   <li>{@code placeOfBirth/freetextPlace}: the place of birth</li>
     *   <li>{@code placeOfResidence/street}: the street address</li>
     *   <li>{@code placeOfResidence/city}: the city addrress</li>
     *   <li>{@code placeOfResidence/country}: the country code</li>
     *   <li>{@code placeOfResidence/zipCode}: the zip code</li>
     *   <li>{@code nationality}: the nationality as a country code (optional)</li>
     *   <li>{@code mobilePhoneNumber}: the mobile or the landline phone number</li>
     *   <li>{@code smsPin}: the SMS PIN (only for a landline number)</li>
     * </ul>
     * <p>
     * This method does not included the "country" node in "placeOfBirth".
     *
     * @param username The name of the shadow account.
     * @param password The password to use for the corresponding sign-me account.
     * @param personData The serialized form values to read the user data from.
     * @param connection The connection to use to load country data from the database.
     *
     * @return The person node.
     *
     * @exception ParseException Thrown if the XML node could not be created.
     * @exception RestException Thrown if the phone numbers or the SMS PIN are missing or wrong.
     */
    private static XmlElement buildPersonElement(final String username, final String password, final PersonData personData,
                                                 final Connection connection)
        throws ParseException, RestException
    {
        // Create the "person" node:

        XmlElement person = new XmlElement(null, "person");

        // username:
        if (null != username) {
            XmlElement a_username = new XmlElement("signme-types", "username");
            a_username.addChild(new TextNode(username, true));
            person.addChild(a_username);
        }

        // passwd:
        if (null != password) {
            XmlElement a_password = new XmlElement("signme-types", "passwd");
            a_password.addChild(new TextNode(password, true));
            person.addChild(a_password);
        }

        // emailAddress:
        XmlElement a_emailAddress = new XmlElement("signme-types", "emailAddress");
        // Missing values are sent as empty elements rather than left out, here and for the names,
        // birthplace and residence fields below.
        a_emailAddress.addChild(new TextNode(Objects.toString(personData.getEmailAddress(), ""), true));
        person.addChild(a_emailAddress);

        // allowExtendedEmailAddressUse and publishRequest, only if no password is given:
        if (null == password) {
            // The two flags appear only for accounts without a password, so a person node carrying
            // passwd never contains them.
            final Boolean b_extendedEmailAddressUse = true;
            XmlElement a_extendedEmailAddressUse = new XmlElement("signme-types", "allowExtendedEmailAddressUse");
            a_extendedEmailAddressUse.addChild(new TextNode(b_extendedEmailAddressUse.toString()));
            person.addChild(a_extendedEmailAddressUse);

            final Boolean b_publishRequest = true;
            XmlElement a_publishRequest = new XmlElement("signme-types", "publishRequest");
            a_publishRequest.addChild(new TextNode(b_publishRequest.toString()));
            person.addChild(a_publishRequest);
        }

        // indoctrination:
        final Boolean b_indoctrination = true;
        XmlElement a_indoctrination = new XmlElement("signme-types", "indoctrination");
        a_indoctrination.addChild(new TextNode(b_indoctrination.toString()));
        person.addChild(a_indoctrination);

        // preferredLanguage:
        final String preferredLanguage = StringUtil.trimToNull(Objects.toString(personData.getPreferredLanguage(), ""));
        // The element is left out when the language has no text.
        if (StringUtil.hasText(preferredLanguage)) {
            XmlElement a_preferredLanguage = new XmlElement("signme-types", "preferredLanguage");
            a_preferredLanguage.addChild(new TextNode(preferredLanguage, true));
            person.addChild(a_preferredLanguage);
        }

        // familyNames:
        XmlElement a_familyNames = new XmlElement("signme-types", "familyNames");
        a_familyNames.addChild(new TextNode(Objects.toString(personData.getFamilyNames(), ""), true));
        person.addChild(a_familyNames);

        // givenNames:
        XmlElement a_givenNames = new XmlElement("signme-types", "givenNames");
        a_givenNames.addChild(new TextNode(Objects.toString(personData.getGivenNames(), ""), true));
        person.addChild(a_givenNames);

        // dateOfBirth:
        final Date dateOfBirth = DateUtils.parse(Objects.toString(personData.getDateOfBirth(), ""));
        // A missing or unparsable date leaves dateOfBirth out entirely. A parsed date is written
        // as eight digits, year, month, day, so 7 March 1990 becomes 19900307, formatted in the
        // default time zone.
        if (dateOfBirth != null) {
            final String dateString = new SimpleDateFormat("yyyyMMdd").format(dateOfBirth);
            XmlElement a_birthdate = new XmlElement("signme-types", "dateOfBirth");
            person.addChild(a_birthdate);
            XmlElement a_birthdateString = new XmlElement("signme-types", "dateString");
            a_birthdateString.addChild(new TextNode(dateString, true));
            a_birthdate.addChild(a_birthdateString);
        }

        // placeOfBirth:
        XmlElement a_placeOfBirth = new XmlElement("signme-types", "placeOfBirth");
        // The birthplace is sent only as free text; no country child is added here.
        person.addChild(a_placeOfBirth);
        XmlElement a_freetextplace = new XmlElement("signme-types", "freetextPlace");
        a_freetextplace.addChild(new TextNode(Objects.toString(personData.getPlaceOfBirth(), ""), true));
        a_placeOfBirth.addChild(a_freetextplace);

        // placeOfResidence:
        XmlElement a_placeOfResidence = new XmlElement("signme-types", "placeOfResidence");
        person.addChild(a_placeOfResidence);
        XmlElement a_street = new XmlElement("signme-types", "street");
        a_street.addChild(new TextNode(Objects.toString(personData.getStreet(), ""), true));
        a_placeOfResidence.addChild(a_street);
        XmlElement a_city = new XmlElement("signme-types", "city");
        a_city.addChild(new TextNode(Objects.toString(personData.getCity(), ""), true));
        a_placeOfResidence.addChild(a_city);
        // The context is fetched once and reused for both country conversions.
        final RequestContext context = RequestContext.current();
        XmlElement a_country = new XmlElement("signme-types", "country");
        // The residence country goes through toCountryCode and its element is always added, with
        // empty text if no country was given.
        String countryCode = toCountryCode(Objects.toString(personData.getCountry(), ""), context, connection);
        a_country.addChild(new TextNode(countryCode));
        a_placeOfResidence.addChild(a_country);
        XmlElement a_zipCode = new XmlElement("signme-types", "zipCode");
        a_zipCode.addChild(new TextNode(Objects.toString(personData.getZipCode(), ""), true));
        a_placeOfResidence.addChild(a_zipCode);


        // nationality:
        final String nationality = StringUtil.trimToNull(toCountryCode(Objects.toString(personData.getNationality(), ""), context, connection));
        // Nationality is converted in the same way but left out when the result has no text.
        if (StringUtil.hasText(nationality)) {
            XmlElement a_nationality = new XmlElement("signme-types", "nationality");
            a_nationality.addChild(new TextNode(nationality, true));
            person.addChild(a_nationality);
        }


        // mobilePhoneNumber:
        // Read the mobile and landline phone numbers from the request:

        String mobilePhone = Objects.toString(personData.getMobilePhone(), null);
        String landlinePhone = Objects.toString(personData.getLandlinePhone(), null);

        // Exactly one number is accepted: none or both raise RestException, which
        // submitIdentityVerificationProcess then wraps in another RestException.
        if (StringUtil.isNullOrEmpty(mobilePhone) && StringUtil.isNullOrEmpty(landlinePhone))
            throw new RestException("At least one phone number (mobile or landline) must be specified.");

        if (StringUtil.hasText(mobilePhone) && StringUtil.hasText(landlinePhone))
            throw new RestException("Only one phone number (mobile or landline) must be specified.");


        // Whichever number was given is sent in mobilePhoneNumber, even a landline; isLandline
        // records which case applies. If the parser returns null, the element is sent empty.
        PhoneNumberInfo mobilePhoneNo = AddressParser.parsePhoneNumber(StringUtil.isNullOrEmpty(mobilePhone) ? landlinePhone : mobilePhone);
        String s_mobilePhoneNo = (mobilePhoneNo == null) ? "" : mobilePhoneNo.getFormatted();
        final boolean isLandline = StringUtil.isNullOrEmpty(mobilePhone);

        XmlElement a_mobilePhoneNumber = new XmlElement("signme-types", "mobilePhoneNumber");
        a_mobilePhoneNumber.addChild(new TextNode(s_mobilePhoneNo, true));
        person.addChild(a_mobilePhoneNumber);


        // smsPin:
        if (isLandline) {
            // For a landline the SMS PIN is required and must be four characters long once passed
            // through trimToNull.
            String smsPin = StringUtil.trimToNull(Objects.toString(personData.getSmsPin(), null));
            if (!StringUtil.hasText(smsPin))
                throw new RestException("A landline number was specified. But the SMS PIN is missing.");
            if (smsPin.length() != 4)
                throw new RestException("The SMS PIN must be of length 4.");

            // Only the PIN's length is logged, never its value.
            Logger.logSevere("User set PIN (" + smsPin.length() + "digits/chars) for the telefon number " +  landlinePhone + ".");

            XmlElement a_smsPin = new XmlElement("signme-types", "smsPin");
            a_smsPin.addChild(new TextNode(smsPin, true));
            person.addChild(a_smsPin);
        }


        return person;
    }



    /**
     * Re-identifies an existing account named by signerUsername; no person node is sent.
     */
    final synchronized IdentityVerificationProcess createReIdentificationVerificationProcess(
        final String identityVerificationType, final String signerUsername,
        final RedirectUrls redirectUrls, final Connection connection
    )
        throws RestException, ConnectorException
    {
        Logger.logInfo("Creating a sign-me re-identification verification process for '" + signerUsername + "'.");
        return submitIdentityVerificationProcess(identityVerificationType, signerUsername, null,
                                                 null, null, null,
                                                 redirectUrls, connection);
    }


    /**
     * Re-identifies a shadow account selected by its identity id; no person node is sent.
     */
    final synchronized IdentityVerificationProcess createReIdentificationProcess(
        final String identityVerificationType, final String signerIdentityId,
        final RedirectUrls redirectUrls, final Connection connection
    )
        throws RestException, ConnectorException
    {
        Logger.logInfo("Creating a sign-me re-identification process for the shadow account with signer identity ID " + signerIdentityId + ".");
        return submitIdentityVerificationProcess(identityVerificationType, null, signerIdentityId,
                                                 null, null, null,
                                                 redirectUrls, connection);
    }


    /**
     * Creates an account from personData with an optional user name and password; the log line
     * passes the person values through maskSensitiveFields first.
     */
    final synchronized IdentityVerificationProcess createIdentityVerificationProcess(
        final String verificationType, final String signerUsername, final String signerPassword,
        final PersonData personData, final RedirectUrls redirectUrls, final Connection connection
    )
        throws RestException, ConnectorException
    {
        Logger.logInfo("Creating a sign-me identity verification process for person with user name '" + signerUsername + "' and person values " + maskSensitiveFields(personData.getValues()) + ".");
        return submitIdentityVerificationProcess(verificationType, null, null,
                                                 signerUsername, signerPassword, personData,
                                                 redirectUrls, connection);
    }


    /**
     * Creates a new shadow account from personData alone, with neither user name nor password, so
     * the person node receives allowExtendedEmailAddressUse and publishRequest.
     */
    final synchronized IdentityVerificationProcess createNewShadowIdentityVerificationProcess(
        final String verificationType, final PersonData personData, final RedirectUrls redirectUrls, final Connection connection
    )
        throws RestException, ConnectorException
    {
        Logger.logInfo("Creating a sign-me identity verification process for a new shadow account with person values " + maskSensitiveFields(personData.getValues()) + ".");
        return submitIdentityVerificationProcess(verificationType, null, null,
                                                 null, null, personData,
                                                 redirectUrls, connection);
    }


    /**
     * Creates a new identity verification process. This can either be a re-identification process to verify a sign-me shadow account or
     * it can be an identity creation process to create a new shadow account during the sign process.
     *
     * @param preferredType       The preferred identity verification type.
     * @param signerUsername      To create a re-identification process, specify the name of the shadow account. Set to null otherwise.
     * @param signerIdentityId    To create a re-identification process, specify the signer identity ID of the shadow account. Set to null otherwise.
     * @param personUsername      To create a new account, specify an optional user name. Set to null otherwise.
     * @param personPassword      To create a new account, specify an optional password. Set to null otherwise.
     * @param personData          To create a new account, specify the Person data. Set to null otherwise.
     * @param redirectUrls        The redirect URLs.
     * @param connection          A JDBC connection used to load country data.
     *
     * @return The new identity verification process.
     *
     * @exception RestException     Thrown if the REST service returns an unexpected answer.
     * @exception ConnectorException Thrown if the API service responds with an error message.
     */
    private final IdentityVerificationProcess submitIdentityVerificationProcess(final String preferredType,
                                                                                final String signerUsername, final String signerIdentityId,
                                                                                final String personUsername, final String personPassword, final PersonData personData,
                                                                                final RedirectUrls redirectUrls, final Connection connection)
        throws RestException, ConnectorException
    {
        // Create the request:

        XmlElement request = new XmlElement("signme", "CreateIdentityVerificationProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // preferredType:
        XmlElement a_preferredIdentityVerificationType = new XmlElement(null, "preferredIdentityVerificationType");
        a_preferredIdentityVerificationType.addChild(new TextNode(preferredType));
        request.addChild(a_preferredIdentityVerificationType);

        // signerUsername:
        if (null != signerUsername) {
            // At the top level of this request the signer is sent as username or identityId, not
            // under the signerUsername and signerIdentityId names other requests use.
            XmlElement a_signerUsername = new XmlElement(null, "username");
            a_signerUsername.addChild(new TextNode(signerUsername, true));
            request.addChild(a_signerUsername);
        }

        // signerIdentityId:
        if (null != signerIdentityId) {
            XmlElement a_signerIdentityId = new XmlElement(null, "identityId");
            a_signerIdentityId.addChild(new TextNode(signerIdentityId));
            request.addChild(a_signerIdentityId);
        }

        // Add the "person" node:
        if (null != personData) {
            // Any failure while building the person, including the phone and PIN checks, is
            // rewrapped as RestException with its message appended.
            try {
                XmlElement person = buildPersonElement(personUsername, personPassword, personData, connection);
                request.addChild(person);
            }
            catch (Exception ex) {
                throw new RestException("Could not create the Person object for sign-me's CreateIdentityVerificationProcess: " + ex.getMessage(), ex);
            }
        }

        // Suppress confirmation email:
        final Boolean b_suppressConfirmationEmail = true;
        // The confirmation email flag is always sent as true.
        XmlElement a_suppressConfirmationEmail = new XmlElement(null, "suppressConfirmationEmail");
        a_suppressConfirmationEmail.addChild(new TextNode(b_suppressConfirmationEmail.toString()));
        request.addChild(a_suppressConfirmationEmail);


        // Redirect messages:
        final Long clientId = getClientId();
        // The tenant's base URL is again the fallback redirect target.
        request.addChild(buildRedirectUrls(redirectUrls, clientId));


        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement createIdentityVerificationProcessResponse;
        try {
            createIdentityVerificationProcessResponse = responseEnvelope.findChild("CreateIdentityVerificationProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the CreateIdentityVerificationProcessResponse node in sign-me's CreateIdentityVerificationProcessResponse '"
                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == createIdentityVerificationProcessResponse)
            throw new RestException("CreateIdentityVerificationProcessResponse node not found in the sign-me's CreateIdentityVerificationProcessResponse '" + responseEnvelope + "'.");

        XmlElement identityExtensionProcessNode;
        try {
            identityExtensionProcessNode = createIdentityVerificationProcessResponse.findChild("identityVerificationProcess");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == identityExtensionProcessNode)
            throw new RestException("identityVerificationProcess node not found in the sign-me's CreateSignatureProcessResponse '" + responseEnvelope + "'.");

        // Parse the "identityVerificationProcess" node:

        IdentityVerificationProcess process;
        // After parsing, the process gets a signer status from a further GetSignerStatus round
        // trip, chosen by user name if given, else by the identity id argument, else by the
        // identity id the new process reports; if none is available the status stays unset.
        // getSignerStatus is synchronized too, and the lock is reentrant for the thread that
        // already holds it.
        try {
            process = new IdentityVerificationProcess(identityExtensionProcessNode, preferredType);
        }
        catch (InvalidInputException ex) {
            throw new RestException("Could not parse the identityVerificationProcess node in sign-me's CreateSignatureProcessResponse '"
                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }


        // Get the signer status:

        if (StringUtil.hasText(signerUsername))
            process.setSignerStatus(getSignerStatus(signerUsername, null, null));
        else if (StringUtil.hasText(signerIdentityId))
            process.setSignerStatus(getSignerStatus(null, signerIdentityId, null));
        else if (process.getIdentityId() != null)
            process.setSignerStatus(getSignerStatus(null, process.getIdentityId(), null));

        return process;
    }


    /**
     * Fetches an identity verification process by id. The null check runs after the log line but
     * before any request, so a null id ends in NullPointerException without network traffic. The
     * preferred type is not sent; it only goes to the parsed result, and no signer status is
     * attached here.
     */
    final synchronized IdentityVerificationProcess getIdentityVerificationProcess(@NotNull final String idVerificationProcessId,
                                                                                  final String preferredIdentityVerificationType)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Get identity verification process '" + idVerificationProcessId + "'.");
        Objects.requireNonNull(idVerificationProcessId, "idVerificationProcessId is null");

        // Create the request:

        XmlElement request = new XmlElement("signme", "GetIdentityVerificationProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // identityVerificationProcessId:
        XmlElement a_identityVerificationProcessId = new XmlElement(null, "identityVerificationProcessId");
        a_identityVerificationProcessId.addChild(new TextNode(idVerificationProcessId));
        request.addChild(a_identityVerificationProcessId);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement getIdentityVerificationProcessResponse;
        try {
            getIdentityVerificationProcessResponse = responseEnvelope.findChild("GetIdentityVerificationProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the GetIdentityVerificationProcessResponse node in sign-me's GetIdentityVerificationProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == getIdentityVerificationProcessResponse)
            throw new RestException("GetIdentityVerificationProcessResponse node not found in the sign-me's GetIdentityVerificationProcessResponse '" + responseEnvelope + "'.");

        XmlElement identityVerificationProcessNode;
        try {
            identityVerificationProcessNode = getIdentityVerificationProcessResponse.findChild("identityVerificationProcess");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == identityVerificationProcessNode)
            throw new RestException("identityVerificationProcess node not found in the sign-me's GetIdentityVerificationProcessResponse '" + responseEnvelope + "'.");

        // Parse the identityVerificationProcess node:

        IdentityVerificationProcess process;
        try {
            process = new IdentityVerificationProcess(identityVerificationProcessNode, preferredIdentityVerificationType);
        }
        catch (InvalidInputException ex) {
            throw new RestException("Could not parse the identityVerificationProcess node in sign-me's GetIdentityVerificationProcessResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }

        return process;
    }


    /**
     * Cancels an identity verification process.
     *
     * @param idVerificationProcessId The identity verification process ID of the process to cancel.
     *
     * @exception RestException Thrown if the REST service returns an unexpected answer.
     * @exception ConnectorException Thrown if the service responds with an error message.
     */
    final synchronized void cancelIdentityVerificationProcess(final String idVerificationProcessId)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Cancel identity verification process '" + idVerificationProcessId + "'.");

        // Create the request:

        XmlElement request = new XmlElement("signme", "CancelIdentityVerificationProcess");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // identityVerificationProcessId:
        XmlElement a_identityVerificationProcessId = new XmlElement(null, "identityVerificationProcessId");
        a_identityVerificationProcessId.addChild(new TextNode(idVerificationProcessId));
        request.addChild(a_identityVerificationProcessId);

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement cancelIdentityVerificationProcessResponse;
        try {
            cancelIdentityVerificationProcessResponse = responseEnvelope.findChild("CancelIdentityVerificationProcessResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the CancelIdentityVerificationProcessResponse node in sign-me's CancelIdentityVerificationProcessResponse '"
                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        // As with signature processes, only the presence of the response element is checked.
        if (null == cancelIdentityVerificationProcessResponse)
            throw new RestException("CancelIdentityVerificationProcessResponse node not found in the sign-me's CancelIdentityVerificationProcessResponse '"
                    + responseEnvelope + "'.");
    }


    /**
     * Asks for a signer's status for one signature type, selecting the signer by user name,
     * identity id or both, whichever are non-null. A null type is replaced by a fixed default
     * before sending. Parse errors of either kind from SignerStatus become RestException.
     */
    final synchronized SignerStatus getSignerStatus(final String username, final String signerIdentityId, final String embedSignatureType)
        throws RestException, ConnectorException
    {
        Logger.logInfo("Get signer status for user '" + username + "', signer identity ID '" + signerIdentityId + "' and signature type '" + embedSignatureType + "'.");

        // Get the signature type to use:

        String signatureType = embedSignatureType;
        if (signatureType == null)
            signatureType = "S_QES_DIG_CADES4PADES_LT_1";

        // Create the request:

        XmlElement request = new XmlElement("signme", "GetSignerStatus");

        // securityHeader:
        request.addChild(createSecurityHeader(accessToken, clientIpAddress));

        // signatureType:
        XmlElement a_signatureType = new XmlElement(null, "signatureType");
        a_signatureType.addChild(new TextNode(signatureType));
        request.addChild(a_signatureType);

        // signerUsername:
        if (null != username) {
            XmlElement a_signerUsername = new XmlElement(null, "signerUsername");
            a_signerUsername.addChild(new TextNode(username, true));
            request.addChild(a_signerUsername);
        }

        // signerIdentityId:
        if (null != signerIdentityId) {
            XmlElement a_signerIdentityId = new XmlElement(null, "signerIdentityId");
            a_signerIdentityId.addChild(new TextNode(signerIdentityId));
            request.addChild(a_signerIdentityId);
        }

        // Send the request:

        XmlElement responseEnvelope = sendRequest(request);

        // Parse the answer:

        XmlElement getSignerStatusResponse;
        try {
            getSignerStatusResponse = responseEnvelope.findChild("GetSignerStatusResponse");
        }
        catch (ParseException ex) {
            throw new RestException("Could not parse the GetSignerStatusResponse node in sign-me's GetSignerStatusResponse '"
                                    + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == getSignerStatusResponse)
            throw new RestException("GetSignerStatusResponse node not found in the sign-me's GetSignerStatusResponse '" + responseEnvelope + "'.");

        XmlElement signerStatusNode;
        try {
            signerStatusNode = getSignerStatusResponse.findChild("signerStatus");
        }
        catch (ParseException ex) {
            throw new RestException("Could not read the signerStatus node in sign-me's GetSignerStatusResponse '" + responseEnvelope + "': " + ex.getMessage(), ex);
        }
        if (null == signerStatusNode)
            throw new RestException("signerStatus node not found in the sign-me's GetSignerStatusResponse '" + responseEnvelope + "'.");

        // Parse the signerStatus node:

        SignerStatus status;
        try {
            status = new SignerStatus(signerStatusNode);
        }
        catch (ParseException | InvalidInputException ex) {
            throw new RestException("Could not parse the signerStatus node in sign-me's GetSignerStatusResponse '" + responseEnvelope + "': " + ex.getMessage(), ex);
        }

        return status;
    }


    /**
     * Builds the redirectURLs element with all three targets filled. Missing or empty values fall
     * back in order: ok to the tenant's base URL B, then cancel and fail to the resolved ok URL.
     * With only a cancel URL C given, ok and fail become B while cancel stays C; with redirectUrls
     * null all three are B.
     */
    private static XmlElement buildRedirectUrls(final RedirectUrls redirectUrls, final Long clientId) {

        // Redirect messages:

        final String baseUrl = AppUrls.getBaseUrlByOrgId(clientId);

        String redirectUrlOnOk = null;
        String redirectUrlOnCancel = null;
        String redirectUrlOnFail = null;

        if (redirectUrls != null) {
            redirectUrlOnOk = redirectUrls.getRedirectUrlOnOk();
            redirectUrlOnCancel = redirectUrls.getRedirectUrlOnCancel();
            redirectUrlOnFail = redirectUrls.getRedirectUrlOnFail();
        }

        // The ok URL is resolved first because the other two defaults copy it.
        if (StringUtil.isNullOrEmpty(redirectUrlOnOk))
            redirectUrlOnOk = baseUrl;
        if (StringUtil.isNullOrEmpty(redirectUrlOnCancel))
            redirectUrlOnCancel = redirectUrlOnOk;
        if (StringUtil.isNullOrEmpty(redirectUrlOnFail))
            redirectUrlOnFail = redirectUrlOnOk;


        XmlElement redirectURLs = new XmlElement(null, "redirectURLs");

        // Redirect on ok:
        XmlElement redirectOnOk = new XmlElement("signme-types", "redirectURLOnOk");
        redirectOnOk.addChild(new TextNode(redirectUrlOnOk, true));
        redirectURLs.addChild(redirectOnOk);

        // Redirect on cancel:
        XmlElement redirectOnCancel = new XmlElement("signme-types", "redirectURLOnCancel");
        redirectOnCancel.addChild(new TextNode(redirectUrlOnCancel, true));
        redirectURLs.addChild(redirectOnCancel);

        // Redirect on fail:
        XmlElement redirectOnFail = new XmlElement("signme-types", "redirectURLOnFail");
        redirectOnFail.addChild(new TextNode(redirectUrlOnFail, true));
        redirectURLs.addChild(redirectOnFail);

        return redirectURLs;
    }


    /**
     * Converts a country code to the country code used by sign-me.
     *
     * @param country The country code.
     * @param context The request context to use to load the country instance.
     * @param connection A database connection.
     *
     * @return The country code.
     */
    private static String toCountryCode(final String country, final RequestContext context, final Connection connection)
    {
        // Null or empty input is returned as is.
        if (StringUtil.isNullOrEmpty(country))
            return country;

        // Special handling for Germany: We always map this to D (Deutschland):

        if (country.equalsIgnoreCase("DEU") || country.equalsIgnoreCase("DE"))
            return "D";

        // For 2-letter country codes, load the country instance to get the three-letter code:

        if (country.length() == 2) {
            // A two-letter code is looked up by its upper-cased short name, so fr is searched as
            // FR, and the first match's three-letter short name is returned. If the query fails or
            // finds nothing, the input is returned unchanged in its original case.
            CountryDao countryDao = new CountryDao(context, null);
            Country countryInstance = new Country();
            countryInstance.setShortName2(country.toUpperCase());

            List<Country> matchingCountries = null;
            try {
                // SQL errors are only logged; the method never throws and falls back to the input.
                matchingCountries = countryDao.findMatching(countryInstance, connection);
            }
            catch (SQLException ex) {
                Logger.logStackTrace(ex);
            }

            if ((matchingCountries != null) && !matchingCountries.isEmpty()) {
                // Found the country in the database:
                countryInstance = matchingCountries.get(0);
                Logger.logSevere("Found country '" + countryInstance.getName() + "' in database for '" + country + "'.");
                return countryInstance.getShortName3();
            }
            else {
                Logger.logError("Did not find country instance in database for '" + country + "'.");
                return country;
            }
        }

        // Codes of any other length, such as three-letter codes other than DEU, pass through
        // unchanged.
        return country;
    }


    /**
     * Replaces all sensitive information from the specified map and returns the new copy.
     *
     * @param map The original values that may contain sensitive information.
     *
     * @return The masked values.
     */
    static Map<String, Object> maskSensitiveFields(final Map<String, Object> map)
    {
        // Create a copy:

        final Map<String, Object> result = new HashMap<>(map);

        // Mask sensitive information:

        // PIN:
        if (StringUtil.hasText(Objects.toString(result.get("smspin"), "")))
            result.put("smspin", "*****");

        // Confirm PIN:
        if (StringUtil.hasText(Objects.toString(result.get("smspin2"), "")))
            result.put("smspin2", "*****");

        // Password:
        if (StringUtil.hasText(Objects.toString(result.get("password"), "")))
            result.put("password", "*****");

        // Confirm password:
        if (StringUtil.hasText(Objects.toString(result.get("password2"), "")))
            result.put("password2", "*****");

        // Keys are matched exactly as written, all lowercase. Values without text are left as they
        // are, so an empty password stays empty in the copy. The copy is shallow, and the passed
        // map is not modified.
        return result;
    }


}
