/*
 * Serves the ACME endpoints of an organization's server: directory, new-nonce, new-account,
 * new-order, order and finalize, authorization, and certificate download. dispatchRequest chooses
 * the endpoint from the request path. handleAcmeRequest wraps each call in a database transaction
 * that is committed on success and rolled back on any exception; a RestException is also turned
 * into an HTTP error. Account creation checks a JWS against an HMAC external account binding.
 * Later calls go through authenticateClient, which finds the account by its kid, verifies the
 * signature and installs a session for the bound user. Nonces and orders live in static concurrent
 * collections that all requests share and that a background thread prunes.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welroren.acme.bo.AcmeClient;
import welroren.acme.bo.AcmeExtAccntBind;
import welroren.ca.certmanage.bo.CertProfile;
import welroren.pintan.bo.Pin;
import welroren.user.bo.UserId;

/**
 * Handles an ACME request.
 */
public class AcmeRequestHandler extends SecSignIdWebServerRequest
{
    /**
     * Holds the headers gathered while handling this one request and handed to the base class
     * through getExtraHeaders; each handler instance has its own list.
     */
    private LinkedList<HttpHeader> headers = new LinkedList<>();
    
    /**
     * Holds the nonces issued during even hours since the epoch. Together with previousNonces it
     * forms a two-bucket rotation; see addNonceAndLinkHeaders and the clean-up thread.
     */
    private static Set<String> nonces = ConcurrentHashMap.newKeySet();
    /**
     * Holds the nonces issued during odd hours since the epoch; the clean-up thread empties it in
     * the second half of each even hour.
     */
    private static Set<String> previousNonces = ConcurrentHashMap.newKeySet();
    /**
     * Open orders are kept only in memory and indexed here by order ID. The same AcmeOrder is also
     * reachable through each of its authorization IDs and its certificate ID in the two maps
     * below, and all three entries are added and removed together.
     */
    private static Map<String, AcmeOrder> ordersById = new ConcurrentHashMap<>();
    private static Map<String, AcmeOrder> ordersByAuthId = new ConcurrentHashMap<>();
    private static Map<String, AcmeOrder> ordersByCertId = new ConcurrentHashMap<>();
    
    static
    {
        // Runs once when the class is loaded, so a single clean-up thread serves all handler
        // instances.
        new AcmeOrderCleanUpThread().start();
    }
    
    
    /**
     * Creates a new instance of a request handler for the specified web request.
     * @param connection the connection that received the request
     * @param request the web server request to process
     * @param requestPath the part of the path in the URL of the request without
     *                the address, port, application context name, and servlet name 
     * @param requestId a numeric identifier that has been assigned to the request by the request sender
     * @param serverSession the server session object
     */
    protected AcmeRequestHandler(WebServerConnection connection, IncomingHttpRequest request, RequestPath requestPath, Long requestId, ServerSession serverSession)
    {
        super(connection, request, requestPath, requestId, serverSession);
        // Resets the service locator at the start of each request; authenticateClient later
        // registers the authenticated session in it.
        ServiceLocator.getInstance().reset();
    }

    
    /**
     * Dispatches the processing of the received web server request to the 
     * respective method depending on the request path.
     */
    @Override
    protected void dispatch()
    {
        handleAcmeRequest();
    }

    
    private final void handleAcmeRequest()
    {
        final RequestContext requestContext = RequestContext.current();
        final License license = requestContext.getLicence();

        // Without this license feature the request is only logged, and no response is sent from
        // here.
        if (!license.isAcmeEnabled())
        {
            Logger.logError("The ability to act as an ACME server is not enabled in the license file.");
            return;
        }
        
        Connection connection = null;
        
        try
        {
            connection = openConnection(requestContext);
            dispatchRequest(connection);
            // The commit happens only after the handler returns normally, so an account, order or
            // certificate written to the database is undone if any later step throws.
            requestContext.commit(connection);
        }
        catch (RestException restException)
        {
            final String errorMessage = "Received ACME request failed: " + restException.getMessage();
            requestContext.rollbackWithError(connection, errorMessage, restException);
            // Only a RestException yields an HTTP error carrying its own status code; any other
            // exception is logged and rolled back without a response being sent here.
            sendError(restException.getStatusCode(), errorMessage, false);
        }
        catch (Exception exception)
        {
            final String errorMessage = "Received ACME request failed";
            requestContext.rollbackWithError(connection, errorMessage, exception);
        }
        finally
        {
            requestContext.release(connection);
        }
    }
    

    private final void dispatchRequest(Connection connection) throws RestException
    {
        // The path checks run in this order and the first match wins; an unmatched path gets a
        // 400.
        if (requestPath.isAcmeNewNonce())
            handleNewNonce();
        else if (requestPath.isAcmeDirectory())
            handleDirectory();
        else if (requestPath.isAcmeNewAccount())
            handleNewAccount(connection);
        else if (requestPath.isAcmeNewOrder())
            handleNewOrder(connection);
        else if (requestPath.isAcmeOrder())
            handleOrderFinalize(connection);
        else if (requestPath.isAcmeAuthz())
            handleAuthorization(connection);
        else if (requestPath.isAcmeCert())
            handleCertificateDownload(connection);
        else
            sendError(400, "Unsupported ACME URL.", false);
    }


    private final void handleDirectory() throws RestException
    {
        Logger.logNotice("Received ACME directory call.");

        // The directory itself requires the certprofileid query parameter and copies it into the
        // newOrder URL, so the chosen profile travels with each new-order request. Example: a
        // directory fetched with certprofileid=7 advertises
        // baseUrl/acme/new-order?certprofileid=7.
        final Long certProfileId = getCertProfileId();
        
        final String baseUrl = AppUrls.getBaseUrlByOrgId(getOrgId3());
        
        Map<String, Object> jsonDirectory = new HashMap<>();
        jsonDirectory.put("newNonce", baseUrl + "/acme/new-nonce");
        jsonDirectory.put("newAccount", baseUrl + "/acme/new-account");
        jsonDirectory.put("newOrder", baseUrl + "/acme/new-order?certprofileid=" + certProfileId);
        
        Map<String, Object> jsonMeta = new HashMap<>();
        // Tells clients that new-account must carry an externalAccountBinding, which
        // handleNewAccount enforces.
        jsonMeta.put("externalAccountRequired", Boolean.TRUE);
        jsonDirectory.put("meta", jsonMeta);
        
        // JSON response
        this.responseType = 1;
        sendString(200, JsonWriter.toJson(jsonDirectory));
    }

    
    private final void handleNewAccount(Connection connection) throws RestException
    {
        // Registers an account in this order: parse the JWS, spend its nonce, and verify it with
        // the JWK from its own protected header. Then check the externalAccountBinding JWS against
        // the stored HMAC key and check that the binding carries that same JWK.
        final JsonObject jsonObject = getRequest().getJsonBody();
        final IdToken idTokenInner;
        
        try { idTokenInner = new IdToken(jsonObject); }
        catch (final ParseException parseException)  { throw new RestException("Could not parse the received new-account JSON request.", 
                400, parseException); }
        
        // The nonce is removed before any signature check, so a request that fails later cannot be
        // sent again with the same nonce.
        verifyNonce(idTokenInner);
        
        final JsonObject jsonWebKey;
        try { jsonWebKey = idTokenInner.getHeader().getObject("jwk"); }
        catch (final JsonException jsonException) 
        { 
            throw new RestException("Could not parse the JWK in the received new-account JSON request.", 
                400, jsonException); 
        }
        
        if (null == jsonWebKey)
            throw new RestException("Missing JWK in the received new-account JSON request.", 400);
        
        // Checks the outer signature against the JWK that the request itself carries.
        if (!idTokenInner.verifySignature(jsonWebKey, null))
            throw new RestException("Invalid signature in the received new-account JSON request with the included public key.", 400);
        
        final JsonObject jsonClaims = idTokenInner.getClaims();
        final JsonObject jsonExtAcntBinding;
        
        try { jsonExtAcntBinding = jsonClaims.getObject("externalAccountBinding"); }
        catch (final JsonException jsonException) 
        { 
            throw new RestException("Could not parse the externalAccountBinding in the received new-account JSON request.", 
                400, jsonException); 
        }
        
        if (null == jsonExtAcntBinding)
            throw new RestException("Missing externalAccountBinding in the received new-account JSON request.", 400);
        
        final IdToken idTokenExtAccount;
        
        try { idTokenExtAccount = new IdToken(jsonExtAcntBinding); }
        catch (final ParseException parseException)  { throw new RestException("Could not parse externalAccountBinding as JWT in the received new-account JSON request.", 
                             400, parseException); }
        
        final JsonObject jsonHeaderExtAccount = idTokenExtAccount.getHeader();
        
        // kid names the binding row by its numeric ID, and url must equal this organization's
        // new-account URL.
        final String kidString = jsonHeaderExtAccount.getString("kid");
        final String urlString = jsonHeaderExtAccount.getString("url");
        
        final String baseUrl = AppUrls.getBaseUrlByOrgId(getOrgId3());
        final String expectedUrlString = baseUrl + "/acme/new-account";
        
        if (!expectedUrlString.equals(urlString))
            throw new RestException("Received an ACME new-account request for the URL '" + urlString
                 + "' which is not our URL '" + expectedUrlString + "'.", 400);
        
        final AcmeBindingDao dao = DaoFactory.getDao(AcmeBindingDao.class);
        final AcmeExtAccntBind searchBinding = new AcmeExtAccntBind();
        final List<AcmeExtAccntBind> clientEabList;
        
        try 
        { 
            // kid must be a decimal number because it is looked up as the binding's ID.
            searchBinding.setId(Long.valueOf(kidString));
            clientEabList = dao.findMatching(searchBinding, connection); 
        }
        catch (final SQLException sqlException)  { throw new RestException("No ACME external account binding with kid='" + kidString
                + "' found in the database.", 401, sqlException); }

        // Zero matches and several matches are both refused with 401.
        if (1 != clientEabList.size())
            throw new RestException("Found " + clientEabList.size() + " ACME external account bindings with kid='" + kidString
                + "' in the database.", 401);
        
        final AcmeExtAccntBind clientEab = clientEabList.get(0);
            
        // The binding's HMAC key is stored Base64-encoded and is decoded here before the inner JWS
        // is verified.
        if (!idTokenExtAccount.verifySignature(null, Base64Util.decode(clientEab.getEabHmacKey())))
            throw new RestException("Invalid signature in the external account binding of the received new-account JSON request with the included public key.", 
                400);

        // The binding's payload must be exactly the JWK from the outer header, which ties the
        // account key to the external account.
        if (!jsonWebKey.equals(idTokenExtAccount.getClaims()))
            throw new RestException("The external account binding of the received new-account JSON request does not bind the included public key.", 
                400);

        final Long clientExtAccntUserId = clientEab.getUserIdId();
        Logger.logInfo("Registering an ACME client that has authenticated itself as the userID of the new ACME client's external account binding: " 
            + clientExtAccntUserId);
        
        // Create and store a new ACME client object:
        addNonceAndLinkHeaders();
        
        // The account URL ends in 16 random bytes in Base64, so each registration gets a new URL;
        // the same string later serves as the account's kid.
        final String newAccountUrlString = baseUrl + "/acme/acct/" + Base64Util.encode(RequestContext.getSecureRandom().randomBytes(16));
        
        final AcmeClientDao clientDao = new AcmeClientDao(RequestContext.current(), null);
        final AcmeClient newClient = new AcmeClient();
        newClient.setAcmeExtAccntBindId(clientEab.getId());
        // The JWK is stored as its JSON text in UTF-8; authenticateClient parses these bytes back
        // to verify later signatures.
        newClient.setClientKeyId(jsonWebKey.toString().getBytes(StandardCharsets.UTF_8));
        // The account URL is stored in this field, and authenticateClient finds the account by
        // matching the request's kid against it. The kid a client sends must therefore be exactly
        // this URL.
        newClient.setClientPubKeyJson(newAccountUrlString);
        
        try { clientDao.save(newClient, connection); } 
        catch (final Exception exception) { throw new RestException("Could not store the new ACME client account in the database.", 
             500, exception); }
        
        // Clients take the account URL from this Location header and send it as kid from then on.
        addHeader(HttpHeader.create("Location", newAccountUrlString));
        
        final Map<String, Object> jsonResponse = new HashMap<>();
        jsonResponse.put("status", "valid");
        jsonResponse.put("orders", newAccountUrlString + "/orders");
        
        // JSON response
        this.responseType = 1;
        // Status 201 marks a newly created account.
        sendString(201, JsonWriter.toJson(jsonResponse));
    }

    
    private final void handleNewOrder(Connection connection) throws RestException
    {
        final JsonObject jsonObject = getRequest().getJsonBody();
        // authenticateClient both verifies the request and replaces serverSession, which is read
        // further down.
        final IdToken idToken = authenticateClient(connection);
        final JsonObject jsonClaims = idToken.getClaims();
        final JsonArray jsonIdentifiers;

        try { jsonIdentifiers = jsonClaims.getArray("identifiers"); }
        catch (final Exception exception) { throw new RestException("Could not parse the identifiers in the received new-orders JSON request.", 
             400, exception); }

        // An absent or empty identifiers array is rejected.
        if (null == jsonIdentifiers || jsonIdentifiers.size() < 1)
            throw new RestException("Missing identifiers in the received new-order JSON request.", 400);
        
        final LinkedList<String> dnsNames = new LinkedList<>();
        
        for (int i = 0; i < jsonIdentifiers.size(); i++)
        {
            final JsonObject jsonIdentifer; 
            
            try { jsonIdentifer = jsonIdentifiers.get(i); }
            catch (final Exception exception) { throw new RestException("Could not parse identifier " + i + " of the received new-order JSON request.", 
                400, exception); }
            
            final String type = jsonIdentifer.getString("type");
            
            if (null == type)
                throw new RestException("Missing type in the identifier " + i + " of the received new-order JSON request.", 400);
            
            // The type comparison ignores case, so "DNS" is accepted too, but any other type
            // aborts the whole order.
            if (!"dns".equalsIgnoreCase(type))
                throw new RestException("The identifier type \"" + type 
                    + "\" of the received new-order JSON request is not supported. Only 'dns' is supported.", 400);
            
            final String value = jsonIdentifer.getString("value");
            
            if (null == value)
                throw new RestException("Missing value in the identifier " + i + " of the received new-order JSON request.", 400);
            
            // Values are kept in request order, and duplicates are not filtered out.
            dnsNames.add(value);
        }
    
        Logger.logInfo("Received ACME new-order request for the DNS names: " + dnsNames.toString() 
            + ". Will only check the clients permissions when its certificate signing request has arrived.");
        
        // Reads the session set by authenticateClient, so the order is owned by the user of the
        // account's external binding.
        final UserId acmeClientUserId = serverSession.getUserIdObject();
        Objects.requireNonNull(acmeClientUserId, "The ACME client user ID is null again.");
        
        // The profile ID is read again from the certprofileid query parameter of this request.
        final AcmeOrder acmeOrder = new AcmeOrder(dnsNames, getCertProfileId(), acmeClientUserId.getId());
        
        // Indexing the order under its order ID, every authorization ID and its certificate ID
        // lets the order, authz and cert endpoints each find it from the last segment of their
        // URL.
        ordersById.put(acmeOrder.getOrderId(), acmeOrder);
        acmeOrder.getAuthzIds().forEach(authzId -> ordersByAuthId.put(authzId, acmeOrder));
        ordersByCertId.put(acmeOrder.getCertificateId(), acmeOrder);
                
        sendOrderResponse(acmeOrder);
    }
    
    
    private final void handleOrderFinalize(Connection connection) throws RestException
    {
        // It can be an order request or an order finalization that reaches us.
        final String urlString = getRequest().getPath();
        Logger.logNotice("Received ACME order request: " + urlString);

        final IdToken idToken = authenticateClient(connection);

        // One handler serves both the order URL and its /finalize sub-URL; only the latter issues
        // a certificate.
        final boolean isFinalizeRequest = urlString.endsWith("/finalize");
        final int finalizeLength = isFinalizeRequest ? "/finalize".length() : 0;
        
        // Extract the order ID:
        int lastDelimIndex = urlString.lastIndexOf('/', urlString.length() - finalizeLength - 1);
        
        if (lastDelimIndex == -1)
            throw new RestException("Missing / left of /finalize in received ACME order request path '\" + path + \"'.", 400);
            
        // Example: for .../acme/order/abc/finalize, finalizeLength is 9, the search for '/' starts
        // just before /finalize, and orderId becomes abc. For .../acme/order/abc the same code
        // yields abc with finalizeLength 0.
        final String orderId = urlString.substring(lastDelimIndex + 1, urlString.length() - finalizeLength);

        // Unknown IDs include orders that the clean-up thread has already removed as expired.
        final AcmeOrder acmeOrder = ordersById.get(orderId);

        if (acmeOrder == null)
            throw new RestException("No ACME order with the order ID '" + orderId + "' in the received ACME order request is known.", 
                400);

        Objects.requireNonNull(serverSession, "Session is null when ordering an ACME certificate.");
        final UserId acmeClientUserId = serverSession.getUserIdObject();
        Objects.requireNonNull(acmeClientUserId, "acmeClientUserId is null when ordering an ACME certificate.");
        
        // Refuses an order that belongs to a user other than the one just authenticated.
        acmeOrder.checkOwner(acmeClientUserId.getId());
        
        final JsonObject jsonClaims = idToken.getClaims();
        
        if (isFinalizeRequest)
        {
            // The csr claim holds the DER request in Base64, which issueCertificate decodes.
            final String csrString = jsonClaims.getString("csr"); // Base64 DER format
        
            if (null == csrString)
                throw new RestException("Missing csr in the received order finalize JSON request.", 400);
            
            final byte[] chainPem = issueCertificate(acmeOrder.getClientId(), csrString, connection);
        
            // The PEM chain is kept on the in-memory order, where handleCertificateDownload reads
            // it.
            acmeOrder.setCertificate(chainPem);
        }
        
        // Both a plain order poll and a finalize get the order's current JSON.
        sendOrderResponse(acmeOrder);
    }


    private final void sendOrderResponse(AcmeOrder acmeOrder) throws RestException
    {
        // Each response carries a fresh nonce so the client can sign its next request.
        addNonceAndLinkHeaders();
        
        final String baseUrl = AppUrls.getBaseUrlByOrgId(getOrgId3());
        final String orderId = acmeOrder.getOrderId();
        final String locationUrlString = baseUrl + "/acme/order/" + orderId; 
        addHeader(HttpHeader.create("Location", locationUrlString));
        
        final String responseString = acmeOrder.toJson(baseUrl);
        
        // JSON response
        this.responseType = 1;
        // Always answers 201, whether the order was just created or only polled.
        sendString(201, responseString);
    }
    
    
    /**
     * Every known authorization is reported as valid at once, after the usual authentication and
     * owner check.
     */
    private final void handleAuthorization(Connection connection) throws RestException
    {
        // Strategy: We do not support DNS checks, so we immediately validate every
        //           request. 
        
        final String urlString = getRequest().getPath();
        Logger.logNotice("Received ACME authz request: " + urlString);
        
        final IdToken idToken = authenticateClient(connection);
        // The authorization ID is the last path segment, for example xyz for .../acme/authz/xyz.
        final int lastDelimIndex = urlString.lastIndexOf('/');
            
        if (lastDelimIndex == -1)
            throw new RestException("Missing / in received ACME authz request.", 400);
            
        final String authId = urlString.substring(lastDelimIndex + 1);
            
        final AcmeOrder acmeOrder = ordersByAuthId.get(authId);

        if (acmeOrder == null)
            throw new RestException("No ACME order with the auth ID '" + authId + "' in the received ACME authz request is known.", 
                400);
            
        Objects.requireNonNull(serverSession, "Session is null when authorizing an ACME certificate.");
        final UserId acmeClientUserId = serverSession.getUserIdObject();
        Objects.requireNonNull(acmeClientUserId, "acmeClientUserId is null when authorizing an ACME certificate.");
        // Only the user who created the order may read its authorizations.
        acmeOrder.checkOwner(acmeClientUserId.getId());
        
        // Prepare the response
        addNonceAndLinkHeaders(); 
        
        final Map<String, Object> jsonResponse = new HashMap<>();
        jsonResponse.put("status", "valid");
        
        // Maps the authorization ID back to the DNS name it was created for in the order.
        final String dnsName = acmeOrder.getIdentifier(authId);
        Objects.requireNonNull(dnsName, "The ACME order '" + acmeOrder.getOrderId() + "' has forgotten its authID '" + authId + "'.");
        
        final Map<String, Object> jsonIdentifer = new HashMap<>();
        jsonIdentifer.put("value", dnsName);
        jsonIdentifer.put("type", "dns"); // => We only support DNS.
        jsonResponse.put("identifier", jsonIdentifer);
        
        // An empty challenge list together with status valid tells the client that no challenge
        // has to be solved.
        jsonResponse.put("challenges", new String[] {});
        
        // JSON response
        this.responseType = 1;
        sendString(201, JsonWriter.toJson(jsonResponse));
    }


    private final void handleNewNonce()
    {
        addNonceAndLinkHeaders();
        
        // Requests with method code 2 get 200 and all others get 204; both carry only headers,
        // with the new nonce in Replay-Nonce.
        if (this.getRequest().getMethodCode() == 2)
            this.sendString(200, (String)null);
        else
            this.sendString(204, (String)null);
    }

    
    private final void handleCertificateDownload(Connection connection) throws RestException
    {
        final String urlString = getRequest().getPath();
        Logger.logNotice("Received ACME cert request: " + urlString);
        
        final IdToken idToken = authenticateClient(connection);
        int lastDelimIndex = urlString.lastIndexOf('/');
        
        if (lastDelimIndex == -1)
            throw new RestException("Missing / in received ACME cert request path '\" + path + \"'.", 400);
            
        // The last path segment is the order's certificate ID, which is looked up in
        // ordersByCertId rather than by order ID.
        final String orderId = urlString.substring(lastDelimIndex + 1);
            
        final AcmeOrder acmeOrder = ordersByCertId.get(orderId);

        if (acmeOrder == null)
            throw new RestException("No ACME order with the order ID '" + orderId + "' in the received ACME cert request is known.", 
                400);
            
        Objects.requireNonNull(serverSession, "Session is null when downloading an ACME certificate.");
        final UserId acmeClientUserId = serverSession.getUserIdObject();
        Objects.requireNonNull(acmeClientUserId, "acmeClientUserId is null when downloading an ACME certificate.");
        acmeOrder.checkOwner(acmeClientUserId.getId());
        
        // Send the certificate and chain.
        addNonceAndLinkHeaders();
        
        final byte[] chainPem = acmeOrder.getCertificate();
        // Only finalize sets the chain in this class, so a download before finalize fails here.
        // Because this is not a RestException, handleAcmeRequest rolls it back without sending an
        // HTTP error.
        Objects.requireNonNull(chainPem, "ACME cert chain PEM is null in cert download call.");
        
        final HttpContent content = new HttpContent(chainPem, null, null);
        // Sent with the ACME PEM chain media type; the body is the concatenated PEM text from
        // buildCertChain.
        content.setContentType("application/pem-certificate-chain");
        
        sendContent(200, content, false, false);
    }
    
    
    private final Long getCertProfileId() throws RestException
    {
        final IncomingHttpRequest request = this.getRequest();
        final String certprofileidString = request.getStringParam("certprofileid");
        
        if (StringUtil.isNullOrEmpty(certprofileidString))
            throw new RestException("Missing parameter certprofileid in the path of the received ACME call '" + request.getPath() + "'.", 
                400);
        
        // Long.decode also accepts signed, hexadecimal and octal forms: 0x1F gives 31 and 010
        // gives 8. Anything else becomes a 400.
        try { return Long.decode(certprofileidString); }
        catch (final Exception exception) 
        { 
            throw new RestException("Parameter certprofileid '" + certprofileidString 
                + "' in the path of the received ACME call '" + request.getPath() + "' is no integer: " 
                + exception.getMessage(), 400, exception); 
        }
    }
    
    
    /**
     * Shared by every call after new-account. It parses the JWS, spends its nonce, finds the
     * account by kid and verifies the signature with the stored JWK. It then loads the bound user
     * and its PIN and installs them as the session.
     */
    private final IdToken authenticateClient(Connection connection) throws RestException
    {
        final JsonObject jsonObject = getRequest().getJsonBody();
        final IdToken idToken;
        
        try { idToken = new IdToken(jsonObject); }
        catch (final ParseException parseException)  { throw new RestException("Could not parse the received ACME JSON request.", 
           400, parseException); }
        
        verifyNonce(idToken);
        
        final String kidString = idToken.getHeader().getString("kid");
        
        if (null == kidString)
            throw new RestException("Missing kid in the received ACME JSON request.", 400);
        
        final AcmeClientDao acmeClientDao = DaoFactory.getDao(AcmeClientDao.class);
        final List<AcmeClient> acmeClientList;
        final AcmeClient searchClient = new AcmeClient();
            
        // The kid must equal the account URL stored in this field at registration.
        searchClient.setClientPubKeyJson(kidString);
        
        try { acmeClientList = acmeClientDao.findMatching(searchClient, connection); }
        catch (final Exception exception) { throw new RestException("Could not read the ACME client account from the database.", 
                500, exception); }
        
        // Zero accounts and several accounts with this kid are both refused.
        if (1 != acmeClientList.size())
            throw new RestException("Found " + acmeClientList.size() + " registered ACME client accounts with kid='" + kidString
                + "' in the database.", 400);
            
        final AcmeClient acmeClient = acmeClientList.get(0);

        final JsonObject jsonWebKey;
        
        try { jsonWebKey = JsonParser.parse(acmeClient.getClientKeyId()); }
        catch (final Exception exception) { throw new RestException("Could not parse the public key stored in the database of the registered ACME client account with kid='" 
            + kidString + "'.", 500, exception); }
        
        if (!idToken.verifySignature(jsonWebKey, null))
            throw new RestException("Invalid signature in the received ACME JSON request verified with the public key of the registered ACME client with kid='" 
                + kidString + "'.", 
                400);
        
        final AcmeBindingDao eabDao = DaoFactory.getDao(AcmeBindingDao.class);
        final AcmeExtAccntBind searchEapBinding = new AcmeExtAccntBind();
        final List<AcmeExtAccntBind> eapBindingList;
            
        // Follows the account's stored binding ID to find which user the account acts for.
        searchEapBinding.setId(acmeClient.getAcmeExtAccntBindId());
        
        try { eapBindingList = eabDao.findMatching(searchEapBinding, connection); }
        catch (final Exception exception)  { throw new RestException("Could not read the UserID of the ACME client account from the database.", 
                500, exception); }
        
        if (1 != eapBindingList.size())
            throw new RestException("Found " + eapBindingList.size() 
                + " external account bindings for the registered ACME client accounts with kid='" + kidString
                + "' in the database.", 400);
        
        final AcmeExtAccntBind eapBinding = eapBindingList.get(0);
            
        final Long acmeClientUserId2 = eapBinding.getUserIdId();
        
        Logger.logSevere("Authenticated ACME client userID " + acmeClientUserId2);
        
        final UserId acmeClientUserId;
        
        try 
        { 
            final UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
            acmeClientUserId = userIdManager.getUserIdWithDetails(acmeClientUserId2, connection);
        }
        catch (final Exception exception)  { throw new RestException("Could not read the UserID of the ACME client account from the database.", 
                500, exception); }

        final Pin acmeClientPin;
        
        try 
        { 
            final PinDao pinDao = DaoFactory.getDao(PinDao.class);
            // The PIN is looked up by the user ID from the binding and the organization of the
            // loaded user.
            acmeClientPin = pinDao.findPin(acmeClientUserId2, acmeClientUserId.getOrgId(), connection); 
        }
        catch (final Exception exception)  { throw new RestException("Could not read the PIN object of the ACME client account from the database.", 
                500, exception); }

        acmeClientUserId.setPin(acmeClientPin);
        
        // Update the session with the ACME client user and its PIN:
        this.serverSession = new AcmeSession(acmeClientUserId, getClientAddress());
        
        // Registering the new session means the permission check below is evaluated for the ACME
        // user rather than for the session the request arrived with.
        ServiceLocator.getInstance().register(ServerSession.class, this.serverSession);
        
        // Every authenticated call, including order polls and downloads, needs this one right;
        // lacking it gives 403.
        if (!ServiceLocator.getInstance().getService(DataPermissionChecker.class).hasRight("welroren.acme.AcmeRequest.newOrder"))
            throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to send ACME requests.", 403);
        
        return idToken;
    }

    
    private final void verifyNonce(IdToken idToken) throws RestException
    {
        final String nonceString = idToken.getHeader().getString("nonce");
        
        if (null == nonceString)
            throw new RestException("Missing nonce in the received ACME request.", 400);
        
        // A nonce is accepted once from either bucket and removed on use, so a repeated or already
        // cleared nonce yields badNonce with 400.
        if (!nonces.remove(nonceString))
            if (!previousNonces.remove(nonceString))
                throw new RestException("urn:ietf:params:acme:error:badNonce", 400);
    }

    
    private final void addNonceAndLinkHeaders()
    {
        // Each nonce is 16 random bytes in Base64.
        final String nonceString = Base64Util.encode(RequestContext.getSecureRandom().randomBytes(16));
        
        // Hours since the epoch decide the bucket: even hours fill nonces and odd hours fill
        // previousNonces. The clean-up thread clears whichever bucket is not being filled during
        // minutes 31 to 59 of each hour, so a nonce lives roughly 31 to 91 minutes. For example,
        // one issued at minute 50 of an even hour is cleared from minute 31 of the next hour.
        if ((System.currentTimeMillis() / (3600*1000)) % 2 == 0)
            nonces.add(nonceString);
        else
            previousNonces.add(nonceString);
        
        addHeader(HttpHeader.create("Replay-Nonce", nonceString));
        
        final String baseUrl = AppUrls.getBaseUrlByOrgId(getOrgId3());
        // The Link header points clients back to the directory with rel index.
        addHeader(HttpHeader.create("Link", "<" + baseUrl + "/acme/directory>;rel=\"index\""));
    }

    
    private final byte[] issueCertificate(Long certProfileId, String csrBase64, Connection connection) throws RestException
    {
        Objects.requireNonNull(csrBase64, "CSR is null when requesting an ACME certificate.");
        
        final byte[] csrBytes;
        
        try { csrBytes = Base64Util.decode(csrBase64); }
        catch (final Exception exception)  
        { 
            throw new RestException("Could not decode the CSR in the received ACME request.", 400, exception); 
        }

        
        // A decode that yields null is treated as a missing CSR.
        if (null == csrBytes)
            throw new RestException("No CSR found in the specified alleged PEM encoded "
                + "CSR when requesting an ACME certificate.", 400);
        
        Objects.requireNonNull(certProfileId, "certProfileId is null when requesting an ACME certificate.");
        
        Objects.requireNonNull(serverSession, "Session is null when requesting an ACME certificate.");
        final UserId acmeClientUserId = serverSession.getUserIdObject();
        Objects.requireNonNull(acmeClientUserId, "acmeClientUserId is null when requesting an ACME certificate.");
        
        // Get the certificate profile:
        
        final CertProfileDao profileDao = new CertProfileDao(RequestContext.current(), null);
        final List<CertProfile> profiles;
        final CertProfile searchCertProfile = new CertProfile();
            
        searchCertProfile.setId(certProfileId);
        
        try { profiles = profileDao.findMatching(searchCertProfile, connection); }
        catch (final Exception exception)  
        { 
            throw new RestException("CertProfile with ID " + certProfileId
                + " specified in the ACME certificate request could not be read from the database. " +
                "Hence, no certificate can be created with it.", 400, exception); 
        }
        
        if (profiles.size() != 1)
            throw new RestException("CertProfile with ID " + certProfileId
                + " specified in the ACME certificate request could not be found"
                + " or the current ACME user is not member of a registry authority admin user group "
                + "that is allowed to use this certificate profile. Hence, no certificate can be created with it.", 400);
        
        final CertProfile certProfile = profiles.get(0);
       
        final Long orgId = getOrgId3();
        
        if (null == certProfile)
            throw new RestException("No certificate profile with ID " + certProfileId 
                + " found in the database when requesting an ACME certificate.", 400);
        
        // Profiles whose CSR option is 1 are refused, since an ACME finalize always supplies a
        // CSR.
        if (1 == certProfile.getCsrOption().intValue())
            throw new RestException("This certificate profile does not allow to upload "
                + "a CSR but ACME always works with a CSR.", 400);
                
        final AuthService authService = getAuthService();
              
        final CertificateIssueResult issueResult;
        
        try
        {
            // Only the profile ID, the CSR bytes, the organization and the connection are filled
            // in, so issuing runs inside this request's transaction.
            issueResult = authService.generateCertificate(certProfileId.longValue(), null, csrBytes, false,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                (byte[][])null,
                null, null, null, null, null, null, null, null,
                false, orgId, connection);
        }
        catch (final Exception exception)
        { 
            throw new RestException("ACME certificate generation failed.", 500, exception); 
        }
        
        final byte[] certHex = issueResult.getCertificate();
        Objects.requireNonNull(certHex, "Generated ACME certificate is null.");
        
        final X509Cert cert;
        
        try { cert = new X509Cert(certHex); }
        catch (final Exception exception)
        { 
            throw new RestException("Cannot parse the just created certificate for the ACME request.", 400, exception); 
        }
        
        // Any non-null SecSign ID type aborts, with one message for 1 and 2 and another for every
        // other value, so only profiles without this type can issue. The check runs after
        // generation, and the resulting RestException makes handleAcmeRequest roll back the
        // transaction.
        final Long secSignIdType = certProfile.getSecSignIdType();
        
        if (null != secSignIdType)
            switch (secSignIdType.intValue())
            {
            case 1:
            case 2:
                throw new RestException("The certificate profile determines that a UserID shall be created "
                    + "for the new ACME certificate but we do not have the private key of the certificate. "
                    + "So there is no point in creating a UserID for it.", 
                    400);
            
            default:
                throw new RestException("The certificate profile determines that a SecSign ID shall be created "
                    + "for the new ACME certificate but a SecSign ID for a TLS server certificate is not useful.", 
                    400);
            }
        
        Boolean validateCertificate = null;
        final int certType = certProfile.getCertType();
        
        // For certificate types 2 and 3, validation on save is switched off; for all other types
        // null is passed.
        if (certType == 2 || certType == 3)
        {
            validateCertificate = Boolean.FALSE;
            Logger.logInfo("Validation of new certificate switched off since SecPKI cannot trust already a self-signed "
                + "ACME certificate that was just generated. The same applies to certificates of the built-in CA.");
        }
        
        // The certificate is saved for the profile and the organization, with the ACME user as
        // owner, on the same connection, so a later failure rolls it back too.
        try
        {
            // Save the issued TLS server certificate:
            authService.saveCertificate(certProfileId, null, null, null, null, certHex, orgId,
                acmeClientUserId.getId(), false, validateCertificate, 1,
                null, null, null, null, null, null, null,
                null, null, connection);
        }
        catch (final Exception exception)
        { 
            throw new RestException("The generated ACME certificate could not be stored in the database.", 
                500, exception); 
        }
        
        final byte[] chainPem;
        
        // A failure here also rolls back the already saved certificate through handleAcmeRequest.
        try { chainPem = buildCertChain(cert, connection); }
        catch (final Exception exception)
        { 
            throw new RestException("Cannot prepare a certificate chain file (p7b) containing the ACME certificate just generated.", 
                400, exception); 
        }
        
        return chainPem;
    }

    
    /**
     * Returns UTF-8 PEM text: the whole validated chain when validation succeeds, otherwise only
     * the leaf certificate.
     */
    private final byte[] buildCertChain(X509Cert cert, Connection connection) throws ServiceException, ParseException
    {
        final ProcessorProvider daoService;
        final ChainValidator chainValidator;
        
        try
        {
            daoService = RequestContext.current().getDaoService(connection);
            final Long orgId = getOrgId3();
            
            // The validator is obtained for this organization and connection.
            chainValidator = daoService.getProcessor(orgId, connection);
        }
        catch (final Exception exception)
        {
            throw new ServiceException("Cannot get a certificate chain validator to download the ACME certificate's chain.", exception);
        }
     
        final StringBuilder builder = new StringBuilder();
        
        try
        {
            // Use the current date for the chain validation:
            final Date chainDate = new Date();

            final List<List<AbstractCertificate>> chains = null;
            final List<String> errors = null;
            final List<AbstractCertificate> chainList = new ArrayList<>();
            final boolean addOrigin = true;
            final boolean addXRoots = true;
            final boolean allowTrustAnchor = false;
            final boolean enableResponseUsage = false;

            // chainList is the list the validator fills; the two lists passed as null are not read
            // afterwards.
            final int validationResult = chainValidator.validateChain(cert, chainDate, chains, errors, chainList, null, addOrigin, addXRoots, 
                allowTrustAnchor, enableResponseUsage);
        
            // Only a result of 1 uses chainList; any other result falls back to the leaf alone, so
            // the download then holds a single PEM block.
            if (1 != validationResult)
            {
                Logger.logWarning("Could not validate the certificate chain of the specified ACME certificate to download its chain. "
                    + "The PEM file to download will contain the certificate itself only.");
                builder.append(CertificateUtil.toPem(cert.getEncoded()));
            }
            else
                for (final AbstractCertificate chainCert: chainList)
                    builder.append(CertificateUtil.toPem(chainCert.getEncoded()));
                
            return builder.toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (final Exception exception)
        {
            throw new ServiceException("Cannot prepare a certificate chain file for ACME.", exception);
        }
    }
    
    
    @Override
    protected List<HttpHeader> getExtraHeaders()
    {
        // Hands the headers collected by addHeader to the base class for inclusion in the
        // response.
        return headers;
    }
    
    
    private final void addHeader(HttpHeader header)
    {
        headers.add(header);
    }
    
    
    /**
     * Periodically clears the non-persistent ACME nonces and removes expired ACME orders.
     */
    static class AcmeOrderCleanUpThread extends Thread
    {
        public AcmeOrderCleanUpThread()
        {}
        
        
        @Override
        public void run()
        {
            while (true)
            {
                // Minutes since the epoch: timestamp % 60 is the minute within the hour and
                // timestamp / 60 is the hour.
                final long timestamp = System.currentTimeMillis() / (60 * 1000);
                
                // During minutes 31 to 59, each pass clears the bucket not being filled in the
                // current hour: previousNonces in even hours and nonces in odd hours.
                if (Math.toIntExact(timestamp % 60) > 30)
                    if ((timestamp / 60) % 2 == 0)
                        previousNonces.clear();
                    else
                        nonces.clear();
                
                // Iterate over a copy since expired orders are removed from the map.
                for (final AcmeOrder order: new ArrayList<>(ordersById.values()))
                {
                    // An expired order is removed from all three indexes so that no endpoint can
                    // reach it any more.
                    if (order.isExpired())
                    {
                        Logger.logSevere("Removing the expired ACME order with ID: " + order.getOrderId());
                        
                        try
                        {
                            ordersById.remove(order.getOrderId());
                            ordersByCertId.remove(order.getCertificateId());
                            order.getAuthzIds().forEach(authzId -> ordersByAuthId.remove(authzId));
                        }
                        catch (final Exception exception)
                        {
                            Logger.logStackTraceWithMessage(exception, "AcmeOrderCleanUpThread could not remove an ACME order.");
                        }
                    }
                }
                
                // One pass runs per minute; an interrupt only shortens the wait, and the loop
                // keeps running.
                try { Thread.sleep(60000); }
                catch (final InterruptedException exception) 
                { 
                    Logger.logWarning("Sleep of AcmeOrderCleanUpThread interrupted:  " + exception.getMessage()); 
                }
            }
        }
    }
}
