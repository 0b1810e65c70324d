package welroren.secsignersigg;

import welroren.secsignerext.JsonException;
import welroren.secsignerext.StringUtil;
import welroren.secsignerext.JsonObject;
import welroren.secsignerext.JsonArray;
import welroren.secsignerext.JsonParser;
import welroren.secsignerext.JsonValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secsignerext.Logger;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.Base64Util;
import welroren.secsignerext.HashAlgorithm;
import welroren.secsignerext.HashUtils;
import welroren.secsignerext.HttpClientConfig;
import welroren.secsignerext.HttpContent;
import welroren.secsignerext.HttpRequest;
import welroren.secsignerext.IdToken;
import welroren.secsignerext.JsonWriter;
import welroren.secsignerext.OAuthClient;
import welroren.secsignerext.ProxyConfig;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.SignatureRequest;
import welroren.secsignerext.SwisscomSession;
import welroren.secsignerext.UrlConnectionHttpClient;

/**
 * Swisscom All-in Signing Service (AIS) API client. <br>
 * <br>
 * A SwisscomRemoteSigApi object represents a configured access to the Swisscom All-in Signing Service for signing
 * documents using Swisscom remote signatures.<br>
 */
public class SwisscomRemoteSigApi {

	/*
	 * Empty string array.
	 */
	public static final String[] EMPTY_STRINGS = new String[0];

	/*
	 * The sign end-point URL of the Swisscom AIS.
	 */
	private String signEndpoint;

	/*
	 * The pending request end-point for polling a pending request of Swisscom AIS.
	 */
	private String pendingEndpoint;

	/*
	 * The base URL of the Swisscom AIS.
	 */
	private String apiBaseUrl;

	/*
	 * The redirect URI for returning from the MAB.
	 */
	private String redirectUri;

	/*
	 * The pushed authorization request (PAR) end-point of the Swisscom MAB.
	 */
	private String parEndpoint;

	/*
	 * The authorization redirection end-point of the Swisscom MAB.
	 */
	private String authorizationEndpoint;

	/*
	 * The token exchange end-point of the Swisscom MAB.
	 */
	private String tokenEndpoint;

	/*
	 * The client ID.
	 */
	private String clientId;

	/*
	 * The client secret.
	 */
	private String clientSecret;

	/*
	 * Indicates the EU region, which selects the EU credential IDs for MAB signatures.
	 */
	private boolean euRegion;

	/*
	 * The HTTP client.
	 */
	private HttpClientConfig httpClient;

	/*
	 * The HTTP settings for the requests.
	 */
	private ProxyConfig httpSettings;

	/*
	 * The lock object to synchronize access to statistics.
	 */
	private static final Object lock = new Object();

	/*
	 * The static counter of signature service calls we have made since this SecSigner server has started.
	 */
	private static long signatureCallCount;

	/*
	 * The static counter of signed documents we have signed with Swisscom AIS request since this SecSigner server has
	 * started.
	 */
	private static long signedDocumentCount;

	/**
	 * Creates a new instance from a remote signature provider.
	 * 
	 * @param credentials The TLS client credentials for the Swisscom servers.
	 * @param prov  The remote signature provider.
	 * @return The instance.
	 * @throws ServiceException In case of an error during initializing the object or if the license option is not
	 *                              configured.
	 */
	public static SwisscomRemoteSigApi create(ProxyConfig credentials, RemoteSigProv prov) throws ServiceException {
		// All connection settings come from the provider. The constructor then fetches the MAB
		// end-points over the network.
		return new SwisscomRemoteSigApi(
				credentials,
				prov.getSignEndpoint(),
				prov.getPendingEndpoint(),
				prov.getApiBaseUrl(),
				prov.getRedirectUri(),
				prov.getMabWellKnownUrl(),
				prov.isEuRegion(),
				prov.getClientId(),
				prov.getClientSecret()
				);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param credentials       The TLS client credentials for the Swisscom servers.
	 * @param signEndpoint      The sign end-point URL of the Swisscom AIS.
	 * @param pendingEndpoint   The request end-point for pending requests of Swisscom AIS.
	 * @param apiBaseUrl        The base URL of the Swisscom AIS.
	 * @param redirectUri       The redirect URI for returning from the MAB.
	 * @param mabWellKnownUrl   The well known URLs of the Swisscom MAB.
	 * @param euRegion          Indicates an EU region of the Swisscom server, which selects the EU credential IDs.
	 * @param clientId          The client ID for OIDC.
	 * @param clientSecret      The client secret for OIDC.
	 * @throws ServiceException In case of an error during initializing the object or if the license option is not
	 *                              configured.
	 */
	public SwisscomRemoteSigApi(
			ProxyConfig credentials,
			String signEndpoint,
			String pendingEndpoint,
			String apiBaseUrl,
			String redirectUri,
			String mabWellKnownUrl,
			boolean euRegion,
			String clientId,
			String clientSecret
			)
	throws ServiceException
	{
		// The licence is checked before any network access, so an unlicensed server never contacts
		// the MAB.
		if (!RequestContext.current().getLicence().hasSwisscomOption()) {
			throw new ServiceException("Cannot create instance of SwisscomRemoteSigApi. Licence option is missing.");
		}

		// Initialize the HTTP client
		this.httpClient = new HttpClientConfig(RequestContext.getSecureRandom());
		this.httpSettings = credentials;

		// Set the fields
		this.signEndpoint = signEndpoint;
		this.pendingEndpoint = pendingEndpoint;
		this.apiBaseUrl = apiBaseUrl;

		{
			// Get the MAB URLs
			HttpContent resp;
			try {
				// Discovery of the MAB end-points happens once, at construction. A failure here
				// prevents the instance from being created at all.
				resp = HttpRequest.get(mabWellKnownUrl, true, this.httpClient, 0, Integer.MAX_VALUE, false);
			}
			catch (Exception ex) {
				throw new ServiceException("Could not retrieve the Swisscom MAB URLs from '" + mabWellKnownUrl + "': " + ex.getMessage(), ex);
			}
			String ct = resp.getContentType();
			boolean isJson = false;
			if (null != ct) {
				isJson = ct.toLowerCase().startsWith("application/json");
			}
			if (!isJson) {
				throw new ServiceException("The Swisscom MAB well known URL response is no JSON but " + ct);
			}
			String body = null;
			JsonObject mData;
			try {
				String encd = resp.getCharset();
				// Without a declared charset the body is decoded as UTF-8.
				body = new String(resp.getBody(), (null == encd) ? "UTF-8" : encd);
				Logger.trace("Swisscom MAB well known URLs response: " + body);
				// Parse the JSON response
				mData = JsonParser.parse(body);
				Logger.trace("Swisscom MAB well known URLs JSON response: " + mData);
			}
			catch (Exception ex) {
				final String msg = "Unparseable Swisscom MAB well known URLs response: " + body;
				Logger.error(msg);
				throw new ServiceException(msg + ": " + ex.getMessage(), ex);
			}
			this.parEndpoint = mData.getString("pushed_authorization_request_endpoint");
			if (null == this.parEndpoint) {
				throw new ServiceException("pushed_authorization_request_endpoint missing in Swisscom MAB well known URLs response: " + body);
			}
			this.authorizationEndpoint = mData.getString("authorization_endpoint");
			if (null == this.authorizationEndpoint) {
				throw new ServiceException("authorization_endpoint missing in Swisscom MAB well known URLs response: " + body);
			}
			JsonObject aliases;
			try {
				aliases = mData.getObject("mtls_endpoint_aliases");
			}
			catch (JsonException ex) {
				throw new ServiceException("Cannot parse mtls_endpoint_aliases in Swisscom MAB well known URLs response: " + body, ex);
			}
			if (null == aliases) {
				throw new ServiceException("mtls_endpoint_aliases missing in Swisscom MAB well known URLs response: " + body);
			}
			// The token end-point is taken from the mTLS aliases, not from a top-level
			// token_endpoint. The constructor fails if the alias object or its entry is missing.
			this.tokenEndpoint = aliases.getString("token_endpoint");
			if (null == this.tokenEndpoint) {
				throw new ServiceException("token_endpoint missing in Swisscom MAB well known URLs response: " + body);
			}
		}

		this.redirectUri = redirectUri;
		this.euRegion = euRegion;

		this.clientId = clientId;

		this.clientSecret = clientSecret;
	}

	/**
	 * Requests the signature of the specified document hashes from Swisscom All-in Signing Service (AIS) for an
	 * identity which has been validated by the service with the specified claimed identity. If the Swisscom AIS
	 * request returns a "pending" result then the async.ResponseID of the SwisscomSession object will be set, and the
	 * method {@code pollPendingResponse} must later be called to retrieve the signatures of the Swisscom AIS server
	 * asynchronously.
	 * 
	 * @param claimedIdentity       The required claimed identity of the signer.
	 * @param static2fa             True, to prefix the common name of the on-demand certificate with "TEST ".
	 * @param msisdn                The mobile number of the signer.
	 * @param documentsToSign       The documents whose hashes are to be signed.
	 * @param timestamp             True, to request a timestamp over the signature hash, indicating that instead of
	 *                              signatures timestamps must be returned.
	 * @param mdAlg                 The digest algorithm of the document hashes.
	 * @param smsMsgTemplate        The template for the message to be send to the signers mobile devices.
	 * @param smsLocale             The language for the message to be send to the signers mobile devices.
	 * @return A SwisscomSession object containing the document hashes to be signed, the signature parameters, and the
	 *         status of the signature request.
	 * @throws IOException In case of a communication problem.
	 * @throws ParseException In case of the request could not be send in the right format to the Swisscom AIS server or
	 *                            the response of Swisscom does not match the AIS specification.
	 */
	public SwisscomSession signDocuments(
			String claimedIdentity,
			boolean static2fa,
			String msisdn,
			SignatureRequest[] documentsToSign,
			boolean timestamp,
			HashAlgorithm mdAlg,
			String smsMsgTemplate,
			String smsLocale
			)
	throws IOException, ParseException, MalformedURLException
	{
		// Hard limit of 250 hashes, counted before duplicates are removed. A request of exactly
		// 250 still passes, and 51 to 250 only produce a warning.
		if (documentsToSign.length > 250) {
			throw new ParseException("Swisscom AIS does not allow more than 250 hashes per signature request.", 0);
		}
		if (documentsToSign.length > 50) {
			Logger.warn("For performance reasons Swisscom recommends to send at most 50 hashes per signature request. This request contains " + documentsToSign.length);
		}

		// Counter statistics
		synchronized(lock) {
			++signatureCallCount;
			signedDocumentCount += documentsToSign.length;
		}
		Logger.info("This will be the " + signatureCallCount + "th Swisscom signature call since this server has started. Signed documents counter will be " + signedDocumentCount + ".");

		Map<String, Object> signReq = new HashMap<String, Object>();
		Map<String, Object> signReqVal = new HashMap<String, Object>();
		signReq.put("SignRequest", signReqVal);

		final String requestId = Base64Util.encode(RequestContext.getSecureRandom().randomBytes(16));

		signReqVal.put("@RequestID", requestId);
		signReqVal.put("@Profile", "http://ais.swisscom.ch/1.1");

		Map<String, Object> optInVal = new HashMap<String, Object>();
		signReqVal.put("OptionalInputs", optInVal);

		Map<String, String> claimedv = Collections.singletonMap("Name", claimedIdentity);
		optInVal.put("ClaimedIdentity", claimedv);

		// Any claimed identity containing "static" is treated as a static signature. No on-demand
		// certificate is requested, and only the batch profile is used.
		final boolean isStaticSignature = claimedIdentity.contains("static");

		// Timestamp requests and static signatures skip the certificate request entirely.
		if ((!isStaticSignature) && (!timestamp)) {
			// Sign request with on-demand certificate. (Not used for the signature of timestamp tokens.) ---------------

			Map<String, Object> certReqVal = new HashMap<String, Object>();

			// Subject DN of user credentials. 
			String dnVal = "cn=" + (static2fa ? "TEST " : "") + "${given_name} ${family_name}," +
					"givenname=${given_name}," +
					"surname=${family_name}," +
					"c=${country}," +
					"serialNumber=${evidence_id}";
			Logger.debug("On-demand certificate DN for Swisscom sign request: " + dnVal);
			certReqVal.put("sc.DistinguishedName", dnVal);
			Map<String, Object> su2faVal = new HashMap<String, Object>();
			certReqVal.put("sc.StepUpAuthorisation", su2faVal);
			Map<String, String> mobReqVal = new HashMap<String, String>();
			su2faVal.put("sc.Phone", mobReqVal);   
			mobReqVal.put("sc.MSISDN", msisdn);
			mobReqVal.put("sc.Message", smsMsgTemplate);
			mobReqVal.put("sc.Language", smsLocale);
			optInVal.put("sc.CertificateRequest", certReqVal);
		}

		// RFC 3161 asks for a timestamp token and RFC 3369 for a CMS signature. The same flag
		// later decides whether the response is read from "Timestamp" or "Base64Signature".
		optInVal.put("SignatureType", timestamp ? "urn:ietf:rfc:3161" : "urn:ietf:rfc:3369");
		// Only the on-demand variant includes the asynchronous and redirect profiles, so only it
		// can come back pending with a consent URL.
		optInVal.put("AdditionalProfile", timestamp ? 
				new String[] {"urn:oasis:names:tc:dss:1.0:profiles:timestamping", "http://ais.swisscom.ch/1.0/profiles/batchprocessing"} :
					(isStaticSignature ? new String[] {"http://ais.swisscom.ch/1.0/profiles/batchprocessing"} : 
						new String[] {"http://ais.swisscom.ch/1.0/profiles/ondemandcertificate", "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing", "http://ais.swisscom.ch/1.1/profiles/redirect", "http://ais.swisscom.ch/1.0/profiles/batchprocessing"}
						)
				);
		// A signature gets a timestamp added to it. A timestamp request does not, because its
		// result already is a timestamp token.
		if (!timestamp) {
			Map<String, String> addTimestampValue = new HashMap<String, String>();
			optInVal.put("AddTimestamp", addTimestampValue);
			addTimestampValue.put("@Type", "urn:ietf:rfc:3161");
		}

		// Request revocation information
		Map<String, String> revInfoReqVal = new HashMap<String, String>();
		optInVal.put("sc.AddRevocationInformation", revInfoReqVal);
		revInfoReqVal.put("@Type", "BOTH");

		// Add the document hashes and digest algorithm, skipping duplicate hashes
		Map<String, Object> inDocVal = new HashMap<String, Object>();
		signReqVal.put("InputDocuments", inDocVal);
		Set<String> documentHashes = new HashSet<String>();
		List<Object> documentHashList = new ArrayList<Object>();
		for (SignatureRequest ds : documentsToSign) {
			String hash = Base64Util.encode(ds.getHash());
			// Identical hashes are sent only once, with the Base64 digest also used as the @ID.
			// For example, three documents where two share a hash produce two DocumentHash
			// entries. The response is matched back through @WhichDocument.
			if (documentHashes.add(hash)) {
				Map<String, Object> docHashVal = new HashMap<String,Object>();
				documentHashList.add(docHashVal);
				Map<String, Object> digMethVal = new HashMap<String, Object>();
				docHashVal.put("dsig.DigestMethod", digMethVal);
				digMethVal.put("@Algorithm", mdAlg.getUri());
				docHashVal.put("dsig.DigestValue", hash);
				docHashVal.put("@ID", hash);
			}
		}

		inDocVal.put("DocumentHash", documentHashList.toArray(new HashMap[0]));
		Logger.debug(documentHashList.size() + " document hashes added to the Swisscom AIS request.");

		// Send the request to the Swisscom AIS server .. .
		//   . . as JSON.
		String jsonRequest = JsonWriter.write(signReq, true, true);

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("Accept", "application/json");

		HttpRequest pr;
		HttpContent resp;
		try {
			pr = new UrlConnectionHttpClient(
					this.signEndpoint,
					"POST",
					30,
					reqHeaders,
					jsonRequest.getBytes(StandardCharsets.UTF_8),
					"application/json",
					this.httpSettings,
					null
					);
			pr.execute();
			resp = pr.getResponse(false);
		}
		catch (ServiceException ex) {
			throw new IOException("Could not send a request to the Swisscom All-in Signing Service: " + ex.getMessage(), ex);
		}

		// Check the Content-Type of the response .. .
		String[] respCTs = pr.getHeaderValues("Content-Type");
		boolean isJson2 = false;
		// Only the first Content-Type header is checked, case-insensitively and by prefix. A value
		// like "application/json; charset=utf-8" is accepted.
		if (null != respCTs && respCTs.length > 0) {
			isJson2 = respCTs[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson2) {
			throw new ParseException("The sign response from the Swisscom All-in Signing Service: is no JSON but " + ((null == respCTs) ? "<null>" : Arrays.asList(respCTs)), 0);
		}

		// . . and return the response as JSON.
		String body2 = null;
		try {
			// Parse the JSON response body
			String encd = resp.getCharset();
			body2 = new String(resp.getBody(), (null == encd) ? "UTF-8" : encd);

			JsonObject jsonResponse = JsonParser.parse(body2);

			// Process the response and return the results
			SwisscomSession sigReq = new SwisscomSession(
					requestId,
					null,
					claimedIdentity,
					!isStaticSignature,
					documentsToSign,
					null
					);
			processSignResponse(sigReq, jsonResponse, body2, timestamp);
			return sigReq;
		}
		catch (Exception ex) {
			String msg = "Unparseable Swisscom All-in Signing Service (AIS) response: " + body2;
			Logger.error(ex, msg);
			throw new ParseException(msg + ": " + ex.getMessage(), 0);
		}
	}

	/**
	 * Analyzes a JSON sign response of the Swisscom AIS service and fills the placeholders for signatures of the
	 * specified signing request accordingly or stores error messages depending on the status of the specified signing
	 * request.
	 * 
	 * @param sigReq         The signing request.
	 * @param jsonResponse   The JSON response object from the Swisscom AIS service.
	 * @param body           The body of the response if an error message needs to be logged.
	 * @param timestamp      True, if timestamps over the hashes of the documents are returned instead of signatures.
	 * @throws ParseException If the response is not according to the Swisscom AIS specification.
	 * @throws JsonException In case of JSON processing problems.
	 */
	private static void processSignResponse(SwisscomSession sigReq, JsonObject jsonResponse, String body, boolean timestamp) throws ParseException, JsonException {

		JsonObject optOutVal = null;
		JsonObject signResponseVal = null;
		JsonObject resultVal = null;
		// A "SignResponse" carries the full result. A bare "Response" carries only a Result, which
		// is enough for error handling, but success or pending without a SignResponse is rejected
		// below.
		if (jsonResponse.has("SignResponse")) {
			signResponseVal = jsonResponse.getObject("SignResponse");
			resultVal = signResponseVal.getObject("Result");
		}
		else if (jsonResponse.has("Response")) {
			resultVal = jsonResponse.getObject("Response").getObject("Result");
		}
		if (null == resultVal) {
			throw new ParseException("Result missing in Swisscom AIS response: " + body, 0);
		}

		String resultMajor = resultVal.getString("ResultMajor");
		if (null == resultMajor) {
			throw new ParseException("ResultMajor missing in Swisscom AIS response: " + body, 0);
		}

		// Result URIs are compared exactly. Any other ResultMajor, including an unknown error URI,
		// ends in the final ParseException.
		boolean resultSuccess = "urn:oasis:names:tc:dss:1.0:resultmajor:Success".equals(resultMajor);
		boolean resultPending = "urn:oasis:names:tc:dss:1.0:profiles:asynchronousprocessing:resultmajor:Pending".equals(resultMajor);
		boolean resultError = "urn:oasis:names:tc:dss:1.0:resultmajor:RequesterError".equals(resultMajor)
				|| "http://ais.swisscom.ch/1.0/resultmajor/SubsystemError".equals(resultMajor);

		if (resultSuccess || resultPending) {
			if (null == signResponseVal) {
				throw new ParseException("SignResponse missing in Swisscom AIS response: " + body, 0);
			}
			String responseId = signResponseVal.getString("@RequestID");
			if (null == responseId) {
				throw new ParseException("RequestID missing in SignResponse from Swisscom AIS: " + body, 0);
			}
			// Rejects a response that belongs to another request. The poll request carries no
			// @RequestID, but its answer must still echo the ID of the original sign request.
			if (!responseId.equals(sigReq.getReference())) {
				throw new ParseException("RequestID " + responseId + " in SignResponse from Swisscom AIS is not equal to the request " + sigReq.getReference() + ": " + body, 0);
			}
		}
		if (resultSuccess) {
			JsonObject sigObjVal = signResponseVal.getObject("SignatureObject");
			if (null == sigObjVal) {
				throw new ParseException("SignatureObject missing in Swisscom AIS response with status success: " + body, 0);
			}
			JsonObject otherVal = sigObjVal.getObject("Other");
			if (null == otherVal) {
				throw new ParseException("Other missing in SignatureObject in Swisscom AIS response with status success: " + body, 0);
			}
			JsonObject sigObsVal = otherVal.getObject("sc.SignatureObjects");
			if (null == sigObsVal) {
				throw new ParseException("sc.SignatureObjects missing in Other in SignatureObject in Swisscom AIS response with status success: " + body, 0);
			}
			JsonValue sigObjsVal = sigObsVal.get("sc.ExtendedSignatureObject");
			if (null == sigObjsVal) {
				throw new ParseException("sc.ExtendedSignatureObject missing in sc.SignatureObjects in Other in SignatureObject in Swisscom AIS response with status success: " + body, 0);
			}
			List<JsonObject> sigObjs = new ArrayList<JsonObject>();
			// One signature object may arrive as a single object and several as an array. Both
			// forms are turned into one list.
			if (sigObjsVal instanceof JsonArray) {
				JsonArray eso = (JsonArray) sigObjsVal;
				for (int i=0; i<eso.size(); i++) {
					sigObjs.add(eso.getObject(i));
				}
			}
			else if (sigObjsVal instanceof JsonObject) {
				sigObjs.add((JsonObject) sigObjsVal);
			}
			// Add the signatures to the document objects of the signing request
			int count = sigObjs.size();
			SignatureRequest[] documentsToSign = sigReq.getDocuments();
			// Maps each Base64 digest to every document carrying it. Duplicates were sent only
			// once, so one signature object has to serve all of them.
			Map<String, List<SignatureRequest>> digestMap = new HashMap<String, List<SignatureRequest>>();
			for (final SignatureRequest ds : documentsToSign) {
				String digest = Base64Util.encode(ds.getHash());
				List<SignatureRequest> dtsList = digestMap.computeIfAbsent(digest, k -> new ArrayList<SignatureRequest>());
				dtsList.add(ds);
				digestMap.put(digest, dtsList);
			}

			for (int i=0; i<count; i++) {
				JsonObject sigObj = sigObjs.get(i);
				String whichDoc = sigObj.getString("@WhichDocument");
				if (null == whichDoc) {
					throw new ParseException("@WhichDocument missing in signature object " + i + " in Swisscom AIS response with status success: " + body, 0);
				}
				List<SignatureRequest> dts = digestMap.get(whichDoc);
				if (null == dts) {
					throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success contains a document hash which we did not submit for signature: " + body, 0);
				}
				// In timestamp mode the token sits under Timestamp/RFC3161TimeStampToken.
				// Otherwise it is the "$" text value of Base64Signature.
				JsonObject b64SigVal = sigObj.getObject(timestamp ? "Timestamp" : "Base64Signature");
				if (null == b64SigVal) {
					throw new ParseException("Base64Signature missing in signature object " + i + " in Swisscom AIS response with status success: " + body, 0);
				}
				String b64sig = b64SigVal.getString((timestamp ? "RFC3161TimeStampToken" : "$"));
				if (null == b64sig) {
					throw new ParseException("The Base64 signature is missing in signature object " + i + " in Swisscom AIS response with status success: " + body, 0);

				}
				// All documents that share this digest receive the same signature. Signatures
				// start out null, so a non-null one here means a second signature object named the
				// same digest; that is rejected rather than overwritten.
				for (SignatureRequest ds : dts) {
					if (null != ds.getSignature()) {
						throw new ParseException("@WhichDocument in signature object " + i + " in Swisscom AIS response with status success is a duplicate: " + body, 0);
					}
					ds.setSignature(Base64Util.decode(b64sig));
				}
			}
			// If revocation info is included in the response of Swisscom AIS then we must add it to the document collector in order to store it in the archive.
			optOutVal = signResponseVal.getObject("OptionalOutputs");
			if (null != optOutVal) {
				JsonObject revInfoVal = optOutVal.getObject("sc.RevocationInformation");
				if (null != revInfoVal) {
					// Only a single sc.OCSP string is read, and it is stored as a one-element
					// array.
					JsonObject oCSPsVal = revInfoVal.getObject("sc.OCSPs");
					if (null != oCSPsVal) {
						String oCSPVal = oCSPsVal.getString("sc.OCSP");
						if (null != oCSPVal) {
							byte[] oCSP = Base64Util.decode(oCSPVal);
							sigReq.setOcspResponses(new byte[][] {oCSP});
						}
					}
				}
			}
			// Marked signed only after every signature object has been applied without error.
			sigReq.markSigned();
		}
		else if (resultPending) {
			optOutVal = signResponseVal.getObject("OptionalOutputs");
			if (null == optOutVal) {
				throw new ParseException("OptionalOutputs missing in Swisscom AIS response with status pending: " + body, 0);
			}
			String respId = optOutVal.getString("async.ResponseID");
			if (null == respId) {
				throw new ParseException("async.ResponseID missing in Swisscom AIS response with status pending: " + body, 0);
			}
			// The step-up info is optional. When it is present, its consent URL is required.
			JsonObject stepUpAuthInfoVal = optOutVal.getObject("sc.StepUpAuthorisationInfo");
			String consentUrl = null;
			if (null != stepUpAuthInfoVal) {
				JsonObject resultVal2 = stepUpAuthInfoVal.getObject("sc.Result");
				if (null == resultVal2) {
					throw new ParseException("sc.Result missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + body, 0);
				}
				consentUrl = resultVal2.getString("sc.ConsentURL");
				if (null == consentUrl) {
					throw new ParseException("sc.ConsentURL missing in sc.StepUpAuthorisationInfo of Swisscom AIS response with status pending: " + body, 0);
				}
			}
			sigReq.setPending(respId, consentUrl);
		}
		else if (resultError) {
			Logger.error("Swisscom AIS request error result: " + resultVal);
			String errMinor = resultVal.getString("ResultMinor");
			// Timeout and cancellation by the signer are recorded on the signing request rather
			// than thrown. Any other error needs a ResultMessage text, or a ParseException is
			// thrown.
			if ("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/timeout".equals(errMinor)) {
				sigReq.setTimedOut(true);
			}
			else if ("http://ais.swisscom.ch/1.1/resultminor/subsystem/StepUp/cancel".equals(errMinor)) {
				sigReq.setCancelled(true);
			}
			else {
				JsonObject resultMsgVal = resultVal.getObject("ResultMessage");
				if (resultMsgVal == null || !resultMsgVal.has("$")) {
					throw new ParseException("Swisscom AIS request error: " + body, 0);
				}
				sigReq.setErrorCode(resultMsgVal.getString("$"));
			}
		}
		else {
			throw new ParseException("ResultMajor in Swisscom AIS response is neither success nor pending: " + body, 0);
		}
	}

	/**
	 * Requests the signature values for the specified signing request from Swisscom All-in Signing Service as a result
	 * of a polling request with the polling-ID of the signing request. This is required, when the signing request is in
	 * the pending state.
	 * 
	 * @param sigReq        The signing request that is in the pending state.
	 * @throws ParseException If the response is not according to the Swisscom AIS specification.
	 * @throws IOException In case of a communication problem.
	 */
	public void pollPendingResponse(SwisscomSession sigReq) throws ParseException, IOException, MalformedURLException, UnsupportedEncodingException {
		Map<String, String> reqHeaders = new HashMap<String, String>();
		String contentType = "application/json";
		reqHeaders.put("Accept", contentType);

		Map<String, Object> signReq = new HashMap<String, Object>();
		signReq.put("@Profile", "http://ais.swisscom.ch/1.1");

		Map<String, Object> optInVal = new HashMap<String, Object>();
		signReq.put("OptionalInputs", optInVal);

		Map<String, String> claimedv = Collections.singletonMap("Name", sigReq.getClaimedIdentity());
		optInVal.put("ClaimedIdentity", claimedv);

		// Polling is only possible after a pending response, which set the async.ResponseID.
		String asyncResponseId = sigReq.getPendingRequest();
		if (null == asyncResponseId) {
			throw new IllegalStateException("The async.ResponseID from the sign request has disappeared.");
		}
		optInVal.put("async.ResponseID", asyncResponseId);

		Map<String, Object> pendingReq = new HashMap<String, Object>();
		pendingReq.put("async.PendingRequest", signReq);

		// Send the request to the Swisscom AIS server . . .
		// . . as JSON.
		byte[] reqBody = JsonWriter.write(pendingReq, true, true).getBytes(StandardCharsets.UTF_8);

		HttpRequest pr;
		HttpContent resp;
		try {
			pr = new UrlConnectionHttpClient(
					this.pendingEndpoint,
					"POST",
					30,
					reqHeaders,
					reqBody,
					"application/json", 
					this.httpSettings,
					null
					);
			pr.execute();
			resp = pr.getResponse(false);
		}
		catch (ServiceException ex) {
			throw new IOException("Could not send a pending request to the Swisscom All-in Signing Service for the async.ResponseID=" + asyncResponseId + ": " + ex.getMessage(), ex);
		}

		// Check the Content-Type of the response . . .
		String[] respCTs = pr.getHeaderValues("Content-Type");
		boolean isJson = false;
		if (null != respCTs && respCTs.length > 0) {
			isJson = respCTs[0].toLowerCase().startsWith(contentType);
		}
		if (!isJson) {
			throw new ParseException("The pending response to the Swisscom All-in Signing Service for the async.ResponseID=" + asyncResponseId + " is no JSON but " + ((null == respCTs) ? "<null>" : Arrays.asList(respCTs)), 0);
		}

		// . . and return the response as JSON.
		String body = null;
		try {
			// Parse the JSON response body
			String encd = resp.getCharset();
			body = new String(resp.getBody(), (null == encd) ? "UTF-8" : encd);

			JsonObject jsonResponse = JsonParser.parse(body);
			// Always passes false for timestamp. Only non-timestamp requests ask for the
			// asynchronous profile, so only they can be pending.
			processSignResponse(sigReq, jsonResponse, body, false);
		}
		catch (JsonException ex) {
			final String msg = "Unparseable pending response from the Swisscom All-in Signing Service for the async.ResponseID=" + asyncResponseId + ": " + body;
			Logger.error(ex, msg);
			throw new ParseException(msg + ": " + ex.getMessage(), 0);
		}
	}

	/**
	 * Starts signing the documents of the sign request with a MAB sign request.
	 * 
	 * @param namespace             The namespace of the login hint, or null for "msisdn".
	 * @param principalId           The identifier of the login hint, or null.
	 * @param identificationMethods The additional identification methods, or null.
	 * @param documentsToSign       The documents whose hashes are to be signed.
	 * @param mdAlg                 The digest algorithm of the document hashes.
	 * @param eSeal                 True, to request the qualified credential instead of the advanced one.
	 * @param state                 The OIDC state, or null to generate a random one.
	 * @return A SwisscomSession object containing the document hashes to be signed, the credential ID, the PKCE code
	 *         verifier, and the URL to which the browser of the user must be redirected.
	 * @throws IOException In case of a communication problem.
	 * @throws ParseException Thrown, if the request could not be send in the right format to the Swisscom MAB server or
	 *                            the response of the Swisscom MAB server is not according to the specification.
	 */
	public SwisscomSession startMabSignature(
			String namespace,
			String principalId,
			String[] identificationMethods,
			SignatureRequest[] documentsToSign,
			HashAlgorithm mdAlg,
			boolean eSeal,
			String state
			)
	throws IOException, ParseException
	{
		if (documentsToSign.length > 250) {
			throw new ParseException("Swisscom AIS does not allow more than 250 hashes per signature request.", 0);
		}
		if (documentsToSign.length > 50) {
			Logger.warn("For performance reasons Swisscom recommends to send at most 50 hashes per signature request. This request contains " + documentsToSign.length);
		}

		// Counter statistics
		synchronized(lock) {
			++signatureCallCount;
			signedDocumentCount += documentsToSign.length;
		}
		Logger.info("This will be the " + signatureCallCount + "th Swisscom signature call since this server has started. Signed documents counter will be " + signedDocumentCount + ". This call uses the MAB.");

		// 1. Create the OIDC PAR request
		Map<String, Object> parReq = new HashMap<String, Object>();
		parReq.put("client_id", this.clientId);
		parReq.put("client_secret", this.clientSecret);
		// A login hint is sent only if a namespace or a principal is given. With only a principal,
		// the namespace defaults to "msisdn".
		if (null != principalId || null != namespace) {
			Map<String, Object> loginHint = new HashMap<String, Object>();
			parReq.put("login_hint", loginHint);
			loginHint.put("namespace", (null == namespace) ? "msisdn" : namespace);
			if (null != principalId) {
				loginHint.put("identifier", principalId);
			}
		}
		parReq.put("scope", "sign ident");
		if (null != identificationMethods && identificationMethods.length > 0) {
			// Additional identification method
			List<Map<String, String>> identMethods = new ArrayList<Map<String, String>>();
			for (String it : identificationMethods) {
				Map<String, String> idm = new HashMap<String, String>();
				idm.put("type", it);
				identMethods.add(idm);
			}
			parReq.put("ident_methods", identMethods);
		}
		// 15 random bytes give a 20-character Base64 session ID. It is logged for the approval app
		// and becomes the request ID of the signing request.
		String cliSessId = Base64Util.encode(RequestContext.getSecureRandom().randomBytes(15));
		parReq.put("client_session_id", cliSessId);
		parReq.put("redirect_uri", this.redirectUri);
		Map<String, Object> claims = new HashMap<String, Object>();
		parReq.put("claims", claims);
		String credId;
		// The region and the eSeal flag together select one of four credential IDs. The chosen ID
		// is stored in the signing request and sent again in completeMabSignature.
		if (euRegion) {
			credId = (eSeal ? "OnDemand-Qualified4.1-EU" : "OnDemand-Advanced4.1-EU");
		}
		else {
			credId = (eSeal ? "OnDemand-Qualified4" : "OnDemand-Advanced4");
		}
		claims.put("credentialID", credId);
		// The hash algorithm OID is always that of SHA-256, so the document hashes are expected to
		// be SHA-256 digests. The mdAlg argument is not used for this.
		claims.put("hashAlgorithmOID", new HashUtils().getAlgorithm().getOid());
		List<Map<String, String>> docDigests = new ArrayList<Map<String, String>>();
		for (SignatureRequest ds : documentsToSign) {
			String hashB64 = Base64Util.encode(ds.getHash());
			Map<String, String> docDig = new HashMap<String, String>();
			docDigests.add(docDig);
			docDig.put("hash", hashB64);
			docDig.put("label", ds.getDocumentName());
		}
		claims.put("documentDigests", docDigests.toArray(new HashMap[0]));

		Logger.debug(docDigests.size() + " document hashes added to the Swisscom MAB signature request.");

		// Send the request to the Swisscom MAB server .. .
		//   . . as JSON.
		String jsonRequest = JsonWriter.write(parReq, true, true);
		// Log the request without the client secret
		Map<String, Object> loggedParReq = new HashMap<String, Object>(parReq);
		loggedParReq.put("client_secret", "***");
		Logger.trace("Sign-request to Swisscom MAB PAR: " + JsonWriter.write(loggedParReq, true, true));

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("Accept", "application/json");

		HttpRequest pr;
		HttpContent resp;
		try {
			pr = new UrlConnectionHttpClient(
					this.parEndpoint,
					"POST",
					30,
					reqHeaders,
					jsonRequest.getBytes(StandardCharsets.UTF_8),
					"application/json",
					this.httpSettings,
					null
					);
			pr.execute();
			resp = pr.getResponse(false);
		}
		catch (ServiceException ex) {
			throw new IOException("Could not send a PAR to the Swisscom MAB: " + ex.getMessage(), ex);
		}

		// Check the Content-Type of the response .. .
		String[] respCTs = pr.getHeaderValues("Content-Type");
		boolean isJson2 = false;
		if (null != respCTs && respCTs.length > 0) {
			isJson2 = respCTs[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson2) {
			throw new ParseException("The PAR response from the Swisscom MAB is no JSON but " + ((null == respCTs) ? "<null>" : Arrays.asList(respCTs)), 0);
		}

		// . . and process the response as JSON.
		String body2 = null;
		String requestUri;
		try {
			// Parse the JSON response body
			String encd = resp.getCharset();
			body2 = new String(resp.getBody(), (null == encd) ? "UTF-8" : encd);
			Logger.trace("Swisscom MAB PAR response: " + body2);

			JsonObject jsonResponse = JsonParser.parse(body2);

			requestUri = jsonResponse.getString("request_uri");
			if (null == requestUri) {
				throw new ParseException("Missing request_uri in the Swisscom MAB PAR response: " + body2, 0);
			}
		}
		catch (Exception ex) {
			final String msg = "Unparseable Swisscom MAB PAR response: " + body2;
			Logger.error(ex, msg);
			throw new ParseException(msg + ": " + ex.getMessage(), 0);
		}

		// 2. Generate OIDC authorization start request
		/*
		 * Setup of PKCE, CSRF state and OIDC nonce.
		 */
		state = StringUtil.orElseGet(state, () -> Base64Util.encode(RequestContext.getSecureRandom().randomBytes(9)));

		final String nonce = Base64Util.encode(RequestContext.getSecureRandom().randomBytes(9));

		// PKCE challenge
		final byte[] challenge = Base64Util.encodeUrlSafeToBytes(RequestContext.getSecureRandom().randomBytes(36));
		// The encoded bytes themselves are the verifier. They are stored in the signing request
		// and must be presented again in the token exchange.
		final String codeVerifier = new String(challenge, StandardCharsets.UTF_8);
		HashUtils cvDigest = new HashUtils();
		cvDigest.update(challenge);
		final String codeChallenge = Base64Util.encodeUrlSafe(cvDigest.digest());

		String authzUrl = this.authorizationEndpoint
				+ "?client_id=" + this.clientId
				+ "&request_uri=" + URLEncoder.encode(requestUri, "UTF-8")
				+ "&code_challenge=" + codeChallenge
				+ "&code_challenge_method=S256"
				+ "&state=" + URLEncoder.encode(state, "UTF-8") + "&nonce=" + URLEncoder.encode(nonce, "UTF-8")
				;
		Logger.debug("The browser of the user must be redirected to '" + authzUrl + "' to approve the Swisscom signature.");
		Logger.debug("The session to authenticate in the signature approval app is: " + cliSessId + ".");

		// 3. Create the signing request
		SwisscomSession response = new SwisscomSession(
				cliSessId,
				credId,
				null,
				false,
				documentsToSign,
				codeVerifier
				);
		// The client session ID doubles as the request ID. The AIS response is later checked
		// against it as its responseID, so both must stay the same value.
		response.setPending(cliSessId, authzUrl);
		response.setRequestUri(requestUri);
		response.setState(state);
		return response;
	}

	/**
	 * Completes the signature of the Swisscom AIS server using the MAB after the signer user has been redirect back
	 * from the MAB. The signatures are returned in the signature objects of the signing request.
	 * 
	 * @param sigReq        The signing request that is in the pending state.
	 * @param code          The OIDC authorization code required to retrieve the access token from the Swisscom MAB.
	 * @return The 'namespace' claim of the access token, or null if it is missing.
	 * @throws ParseException If a response is not according to the specification.
	 * @throws IOException In case of a communication problem.
	 */
	public String completeMabSignature(@NotNull SwisscomSession sigReq, @NotNull String code) throws IOException, ParseException {
		Objects.requireNonNull(sigReq, "The Swisscom sign request to retrieve the signatures from the MAB is null.");
		Objects.requireNonNull(code, "The Swisscom authorization code to retrieve the signatures from the MAB is null.");

		// 1. Fetch the access token from the MAB
		OAuthClient mab = new OAuthClient(
				this.tokenEndpoint,
				this.httpClient,
				httpSettings,
				this.clientId,
				this.clientSecret,
				null,
				null,
				true
				);

		// POST for access token
		String accessToken = mab.exchangeAuthorizationCode(code, this.redirectUri, sigReq.getCodeVerifier()).getAccessToken();

		// JWT of the access token
		IdToken jwt;
		try {
			jwt = new IdToken(accessToken);
		}
		catch (ParseException ex) {
			Logger.error(ex);
			throw new ParseException("Could not interprete the Swisscom MAB access token as a JWT: " + ex.getMessage(), 0);
		}
		// The namespace claim may be absent; null is then returned to the caller.
		String namespace = jwt.getClaim("namespace");
		// The 'aud' claim of the access token is used as the URL of the signature request. No
		// configured end-point is used for this step.
		String aud = jwt.getClaim("aud");
		if (null == aud) {
			throw new ParseException("Missing 'aud' in the payload of the Swisscom MAB access token: " + accessToken, 0);
		}
		Logger.trace("Will send the signature request to the 'aud' URL in the payload of the Swisscom MAB acccess token: '" + aud + "'.");

		// Create the signature request.
		Map<String, Object> signReq = new HashMap<String, Object>();
		// Add access token
		signReq.put("SAD", accessToken);
		signReq.put("requestID", sigReq.getReference());
		signReq.put("credentialID", sigReq.getCredentialId());
		signReq.put("profile", "http://uri.etsi.org/19432/v1.1.1#/creationprofile#");
		signReq.put("signatureFormat", "P");
		signReq.put("conformanceLevel", "AdES-B-LT");
		Map<String, Object> hashesValue = new HashMap<String, Object>();
		hashesValue.put("hashAlgorithmOID", new HashUtils().getAlgorithm().getOid());
		List<String> hashesList = new ArrayList<String>();
		SignatureRequest[] docsToSigArr = sigReq.getDocuments();
		// Every document hash is sent in array order, duplicates included, so the positional
		// mapping in applyMabSignatures lines up with getDocuments().
		for (SignatureRequest ds : docsToSigArr) {
			byte[] docHash = ds.getHash();
			String hashB64 = Base64Util.encode(docHash);
			hashesList.add(hashB64);
		}
		hashesValue.put("hashes", hashesList.toArray(new String[0]));
		signReq.put("documentDigests", hashesValue);

		// Send the request to the Swisscom AIS server (the 'aud' URL of the access token) .. .
		//   . . as JSON.
		String jsonRequest = JsonWriter.write(signReq, true, true);

		Map<String, String> reqHeaders = new HashMap<String, String>();
		reqHeaders.put("Accept", "application/json");

		HttpRequest pr;
		HttpContent resp;
		try {
			pr = new UrlConnectionHttpClient(
					aud,
					"POST",
					30,
					reqHeaders,
					jsonRequest.getBytes(StandardCharsets.UTF_8),
					"application/json",
					this.httpSettings,
					null
					);
			pr.execute();
			resp = pr.getResponse(false);
		}
		catch (ServiceException ex) {
			throw new IOException("Could not send a request to the Swisscom All-in Signing Service with access token: " + ex.getMessage(), ex);
		}

		// Check the Content-Type of the response .. .
		String[] respCTs = pr.getHeaderValues("Content-Type");
		boolean isJson = false;
		if (null != respCTs && respCTs.length > 0) {
			isJson = respCTs[0].toLowerCase().startsWith("application/json");
		}
		if (!isJson) {
			throw new ParseException("The sign response from the Swisscom All-in Signing Service with access token is no JSON but " + ((null == respCTs) ? "<null>" : Arrays.asList(respCTs)), 0);
		}

		// . . and process the response as JSON.
		String body = null;
		try {
			// Parse the JSON response body
			String encd = resp.getCharset();
			body = new String(resp.getBody(), (null == encd) ? "UTF-8" : encd);
			JsonObject jsonResponse = JsonParser.parse(body);
			applyMabSignatures(sigReq, jsonResponse, body);
		}
		catch (Exception ex) {
			final String msg = "Unparseable Swisscom AIS after MAB response: " + body;
			Logger.error(ex, msg);
			throw new ParseException(msg + ": " + ex.getMessage(), 0);
		}

		return namespace;
	}

	/**
	 * Analyzes a JSON sign response of the Swisscom AIS service for a user credential and fills the placeholders for
	 * signatures of the specified signing request accordingly.
	 * 
	 * @param sigReq         The signing request.
	 * @param jsonResponse   The JSON response object from the Swisscom AIS service.
	 * @param body           The body of the response if an error message needs to be logged.
	 * @throws ParseException If the response is not according to the Swisscom AIS specification.
	 * @throws JsonException In case of JSON processing problems.
	 */
	private static void applyMabSignatures(
			SwisscomSession sigReq,
			JsonObject jsonResponse,
			String body
			)
	throws ParseException, JsonException
	{

		// Analyze the response.
		String requestId = jsonResponse.getString("responseID");
		if (null == requestId) {
			throw new ParseException("responseID missing in SignResponse from Swisscom AIS: " + body, 0);
		}
		// The echoed ID must match the one stored in the signing request. For the MAB flow, that
		// is the client session ID generated in startMabSignature.
		if (!requestId.equals(sigReq.getReference())) {
			throw new ParseException("responseID " + requestId + " in SignResponse from Swisscom AIS is not equal to the request " + sigReq.getReference() + ": " + body, 0);
		}
		// Unlike the AIS response, SignatureObject here must be an array of Base64 strings.
		JsonArray sigsVal = jsonResponse.getArray("SignatureObject");
		if (null == sigsVal) {
			throw new ParseException("SignatureObject missing in Swisscom AIS response: " + body, 0);
		}

		// Add the signatures to the document objects of the signing request.
		List<String> sbs = sigsVal.getStrings();

		// The signatures are in the same order as the documents of the signing request.
		SignatureRequest[] docsToSig = sigReq.getDocuments();
		// Signatures are applied by position. The i-th string belongs to the i-th document in the
		// order the hashes were sent, with duplicates included, because that request does not
		// deduplicate.
		for (int i=0; i<sbs.size(); i++) {
			docsToSig[i].setSignature(Base64Util.decode(sbs.get(i)));
		}

		// If revocation info is included in the response of Swisscom AIS then we must add it to the document collector in order to store it in the archive.
		JsonObject valintVal = jsonResponse.getObject("validationInfo");
		if (null != valintVal) {
			// All OCSP responses of the array are kept, in order.
			JsonArray oCSPsVal = valintVal.getArray("ocsp");
			if (null != oCSPsVal) {
				List<String> oCSPsSbs = oCSPsVal.getStrings();
				List<byte[]> oCSPs = new ArrayList<byte[]>();
				for (String oCSPVal : oCSPsSbs) {
					oCSPs.add(Base64Util.decode(oCSPVal));
				}
				sigReq.setOcspResponses(oCSPs.toArray(new byte[0][]));
			}
		}

		// Set only after every signature has been decoded and stored.
		sigReq.markSigned();
	}
}
