package welroren.secsignerext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Requests signatures via the Cloud Signature Consortium API.
 */
public class CloudSigConsortiumApi {

    /**
     * Member variables.
     */
    private String baseUrl;
    /**
     * When this is non-null, requestSignature appends a signed account token to the authorization
     * URL.
     */
    private String subject;
    private String redirectUrl;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String clientId;
    private String clientSecret;
    private String logoUrl;
    private String providerName;
    private String description;

    /**
     * Guards the counters below.
     */
    private static final Object lock = new Object();
    /**
     * Call counter since server start.
     */
    private static long signCallCount;
    /**
     * Signed documents counter since server start.
     */
    private static long signedDocumentCount;

    /**
     * Creates an instance from the RemoteSigProv object.
     * @param rsp Object.
     * @return Instance
     * @throws ServiceException
     */
    public static CloudSigConsortiumApi fromProvider(RemoteSigProv rsp) throws ServiceException {
        // The subject is passed last, unlike the order of the getters, to match the constructor
        // signature.
        return new CloudSigConsortiumApi(rsp.getBaseUrl(), rsp.getRedirectUrl(), rsp.getClientId(),
                rsp.getClientSecret(), rsp.getSubject());
    }

    /**
     * Constructor, reads the info and the OAuth2 endpoints of the provider.
     * @param baseUrl The CSC base URL.
     * @param redirectUrl Must match a redirect URL registered at the OIDC provider.
     * @param clientId The client ID for the token endpoint call.
     * @param clientSecret The client secret for the token endpoint call.
     * @param subject The subject of the account token or null if not required by the provider.
     */
    public CloudSigConsortiumApi(@NotNull String baseUrl, @NotNull String redirectUrl,
            @NotNull String clientId, @NotNull String clientSecret, String subject) throws ServiceException {
        Objects.requireNonNull(baseUrl,
                "Cannot create instance of CloudSigConsortiumApi since the CSC base URL is null.");
        Objects.requireNonNull(baseUrl,
                "Cannot create instance of CloudSigConsortiumApi since the CSC redirect URL is null.");
        Objects.requireNonNull(baseUrl,
                "Cannot create instance of CloudSigConsortiumApi since the CSC client ID is null.");
        Objects.requireNonNull(baseUrl,
                "Cannot create instance of CloudSigConsortiumApi since the CSC secret is null.");
        // The licence is checked before any network call is made.
        if (!RequestContext.current().getLicence().hasCscOption()) {
            throw new ServiceException("Cannot create instance of CloudSigConsortiumApi. Licence option is missing.");
        }
        this.baseUrl = baseUrl;

        // read info
        final String infoUrl = baseUrl + "/csc/v2/info";
        HttpContent resp;
        try {
            final Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            resp = HttpRequest.request(infoUrl, "POST", headers,
                    new byte[0], "application/json", false, true, (HttpClientConfig) null, 0, Integer.MAX_VALUE, null, false);
        } catch (Exception e) {
            throw new ServiceException("Could not retrieve the cloud signature consortium info URL from '"
                    + infoUrl + "': " + e.getMessage(), e);
        }

        // check content type
        final String ct = resp.getContentType();
        // This is a case-insensitive prefix match, so "application/json; charset=utf-8" also
        // passes.
        final boolean isJustJson = (null != ct && ct.toLowerCase().startsWith("application/json"));
        if (!isJustJson) {
            throw new ServiceException("The cloud signature consortium info URL response is no JSON but "
                    + ct);
        }

        // parse JSON
        String resTxt = null;
        JsonObject json;
        try {
            // The body is decoded as UTF-8 when the response names no charset.
            String enc = resp.getCharset();
            if (enc == null) {
                enc = "UTF-8";
            }
            resTxt = new String(resp.getBody(), enc);
            // resTxt is declared outside the try so the error message can include the text. It is
            // still null if decoding failed.
            json = JsonParser.parse(resTxt);
        } catch (Exception e) {
            throw new ServiceException("Unparseable cloud signature consortium info URL response: "
                    + resTxt + ": " + e.getMessage(), e);
        }

        // get required fields
        this.logoUrl = json.getString("logo");
        // logo, name and description are all required. A missing one fails the constructor.
        if (null == this.logoUrl) {
            throw new ServiceException("logo URL missing in the cloud signature consortium info URL response: "
                    + resTxt);
        }
        this.providerName = json.getString("name");
        if (null == this.providerName) {
            throw new ServiceException("'name' missing in the cloud signature consortium info URL response: "
                    + resTxt);
        }
        this.description = json.getString("description");
        if (null == this.description) {
            throw new ServiceException("'description' missing in the cloud signature consortium info URL response: "
                    + resTxt);
        }

        // get OAuth2 required fields
        String oauth2IssuerUrl = json.getString("oauth2");
        // Either key is enough. When both are present, the "oauth2Issuer" metadata is used and
        // "oauth2" is ignored.
        String oauth2IssuerContentType = json.getString("oauth2Issuer");
        if (null == oauth2IssuerUrl && null == oauth2IssuerContentType) {
            throw new ServiceException("oauth2 and oauth2IssuerUrl URL missing in the cloud signature consortium info URL "
                    + "response: " + resTxt);
        }

        // JSON formatt oauth2Issuer auswerten
        if (null != oauth2IssuerContentType) {

            // read oauth2Issuer
            try {
                final Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // The issuer metadata is fetched with GET and no body, unlike the info call, which
                // POSTs an empty body.
                resp = HttpRequest.request(oauth2IssuerContentType, "GET", headers,
                        null, null, false, true, (HttpClientConfig) null, 0, Integer.MAX_VALUE, null, false);
            } catch (Exception e) {
                throw new ServiceException("Could not retrieve the cloud signature consortium info URL from '"
                        + oauth2IssuerContentType + "': " + e.getMessage(), e);
            }

            // check content type
            final String oauth2Ct = resp.getContentType();
            final boolean oauth2CtIsJustJson = (null != oauth2Ct && oauth2Ct.toLowerCase().startsWith(
                    "application/json"));
            if (!oauth2CtIsJustJson) {
                throw new ServiceException("The cloud signature consortium oauth2IssuerContentType URL response is no JSON but "
                        + oauth2Ct);
            }

            // parse oauth2Issuer JSON
            String resText = null;
            JsonObject jsonObj;
            try {
                String enc = resp.getCharset();
                if (enc == null) {
                    enc = "UTF-8";
                }
                resText = new String(resp.getBody(), enc);
                jsonObj = JsonParser.parse(resText);
            } catch (Exception e) {
                throw new ServiceException("Unparseable cloud signature consortium oauth2Issuer URL response: "
                        + resText + ": " + e.getMessage(), e);
            }

            // get OAuth2 issued URLs
            this.authorizationEndpoint = jsonObj.getString("authorization_endpoint");
            // Both endpoints must be present in the issuer metadata. Otherwise no authorization or
            // token call can be made.
            if (null == this.authorizationEndpoint) {
                throw new ServiceException("authorization_endpoint URL missing in the cloud signature "
                        + "consortium oauth2Issuer response: " + resText);
            }
            this.tokenEndpoint = jsonObj.getString("token_endpoint");
            if (null == this.tokenEndpoint) {
                throw new ServiceException("token_endpoint URL missing in the cloud signature "
                        + "consortium oauth2Issuer response: " + resText);
            }

        } else {

            // if there is no JSON response format, simply assume the REST path
            if (!oauth2IssuerUrl.endsWith("/")) {
                // This guarantees exactly one slash, so a base of "a/b" yields
                // "a/b/oauth2/authorize" and "a/b/oauth2/token".
                oauth2IssuerUrl += "/";
            }
            this.authorizationEndpoint = oauth2IssuerUrl + "oauth2/authorize";
            this.tokenEndpoint = oauth2IssuerUrl + "oauth2/token";
        }
        this.redirectUrl = redirectUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.subject = subject;
    }

    /**
     * Requests the signature of the given hashes. The caller must redirect the user's browser to the
     * returned URL to allow the user logging into the credentionals provider web site to approve the signature.
     * Then the credentials provider will redirect the user back to a successful/error URL based on the URL used
     * when creating the CloudSigConsortiumApi. This URL should call the #FetchSignatures method.
     * @param documents Hashes to sign.
     * @param hashAlg Hash algorithm to apply to the hashes.
     * @param qualifiedSignature True to request a qualified signature instead of an advanced one.
     * @param sealRequest True to request a qualified seal.
     * @param requestedState <code>state</code> parameter to send in the authorization URL.
     * @returns SignRequest instance containing the documents, the browser redirect URL and the state.
     */
    public SignRequest requestSignature(SignatureRequest[] documents, HashAlgorithm hashAlg,
            boolean qualifiedSignature, boolean sealRequest, String requestedState) throws ParseException,
            UnsupportedEncodingException {

        // This implementation is limited to 50 hashes (sign8 limit).
        if (documents.length > 50) {
            // The count is checked before the counters are updated, so rejected calls are not
            // counted.
            throw new ParseException("sign8 does not allow more than 50 hashes per signature request.", 0);
        }
        if (documents.length < 1) {
            throw new ParseException("A signature request for the cloud signature consortium API "
                    + "must contain at least one hash.", 0);
        }

        // add a signing call to the counter
        synchronized (lock) {
            // The counters are updated under the lock. The log line below reads them without it,
            // so under concurrency it may show values already raised by another call.
            signCallCount += 1L;
            signedDocumentCount += documents.length;
        }
        Logger.logInfo("This will be the " + signCallCount + "th CSC API signature call "
                + "since this server has started. Signed documents counter will be "
                + signedDocumentCount + ".");

        // create state for tracking
        final String state = StringUtil.defaultIfNullSupplied(requestedState, () -> {
            // 9 random bytes give 12 URL-safe Base64 characters with no padding, so the state
            // needs no URL encoding.
            final byte[] bytes = RequestContext.getSecureRandom().randomBytes(9);
            return Base64Util.encodeUrlSafe(bytes);
        });

        // generate PKCE
        final byte[] codeVerifier = Base64Util.encodeUrlSafeToBytes(RequestContext.getSecureRandom().randomBytes(36));
        final String codeVerifierStr = new String(codeVerifier, StandardCharsets.UTF_8);
        final HashUtils hasher = new HashUtils();
        hasher.update(codeVerifier);
        final byte[] hashed = hasher.digest();
        // The URL declares S256, so the default HashUtils digest must be SHA-256 for the provider
        // to accept the verifier later.
        final String codeChallenge = Base64Util.encodeUrlSafe(hashed);
        // Only the first document's hash is put into the URL, while numSignatures counts all
        // documents.
        final String hash = Base64Util.encodeUrlSafe(documents[0].getHash());
        final String hashAlgOid = hashAlg.getOid().getOid();
        // A seal request takes precedence over qualifiedSignature. If neither is set, an advanced
        // signature is requested.
        final String signatureQualifier = sealRequest
                ? "eu_eidas_qeseal" : qualifiedSignature
                ? "eu_eidas_qes" : "eu_eidas_aes";

        // create the authorization URL and append the required state parameter
        final String redir = this.redirectUrl + "/rest/signatureportal/v1/ui/SignatureProcess/"
                + state;
        // Only the redirect URI is URL-encoded. The challenge, the hash and a generated state are
        // URL-safe Base64, and the client ID is appended as is.
        String authorizationUrl = this.authorizationEndpoint + "?response_type=code&client_id="
    + this.clientId + "&redirect_uri=" + URLEncoder.encode(redir, "UTF-8")
                + "&scope=credential&code_challenge=" + codeChallenge
                + "&code_challenge_method=S256"
                + "&signatureQualifier=" + signatureQualifier
                + "&numSignatures=" + documents.length
                + "&hashes=" + hash
                + "&hashAlgorithmOID=" + hashAlgOid
                + "&state=" + state;
        // The account token is an HS256 JWT whose HMAC key is the hash of the client secret, not
        // the secret itself.
        if (null != this.subject) {
            final Map<String, Object> header = new HashMap<>();
            header.put("alg", "HS256");
            header.put("typ", "JWT");
            final byte[] jti = new byte[6];
            RequestContext.getSecureRandom().nextBytes(jti);
            final Map<String, Object> claims = new HashMap<>();
            claims.put("sub", this.subject);
            // iat is in seconds, for example 1700000000123 ms becomes 1700000000.
            claims.put("iat", System.currentTimeMillis() / 1_000L);
            claims.put("jti", Base64Util.encode(jti));
            claims.put("iss", "SecPKI " + VersionInfo.getVersion());
            claims.put("azp", this.clientId);
            final HashUtils secretHasher = new HashUtils();
            secretHasher.update(this.clientSecret.getBytes(StandardCharsets.UTF_8));
            final String accountTokenStr = JwsUtils.compactSerialization(header, claims,
                    false, null, secretHasher.digest(), false);
            authorizationUrl += "&account_token=" + accountTokenStr;
        }
        Logger.logNotice("The browser of the user must be redirected to '" + authorizationUrl
                + "' to approve the remote signature.");

        // return the object for requesting authorization for signing the hash
        final SignRequest signRequest = new SignRequest(authorizationUrl, documents,
                codeVerifierStr);
        signRequest.setState(state);
        return signRequest;
    }

    /**
     * Fetchs the signature requests for the given authorization code.
     * @param signRequest The object created by RequestSignature.
     * @param authorizationCode The code with which the credentials provider redirects the user back to the authorized URL.
     */
    public void fetchSignatures(@NotNull SignRequest signRequest, @NotNull String authorizationCode)
            throws IOException, ParseException {
        Objects.requireNonNull(signRequest,
                "The cloud signature consortium API sign request to retrieve the signatures from "
                        + "the remote signature service is null.");
        Objects.requireNonNull(authorizationCode, "The authorization code to retrieve the signatures from "
                    + "the remote signature provider via CSC API is null.");
        final OAuthClient oauth2Client = new OAuthClient(this.tokenEndpoint,
                RequestContext.current().getHttpClientConfig(), null, this.clientId, this.clientSecret, null,
                null, true);

        // call token endpoint for the authorization code received from the client
        final OidcTokenResponse token = oauth2Client.exchangeAuthorizationCode(
                authorizationCode, this.redirectUrl + "/rest/signatureportal/v1/ui/SignatureProcess/"
                + signRequest.getState(), signRequest.getCodeVerifier());
        final String accessToken = token.getAccessToken();
        final String credentialId = token.getCredentialId();
        // The access token from the exchange signs only the first document. The others need a new
        // SAD from extendTransaction.
        final SignatureRequest[] docs = signRequest.getDocuments();

        // use the token to sign the first document
        signDocuments(signRequest, accessToken, credentialId, docs, 0, 1);

        // if more than one document must be signed, extend the transaction
        if (docs.length > 1) {

            // prepare body
            final Map<String, Object> body = new HashMap<>();
            body.put("SAD", accessToken);
            body.put("credentialID", credentialId);
            body.put("hashAlgorithmOID", new HashUtils().getAlgorithm().getOid());
            final List<String> hashes = new ArrayList<>();
            // This starts at index 1 because the first document is already signed.
            for (int i = 1; i < docs.length; i++) {
                hashes.add(Base64Util.encode(docs[i].getHash()));
            }
            body.put("hashes", hashes.toArray(new String[0]));
            final String jsonStrUnsignedDoc = JsonWriter.write(body, true, true);

            // prepare headers
            final Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            headers.put("Authorization", "Bearer " + accessToken);

            // send the sign request
            final String url = this.baseUrl + "/csc/v2/credentials/extendTransaction";
            String resText;
            HttpContent unsignedDocResp;
            try {
                unsignedDocResp = HttpRequest.request(url, "POST", headers,
                        jsonStrUnsignedDoc.getBytes(StandardCharsets.UTF_8), "application/json",
                        false, true, (HttpClientConfig) null, 0, Integer.MAX_VALUE, null, false);
                // resText is reset so the message in the catch below shows null when decoding
                // fails.
                resText = null;
            } catch (ServiceException e) {
                throw new IOException("Could not send a request to the cloud signature consortium "
                        + "API provider with access token: " + e.getMessage(), e);
            }

            // parse json
            try {
                String enc = unsignedDocResp.getCharset();
                if (enc == null) {
                    enc = "UTF-8";
                }
                resText = new String(unsignedDocResp.getBody(), enc);
            } catch (Exception e) {
                Logger.logStackTrace(e);
                throw new ParseException("Unreadable CSC extend transaction response: "
                        + resText + ": " + e.getMessage(), 0);
            }

            // check content type
            final String ct = unsignedDocResp.getContentType();
            final boolean isJustJson = (null != ct && ct.toLowerCase().startsWith("application/json"));
            if (!isJustJson) {
                throw new ParseException("The extend transaction response from the cloud "
                        + "signature consortium API provider with access token is no JSON but " + ct, 0);
            }
            JsonObject json;
            try {
                json = JsonParser.parse(resText);
            } catch (Exception e) {
                final String errorText = "Unparseable CSC extend transaction response: " + resText;
                Logger.logError(errorText);
                throw new ParseException(errorText + ": " + e.getMessage(), 0);
            }

            // extract SAD
            final String extSad = json.getString("SAD");
            // Without a new SAD, the remaining documents cannot be signed.
            if (null == extSad) {
                throw new ParseException("SAD missing in CSC extend transaction response: "
                        + resText, 0);
            }

            // sign the remaining content
            signDocuments(signRequest, extSad, credentialId, docs, 1, docs.length - 1);
        }
    }

    /**
     * Signs an array of documents.
     * @param signRequest The signrequest, updated with the returned signatures.
     * @param sad SAD
     * @param credentialID Credential ID.
     * @param docs Documents to sign.
     * @param startPos Start of documents in the array to sign.
     * @param count Number of documents to sign.
     * @throws IOException
     * @throws ParseException
     */
    private final void signDocuments(SignRequest signRequest, @NotNull String sad,
            @NotNull String credentialID, @NotNull SignatureRequest[] docs, int startPos,
            int count) throws IOException, ParseException {
        Objects.requireNonNull(sad, "The access token to call the cloud signature consortium "
                + "API signDoc function at the remote signature service is null.");
        Objects.requireNonNull(credentialID, "The credentialID to call the cloud signature "
            + "consortium API signDoc function at the remote signature service is null.");
        Objects.requireNonNull(docs, "The document signature array to call the cloud signature "
                + "consortium API signDoc function at the remote signature service is null.");

        // prepare docs for signing
        final Map<String, Object> body = new HashMap<>();
        body.put("credentialID", credentialID);
        body.put("operationMode", "S");
        body.put("returnValidationInfo", "true");
        final List<Map<String, Object>> docInfos = new ArrayList<>();
        // This covers indexes startPos to startPos + count - 1. With 5 documents, the first call
        // signs index 0 and the second signs indexes 1 to 4.
        for (int i = startPos; i < startPos + count; i++) {
            final SignatureRequest doc = docs[i];
            final Map<String, Object> docInfo = new HashMap<>();
            docInfos.add(docInfo);
            final String hash = Base64Util.encode(doc.getHash());
            docInfo.put("hashes", new String[] {
                hash
            });
            docInfo.put("hashAlgorithmOID", new HashUtils().getAlgorithm().getOid());
            docInfo.put("signAlgo", new OidRegistry(
                    OidRegistry.RSA_ENCRYPTION).getOid());
            docInfo.put("signature_format", "P");
            docInfo.put("conformance_level", "Ades-B-LT");
            docInfo.put("signed_envelope_property", "Detached");
        }
        body.put("documentDigests", docInfos.toArray(new HashMap[0]));
        final String jsonStrUnsignedDoc = JsonWriter.write(body, true, true);

        // prepare headers
        final String url = this.baseUrl + "/csc/v2/signatures/signDoc";
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + sad);

        // send the sign request
        HttpContent signedDocResp;
        String resText;
        try {
            // Unlike the info and extendTransaction calls, this request uses the HTTP client
            // configuration of the request context.
            signedDocResp = HttpRequest.request(url, "POST", headers,
                    jsonStrUnsignedDoc.getBytes(StandardCharsets.UTF_8), "application/json",
                    false, true, RequestContext.current().getHttpClientConfig(), 0, Integer.MAX_VALUE, null, false);
            resText = null;
        } catch (ServiceException e) {
            throw new IOException("Could not send a sign-request to a cloud signature consortium "
                    + "API provider with access token: " + e.getMessage(), e);
        }

        // parse json
        try {
            String enc = signedDocResp.getCharset();
            if (enc == null) {
                enc = "UTF-8";
            }
            resText = new String(signedDocResp.getBody(), enc);
        } catch (Exception e) {
            Logger.logStackTrace(e);
            throw new ParseException("Unreadable CSC sign doc response: "
                    + resText + ": " + e.getMessage(), 0);
        }

        // check content type
        final String ct = signedDocResp.getContentType();
        final boolean isJustJson = (null != ct && ct.toLowerCase().startsWith("application/json"));
        if (!isJustJson) {
            // The body is logged before throwing because the exception message carries only the
            // content type.
            Logger.logError("The sign doc response from the CSC API provider is: " + resText);
            throw new ParseException("The sign doc response from the cloud signature consortium "
                    + "API provider with access token is no JSON but '" + ct + "'.", 0);
        }
        try {
            final JsonObject signedDoc = JsonParser.parse(resText);
            // This runs inside the try, so any failure while applying the response, including an
            // index beyond the documents array, is rethrown as ParseException.
            applySignDocResponse(signRequest, signedDoc, resText, startPos);
        } catch (Exception e) {
            Logger.logStackTrace(e);
            throw new ParseException("Unparseable CSC sign doc response: "
                    + resText + ": " + e.getMessage(), 0);
        }
    }

    /**
     * Applies the signature from a sign doc response.
     * @param signRequest Request.
     * @param resJson Response.
     * @param resText Response as JSON text.
     * @param startPos Where to start with the documents.
     * @throws ParseException
     * @throws JsonException
     */
    private static void applySignDocResponse(SignRequest signRequest, JsonObject resJson,
            String resText, int startPos) throws ParseException, JsonException {

        // apply the signed data to the signature requests
        final JsonArray sigObjs = resJson.getArray("SignatureObject");
        if (null == sigObjs) {
            throw new ParseException("SignatureObject missing in cloud signature consortium "
                + "API signDoc response: " + resText, 0);
        }
        final List<String> sigStrs = sigObjs.getStrings();
        final SignatureRequest[] docs = signRequest.getDocuments();
        // Signature i goes to docs[startPos + i]. The number of returned strings, not count,
        // decides how many are set.
        for (int i = 0; i < sigStrs.size(); i++) {
            docs[startPos + i].setSignature(Base64Util.decode(sigStrs.get(i)));
        }

        // check for OCSP response
        final JsonObject vi = resJson.getObject("validationInfo");
        if (null != vi) {
            final JsonArray ocspEl = vi.getArray("ocsp");
            if (null != ocspEl) {
                final List<String> ocspStrings = ocspEl.getStrings();
                final List<byte[]> realOcspLst = new ArrayList<>();
                for (String curr : ocspStrings) {
                    realOcspLst.add(Base64Util.decode(curr));
                }
                // New OCSP responses are put before those stored by earlier signDoc calls.
                byte[][] prev = signRequest.getOcspResponses();
                if (null != prev) {
                    realOcspLst.addAll(Arrays.asList(prev));
                }
                byte[][] realOcsps = realOcspLst.toArray(new byte[0][]);
                signRequest.setOcspResponses(realOcsps);
                // The request is marked completed after every signDoc response, so in a
                // multi-document flow it is already true after the first document.
                Logger.logSevere("OCSP response taken from the CSC API signDoc response.");
            }
        }

        // done
        signRequest.markCompleted();
    }
}
