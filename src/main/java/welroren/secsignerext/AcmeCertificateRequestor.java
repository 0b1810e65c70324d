package welroren.secsignerext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Requests Acme standard compliant certificates from the server
 * pointed to by the configuration property <code>acme.directory.url</code>. */
public class AcmeCertificateRequestor {

	/** The <code>New Nonce</code> URL contained in the Acme server's <code>Directory</code>.
	 * Will be set by {@link #readDirectory()} and used by {@link #fetchNonce()}. */
	private String newNonceUrl;

	/** The <code>New Account</code> URL contained in the Acme server's <code>Directory</code>.
	 * Will be set by {@link #readDirectory()} and used by {@link #registerAccount(String, String, String, String)}. */
	private String newAccountUrl;

	/** The <code>External Account Required</code> flag contained in the Acme server's <code>Directory</code>.
	 * Will be set by {@link #readDirectory()}. */
	private boolean externalAccountRequired;

	/** The <code>New Authz</code> URL contained in the Acme server's <code>Directory</code>.
	 * Will be set by {@link #readDirectory()}. */
	private String newAuthzUrl;

	/** The <code>New Order</code> URL contained in the Acme server's <code>Directory</code>.
	 * Will be set by {@link #readDirectory()} and used by {@link #requestCertificate(Long, Connection)}. */
	private String newOrderUrl;

	/** The <code>Nonce</code> contained in the latest HTTP response from the Acme server.
	 * Will be set by {@link #fetchNonce()} and after each request sent by {@link #postJws(String, Map, Map)},
	 * and is put into the protected header of the next request. */
	private String nonce;

	private String storageDirectory;
	private String keyPassword;
	private EncryptedRsaKey accountKey;
	private String accountUrl;

	/** The Acme server options.
	 * These come from the {@link ServerConfig} configuration. */
	private final ServerConfig serverOptions;

	/** Creates an Acme certificate requestor using the specified {@link ServerConfig} configuration. */
	public AcmeCertificateRequestor(@NotNull ServerConfig serverOptions)
	throws CryptoException {
		// The password is required at construction, because the account key and every stored TLS
		// key are encrypted with it.
		this.serverOptions = Objects.requireNonNull(serverOptions, "Cannot create AcmeCertificateRequestor. SecPKI Server options are null.");
		this.storageDirectory = serverOptions.getStorageDirectory();
		final String keyPassword = serverOptions.getKeyPassword();
		if (null == keyPassword)
			throw new CryptoException("The ACME key encryption password is missing in the properties file.");
		this.keyPassword = keyPassword;
	}

	/** Reads the Acme server's directory.
	 * Reads the directory from the server's
	 * {@link ServerConfig#getDirectoryUrl() configured} directory URL and stores the
	 * resulting directory in private {@link AcmeCertificateRequestor} fields.
	 * The terms of service are checked to be accepted at the configured
	 * acme.termsofservice.accepted.url configuration option.
	 * Then the nonce is {@link #fetchNonce() fetched}
	 * and the client account {@link #registerAccount(String, String, String, String) registered}
	 * at the Acme server. */
	private final void readDirectory() throws ParseException, IOException, CryptoException {
		final RequestContext requestContext = RequestContext.current();
		final String directoryUrlString = serverOptions.getDirectoryUrl();
		if (StringUtil.isNullOrEmpty(directoryUrlString))
			throw new ParseException("Please set the property acme.directory.url if a certificate shall be requested from an ACME server.", 0);

		final String termsOfServiceAcceptedUrlString = serverOptions.getTermsOfServiceUrl();
		if (StringUtil.isNullOrEmpty(termsOfServiceAcceptedUrlString))
			throw new ParseException("Please set the property acme.termsofservice.accepted.url if a certificate shall be requested from an ACME server.",0 );
		final String adminEmail = requestContext.getServerConfig().getAdminEmail();
		final String acmeEabKeyId = serverOptions.getEabKeyId();
		final String acmeEabKeyBase64Uri = serverOptions.getEabKeyBase64Uri();
		// Both EAB values are empty, or both are set. Below, an external account binding is added
		// whenever both are non-empty.
		if (StringUtil.isNullOrEmpty(acmeEabKeyId) != StringUtil.isNullOrEmpty(acmeEabKeyBase64Uri))
			throw new ParseException("The ACME EAB properties acme.eab.keyid and acme.eab.keybase64uri have to be set either both or none of them.", 0);

		Logger.logNotice("Reading the directory endpoint of the trustcenter's ACME server at " + directoryUrlString);

		try {
			final boolean isBinary = false;
			final SecTlsHttpClient secHttpGet = new SecTlsHttpClient(directoryUrlString, requestContext.getHttpClientConfig(), 0, Integer.MAX_VALUE, requestContext.getTrustValidator(), false, 20, null, null, null, false);
			try {
			secHttpGet.execute();
			final JsonObject directory = JsonParser.parse(secHttpGet.getResponse(isBinary).getBytes());
			this.newNonceUrl = directory.getString("newNonce");
			Logger.logSevere("ACME new nonce URL: " + newNonceUrl);
			this.newAuthzUrl = directory.getString("newAuthz");
			Logger.logSevere("ACME new authz URL: " + newAuthzUrl);
			this.newAccountUrl = directory.getString("newAccount");
			Logger.logSevere("ACME new account URL: " + newAccountUrl);
			this.newOrderUrl = directory.getString("newOrder");
			Logger.logSevere("ACME new order URL: " + newOrderUrl);
			{
				final JsonObject meta = directory.getObject("meta");
				if (null != meta) {
					final String termsOfService = meta.getString("termsOfService");
					Logger.logSevere("ACME server's current terms of service URL: " + termsOfService);
					// Comparison is exact, so the configured URL must match the server's current
					// terms URL character for character.
					if (!termsOfServiceAcceptedUrlString.equals(termsOfService)) {
						// Deleting both account files means that after the operator accepts the
						// new terms and restarts, a new account is registered. If meta has no
						// termsOfService, the comparison fails as well.
						new File(new File(storageDirectory), "acmeAccountPrivKey.pkcs8").delete();
						new File(new File(storageDirectory), "acmeAccountUrl.txt").delete();
						throw new ParseException("The properties file indicates that you have accepted the ACME server's terms of services "
							+"as stated at: \"" + termsOfServiceAcceptedUrlString + "\". "
							+"However, the ACME server now states that its current terms or services "
							+"are at: \"" + termsOfService + "\". "
							+"Please read the document at the new URL "
							+"and put the new URL in this server's properties file as value of the line \""
							+"acme.termsofservice.accepted.url"+"\". "
							+"Finally, please restart this server.",0);
					}
					final JsonArray caaIdentities = meta.getArray("caaIdentities");
					if (null != caaIdentities) {
						final List myList = caaIdentities.toList();
						Logger.logSevere("ACME server's caaIdentities: "+myList);
					}
					final JsonBoolean extRequired = meta.getBoolean("externalAccountRequired");
					// A missing flag means that no external account is required.
					this.externalAccountRequired = null == extRequired ? false : extRequired.getValue().booleanValue();
					Logger.logSevere("An external account is " + (this.externalAccountRequired ? "" : "not ")
						+ "required to create an account at the ACME server.");
				}
			}
			} finally {
				secHttpGet.disconnect();
			}
		} catch (Exception x) {
			Logger.logStackTrace(x);
			// Any failure here, including missing directory fields, is reported as this
			// ParseException after its stack trace is logged.
			throw new ParseException("Could not read the directory endpoint of the trustcenter's ACME server at "+directoryUrlString,0);
		}

		// The nonce has to be fetched before registerAccount, because the new-account request
		// carries it in its protected header. The fetch needs newNonceUrl, which is set from the
		// directory above.
		fetchNonce();

		registerAccount(termsOfServiceAcceptedUrlString, adminEmail, acmeEabKeyId, acmeEabKeyBase64Uri);
	}

	/** Read the nonce (Nummer Einmal verwenden) from the Acme server.
	 * Used by {@link #readDirectory()}. Sets the private field {@link #nonce}. */
	private final void fetchNonce()
	throws ParseException {
		final RequestContext requestContext = RequestContext.current();
		Logger.logSevere("Reading a new nonce of the trustcenter's ACME server at " + newNonceUrl);

		final String[] nonceHeaders;
		try {
			final boolean isBinary = false;
			final SecTlsHttpClient secHttpGet = new SecTlsHttpClient(newNonceUrl, "HEAD", requestContext.getHttpClientConfig(), 0, Integer.MAX_VALUE, requestContext.getTrustValidator(), false, 20, null, null, null, false);
			secHttpGet.execute();
			secHttpGet.getResponse(isBinary);
			nonceHeaders = secHttpGet.getHeaderValues("Replay-Nonce");
			secHttpGet.disconnect();
		} catch (Exception x) {
			Logger.logStackTrace(x);
			throw new ParseException("Could not read the new-nonce endpoint of the trustcenter's ACME server at "+newNonceUrl,0);
		}
		// Only the first Replay-Nonce value is used.
		if (null == nonceHeaders)
			throw new ParseException("Failed to get a Replay-Nonce from the new-nonce endpoint of the trustcenter's ACME server at " + newNonceUrl, 0);
		this.nonce = nonceHeaders[0];
	}

	/** Registers the a new account at the Acme server.
	 * If the files acmeAccountPrivKey.pkcs8 and acmeAccountUrl.txt both exist in the
	 * storage directory, the encrypted account key and the account URL are loaded from them.
	 * Otherwise a new key pair is generated, the encrypted private RSA key is stored,
	 * and the {@link #newAccountUrl} is requested to register the public RSA key at the
	 * Acme server. The resulting account URL is stored as well. */
	private final void registerAccount(final String termsOfServiceAcceptedUrlString, final String adminEmail, final String acmeEabKeyId, final String acmeEabKeyBase64Uri)
	throws ParseException, IOException, CryptoException {
		final File acmeAccountKeyProperties = new File(new File(storageDirectory),"acmeAccountPrivKey.pkcs8");
		final File acmeAccountUrlProperties = new File(new File(storageDirectory),"acmeAccountUrl.txt");
		// Both files must exist to reuse the account. If only one exists, a new key is generated,
		// the key file is overwritten and a new account is registered.
		if (acmeAccountKeyProperties.exists() && acmeAccountUrlProperties.exists()) {
			Logger.logSevere("Loading the ACME client's RSA key from "+acmeAccountKeyProperties.getAbsolutePath());
			this.accountKey = new EncryptedRsaKey(FileUtil.readBytes(acmeAccountKeyProperties),
				keyPassword, RequestContext.getSecureRandom());
			Logger.logSevere("Loading the ACME client's account URL from "+acmeAccountUrlProperties.getAbsolutePath());
			this.accountUrl = new String(FileUtil.readBytes(acmeAccountUrlProperties), StandardCharsets.UTF_8);
		} else {
			// The e-mail address is required only when a new account is created. Loading existing
			// account files works without it.
			Objects.requireNonNull(adminEmail, "Cannot create an ACME client's account since no administrator's e-mail address has been specified in the properties file.");
			final int parsedRsaKeyLength = 3072;
			Logger.logNotice("Generating an ACME client's RSA key of " + parsedRsaKeyLength + " bits for \""+adminEmail+"\".");

			// key generation is retried up to ten times before giving up
			int retryCount = 0;
			RsaKeyPair keyPair = null;
			while (keyPair == null) {
				try {
					keyPair = new RsaKeyGenerator(parsedRsaKeyLength, RequestContext.getSecureRandom()).generate();
				} catch (Exception x) {
					Logger.logStackTrace(x);
					++ retryCount;
					final String errorMessage = "Could not generate ACME client's account key: "+x;
					final int maxRetryCount = 10;
					if (retryCount >= maxRetryCount)
						throw new CryptoException(errorMessage);
					Logger.logError(errorMessage);
				}
			}
			final byte salt[] = new byte[8];
			RequestContext.getSecureRandom().nextBytes(salt);
			// 1 << 11 is 2048. A fresh random 8-byte salt is used for every encryption.
			final byte[] encryptedAcmeAccountKey = KeyParser.encryptPrivateKey(keyPair.getPrivateKey(), keyPassword, salt, 1 << 11);
			Logger.logInfo("Writing the new ACME client's encrypted RSA key to "+acmeAccountKeyProperties.getAbsolutePath());
			// The key file is written before the account is registered, and the URL file only
			// after. If registration fails, only the key file exists, so the next run generates a
			// new key and registers again, because loading needs both files.
			FileUtil.writeBytes(acmeAccountKeyProperties,encryptedAcmeAccountKey);

			Logger.logSevere("Registering a new account at the ACME server.");
			final Map<String,Object> protectedHeader = new HashMap<>();
			protectedHeader.put("alg", "RS256");
			// The same JWK goes into the protected header and into the external account binding's
			// payload, which ties the EAB MAC to this account key.
			final Map<String,Object> jwk = JwsUtils.toJwk(keyPair.getPublicKey(), null, null, false);
			protectedHeader.put("jwk", jwk);
			protectedHeader.put("nonce", nonce);
			protectedHeader.put("url", newAccountUrl);

			final Map<String,Object> payload = new HashMap<>();
			payload.put("termsOfServiceAgreed", Boolean.TRUE);
			// A binding is added only when both EAB values are present.
			if (!StringUtil.isNullOrEmpty(acmeEabKeyId) && !StringUtil.isNullOrEmpty(acmeEabKeyBase64Uri)) {
				final Map<String,Object> externalAccountBindingMap = createExternalAccountBinding(acmeEabKeyId, acmeEabKeyBase64Uri, jwk);
				payload.put("externalAccountBinding", externalAccountBindingMap);
				Logger.logNotice("Will use the external account with ID " + acmeEabKeyId + " to register an ACME client account at '" + newAccountUrl + "'.");
			}

			// extract fields from account key for later reuse
			this.accountKey = new EncryptedRsaKey(encryptedAcmeAccountKey, keyPassword, RequestContext.getSecureRandom());

			final AcmeResponse accountCreateResponse = postJws(newAccountUrl,protectedHeader,payload);
			// Each response carries the nonce for the next request, so every postJws call is
			// followed by storing the response's nonce. Skipping this would put an already used
			// nonce into the next protected header.
			nonce = accountCreateResponse.getNonce();
			this.accountUrl = accountCreateResponse.getLocation();
			Logger.logInfo("URL of the account just created at the ACME server: "+accountUrl);
			// The URL file is written last; together with the key file it marks a completed
			// registration.
			FileUtil.writeBytes(acmeAccountUrlProperties, accountUrl.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final Map<String,Object> createExternalAccountBinding(final String acmeEabKeyId, final String acmeEabKeyBase64Uri, final Map<String,Object> jwk)
	throws ParseException {
		final byte[] eabKeyBytes = Base64Util.decode(acmeEabKeyBase64Uri);
		final Map<String,Object> externalAccountBindingProtectedHeader = new HashMap<>();
		externalAccountBindingProtectedHeader.put("alg", "HS256");
		externalAccountBindingProtectedHeader.put("kid", acmeEabKeyId);
		externalAccountBindingProtectedHeader.put("url", newAccountUrl);
		// The binding is an HS256 JWS whose payload is the account JWK, keyed with the decoded EAB
		// key. Its url must equal the new-account URL of the outer request.
		final Map<String,Object> externalAccountBindingMap = JwsUtils.flattenedSerialization(
			externalAccountBindingProtectedHeader,
			jwk, false, null, eabKeyBytes, false);
		return externalAccountBindingMap;
	}

	/** Requests a new certificate from the Acme server.
	 * A new order is created for all names in {@link ServerConfig#getHostNames()}.
	 * For each pending tls-alpn-01 challenge of the order's authorizations,
	 * the client installs a self-signed challenge certificate, marks the DNS name
	 * as pending challenge at the TLS authenticator and waits until the
	 * authorization becomes valid.
	 * After all challenges of the order have been fulfilled,
	 * a certificate request with a new RSA key is generated, signed with that key,
	 * and sent to the finalize URL.
	 * After the order provides a certificate URL, this client downloads the
	 * certificate, stores it together with its encrypted private key and installs
	 * it as the TLS server authenticator's certificate to be used for
	 * future TLS handshakes.<br>
	 * NOTE: This implementaion only works for the tls-alpn-01 challenge method.
	 *
	 * @param superadminUserId The user ID to log the audit trail entry with.
	 * @param secAdminConnection If this optional {@link Connection} is absent,
	 * do not generate any audit trail entries. */
	public void requestCertificate(final Long superadminUserId, final Connection secAdminConnection)
	throws IOException, ParseException, CryptoException, ServiceException, UnsupportedEncodingException {
		// The directory is read and the account loaded or registered only once per instance, on
		// the first call. registerAccount sets accountKey on both paths.
		if (null == accountKey)
			readDirectory();

		final RequestContext requestContext = RequestContext.current();

		final String[] hostNames = serverOptions.getHostNames();
		if (null == hostNames)
			throw new CryptoException("No host names to put into the ACME server generated certificate configured.");
		Logger.logSevere("Sending a newOrder message to the ACME server in order to request challenges to authorize the configured DNS names "+Arrays.asList(hostNames));
		final JsonObject order;
		final String orderUrl;
		final String orderStatusString;
		// Elements are later cast to String when looping over the URLs.
		final List authorizationUrls;
		final String finalizeUrl;
		{
			final Map<String,Object> protectedHeader = new HashMap<>();
			protectedHeader.put("alg", "RS256");
			// After registration, requests identify the account by its URL as kid instead of
			// embedding the JWK.
			protectedHeader.put("kid", accountUrl);
			protectedHeader.put("nonce", nonce);
			protectedHeader.put("url", newOrderUrl);

			final List<Map<String,String>> identifierPayloads = new ArrayList<>();
			for (final String alternativeDnsName : hostNames) {
				Logger.logSevere("Added the DNS name "+alternativeDnsName+" to the newOrder message.");
				final Map<String,String> identifierMap = new HashMap<>();
				identifierMap.put("type", "dns");
				identifierMap.put("value", alternativeDnsName);
				identifierPayloads.add(identifierMap);
			}
			final Map<String,Object> payload = new HashMap<>();
			payload.put("identifiers",identifierPayloads.toArray(new Map[0]));

			final AcmeResponse newOrderResponse = postJws(newOrderUrl,protectedHeader,payload);
			nonce = newOrderResponse.getNonce();
			orderUrl = newOrderResponse.getLocation();
			if (null == orderUrl)
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames)
					+" did not contain a location header.",0);
			order = newOrderResponse.getJson();
			orderStatusString = order.getString("status");
			if (null == orderStatusString) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames)+" did not contain a status.",0);
			}
			final JsonArray authorizations;
			try {
				authorizations = order.getArray("authorizations");
			}
			catch (final JsonException x) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("Could not parse the authorizations to fulfil in the ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames),0);
			}
			if (null == authorizations) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames)+" did not contain any authorizations to fulfil.",0);
			} else if (authorizations.size() != hostNames.length) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS name "+Arrays.asList(hostNames)
					+" contains "
					+authorizations.size()
					+" authorizations to fulfil instead of "
					+hostNames.length+".",0);
			}
			try {
				authorizationUrls = authorizations.toList();
			}
			catch (final RuntimeException x) {
				Logger.logStackTraceWithMessage(x, "newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames)+" contains an unsupported JSON object type in the authorizations to fulfil",0);
			}
			finalizeUrl = order.getString("finalize");
			if (null == finalizeUrl) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the newOrder request for the DNS names "+Arrays.asList(hostNames)+" did not contain a finalize URL.",0);
			}
		}

		Logger.logSevere("New ACME certificate order created with status \""+orderStatusString+"\", "+authorizationUrls.size()+" authorization URLs, finalize URL \""+finalizeUrl+"\".");

		for (final String authorizationUrl : (List<String>) authorizationUrls) {
			final JsonObject authz = postAsGet(authorizationUrl);
			Logger.logTrace("Pending authorization: " + authz);

			final JsonObject identifier;
			try {
				identifier = authz.getObject("identifier");
			}
			catch (final JsonException x) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the authorizationUrl "+authorizationUrl+" contains an illegal JSON type for the identifier.",0);
			}
			if (null == identifier) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the authorizationUrl "+authorizationUrl+" did not contain an identifier.",0);
			}
			final String currentDnsName = identifier.getString("value");
			if (null == currentDnsName) {
				Logger.logError("newOrder JSON response: "+order);
				throw new ParseException("The ACME server's answer to the authorizationUrl "+authorizationUrl+" did not contain a value in the identifier.",0);
			}
			String challengeUrl = null;

			final JsonArray challenges;

			try {
				challenges = authz.getArray("challenges");
			} catch (final JsonException x) {
				Logger.logStackTrace(x);
				throw new ParseException("Could not read the challenges from the pending ACME authorization",0);
			}

			for (final Object currentChallengeUnchecked : challenges) {
				final JsonObject challenge = (JsonObject) JsonValue.of(currentChallengeUnchecked);
				final String challengeType = challenge.getString("type");

				if ("tls-alpn-01".equalsIgnoreCase(challengeType)) {
					final String status = challenge.getString("status");
					if ("valid".equalsIgnoreCase(status)) {
						Logger.logSevere("The challenge for DNS name "+currentDnsName+" has been fulfilled in a previous run already. Skipping it now.");
						continue;
					}
					if ("pending".equalsIgnoreCase(status)) {
						// At most one pending tls-alpn-01 challenge per authorization is accepted.
						// A valid one is skipped, and any other status throws below. Challenges of
						// other types are ignored.
						if(null != challengeUrl)
							throw new ParseException("The the ACME returned more than one challenge URL of the desired type "+"tls-alpn-01"+" for DNS name "+currentDnsName+". Pending authorization="+authz,0);
						challengeUrl = challenge.getString("url");
						if(null == challengeUrl)
							throw new ParseException("The the ACME did not return a URL in the challenge of the desired type "+"tls-alpn-01"+"for DNS name "+currentDnsName+". Pending authorization="+authz,0);
						final String token = challenge.getString("token");
						if(null == token)
							throw new ParseException("The the ACME did not return a token in the challenge of the desired type "+"tls-alpn-01"+"for DNS name "+currentDnsName+". Pending authorization="+authz,0);
						// The key authorization has the form token.thumbprint. Its SHA-256 digest
						// is what the challenge certificate carries.
						final String keyAuthorization = buildKeyAuthorization(token, accountKey.getPublicKey());
						final HashUtils sha256KeyAuthorization = new HashUtils();
						sha256KeyAuthorization.update(keyAuthorization.getBytes(StandardCharsets.UTF_8));
						installChallengeCertificate(currentDnsName, sha256KeyAuthorization.digest());

						// The challenge certificate is installed and the name marked as pending
						// before the challenge URL is posted to. The server may open its
						// validation connection as soon as it receives that post.
						requestContext.getTlsAuthenticator().setPendingChallenge(currentDnsName);
						final Map<String,Object> protectedHeader = new HashMap<>();
						protectedHeader.put("alg", "RS256");
						protectedHeader.put("kid", accountUrl);
						protectedHeader.put("nonce", nonce);
						protectedHeader.put("url", challengeUrl);
						// An empty map is serialized as an empty JSON object, which asks the
						// server to validate. A null payload would instead be a POST-as-GET that
						// only reads the challenge.
						final Map<String,Object> payload = new HashMap<>();
						// an empty payload starts the challenge fulfillment
						Logger.logSevere("Having the ACME server check that the challenge is fulfilled. An incoming TLS connection requesting the server name "+currentDnsName+" should appear in this log file within the next seconds.");
						final AcmeResponse startChallengeResponse = postJws(challengeUrl,protectedHeader,payload);
						nonce = startChallengeResponse.getNonce();

						// check the challenge completion status of the authorizaiton
						// until it is equal to 'valid'
						while (true) {
							try {
								Thread.sleep(1000);
							} catch (final InterruptedException x) {
								Logger.logStackTrace(x);
								throw new ParseException("Failed to sleep before querying the ACME challenge status",0);
							}
							final JsonObject currentAuthorization;
							try {
								currentAuthorization = postAsGet(authorizationUrl);
							} catch (Exception x) {
								throw new IOException("Could not download the ACME challenge status",x);
							}
							final String currentAuthorizationStatusString = currentAuthorization.getString("status");
							Logger.logSevere("ACME authorization status: "+currentAuthorizationStatusString);
							if(currentAuthorizationStatusString == null || "invalid".equalsIgnoreCase(currentAuthorizationStatusString))
								throw new ParseException("The ACME server is not willing to issue a certificate for DNS name "+currentDnsName+". Invalid authorization="+ authz,0);
							if ("valid".equalsIgnoreCase(currentAuthorizationStatusString))
								break;
						}
					} else
						throw new ParseException("The status of the challenge for DNS name "+currentDnsName+"received from the ACME server should be "+"pending"+", but is "+status+". Pending authorization="+authz,0);
				}
			}
		}

		// This certificate key is new and separate from the account key, which only signs ACME
		// requests.
		Logger.logNotice("All required challenges of the ACME server have been fulfilled. Generating an RSA key of 3072 bits for the certificate request.");
		final RsaKeyPair tlsServerKeys;
		try {
			tlsServerKeys = new RsaKeyGenerator(3072, RequestContext.getSecureRandom()).generate();
		} catch (final Exception x) {
			Logger.logStackTrace(x);
			throw new ParseException("Could not generate a key for the certificate request to the ACME server",0);
		}
		final byte[] newTlsServerPrivateKeyEnc, TlsServerCertificate, CaCertData;
		{
			final byte salt[] = new byte[8];
			RequestContext.getSecureRandom().nextBytes(salt);

			try {
				// The new key is encrypted before the finalize request, so an encryption failure
				// aborts before the order is finalized.
				newTlsServerPrivateKeyEnc = KeyParser.encryptPrivateKey(tlsServerKeys.getPrivateKey(),keyPassword,salt,1<<11);
			} catch (final Exception x) {
				final String errorMessage = "Could not encrypt the generated private for the certificate request to the ACME server";
				Logger.logStackTrace(x);
				throw new ParseException(errorMessage,0);
			}
		}

		final String certificateRequest = createCsr(hostNames,tlsServerKeys);
		Logger.logSevere("Sending the certificate request to the finalize URL of the ACME server.");

		final Map<String,Object> protectedHeader = new HashMap<>();
		protectedHeader.put("alg", "RS256");
		protectedHeader.put("kid", accountUrl);
		protectedHeader.put("nonce", nonce);
		protectedHeader.put("url", finalizeUrl);

		final Map<String,Object> payload = new HashMap<>();
		payload.put("csr", certificateRequest);
		
		final AcmeResponse finalizeResponse = postJws(finalizeUrl,protectedHeader,payload);
		nonce = finalizeResponse.getNonce();

		final String orderLocation = orderUrl;
		final String certificateUrl;
		// Polls the order until it carries a certificate URL. The first query runs at once, later
		// ones one second apart, with no upper bound. A missing or invalid status ends the loop
		// with an exception.
		while (true) {
			final JsonObject currentOrder;
			try {
				currentOrder = postAsGet(orderLocation);
			} catch (Exception x) {
				throw new IOException("Could not query the ACME order status",x);
			}
			final String currentOrderStatusString = currentOrder.getString("status");
			if(currentOrderStatusString == null || "invalid".equalsIgnoreCase(currentOrderStatusString))
				throw new ParseException("The ACME server is not willing to issue a certificate for DNS names "+Arrays.asList(hostNames)+".",0);
			final String certUrl = currentOrder.getString("certificate");
			if (certUrl != null) {
				certificateUrl = certUrl;
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (final InterruptedException x) {
				Logger.logStackTrace(x);
				throw new ParseException("Failed to sleep before querying the ACME order status",0);
			}
		}

		Logger.logSevere("URL of the certificate generated by the ACME server: "+certificateUrl);

		// The newly generated key is stored as new key file,
		// overwriting the file acmeTlsServerPrivKey.pkcs8
		// previously contained in the storage directory

		final File acmeTlsServerPrivKeyProperties = new File(new File(storageDirectory),"acmeTlsServerPrivKey.pkcs8");
		Logger.logInfo("Saving the new TLS server's encrypted private key at "+acmeTlsServerPrivKeyProperties.getAbsolutePath());

		final File acmeTlsCertProperties = new File(new File(storageDirectory),"acmeTlsCert.der");
		Logger.logInfo("Saving the new TLS server's certificate generated by the ACME server at "+acmeTlsCertProperties.getAbsolutePath());
		{
			// add replay nonce header
			final Map<String,Object> newProtectedHeader = new HashMap<>();
			newProtectedHeader.put("alg", "RS256");
			newProtectedHeader.put("kid", accountUrl);
			newProtectedHeader.put("nonce", nonce);
			newProtectedHeader.put("url", certificateUrl);
			// A null payload makes this a POST-as-GET, which downloads the certificate chain.
			final AcmeResponse certificateCreatedResponse = postJws(certificateUrl,newProtectedHeader,null);
			nonce = certificateCreatedResponse.getNonce();
			final byte[] certResponseBody = certificateCreatedResponse.getBody();
			// The first chain element is the leaf and the second its issuer. Any further
			// certificates are not stored.
			final X509Cert certificateData[] = CertificateUtil.parseChain(certResponseBody);
			TlsServerCertificate = certificateData[0].getEncoded();
			FileUtil.writeBytes(acmeTlsServerPrivKeyProperties,newTlsServerPrivateKeyEnc);
			FileUtil.writeBytes(acmeTlsCertProperties,TlsServerCertificate);
			CaCertData = certificateData.length > 1 ? certificateData[1].getEncoded() : null;
			final File caCertProperties = new File(new File(storageDirectory),"acmeTlsCaCert.der");
			// The old CA file is removed first, so a single-certificate chain does not leave a
			// previous issuer beside the new leaf.
			caCertProperties.delete();
			if(null != CaCertData) {
				// parsing checks that the CA certificate is well-formed
				new X509Cert(CaCertData);
				Logger.logInfo("Saving the CA certificate of the new TLS server's certificate generated by the ACME server at "+caCertProperties.getAbsolutePath());
				try {
					FileUtil.writeBytes(caCertProperties,CaCertData);
				} catch (Exception x) {
					throw new IOException("Could not write the ACME server's issuer cert to "+caCertProperties,x);
				}
			}
			// Parsed here to put the certificate's expiry date into the audit entry.
			final X509Cert parsedCert = new X509Cert(TlsServerCertificate);

			if(null != secAdminConnection)
				requestContext.getAuditLog().logEvent(secAdminConnection,2640,"ACME server generated certificate for "+Arrays.asList(hostNames)+" renewed. The new certificate expires on "+parsedCert.getNotAfter(),null,"userid",superadminUserId);
		}
		{
			// Installs the certificate and key just stored, which replaces the challenge
			// certificate. Only then is the pending challenge cleared. The returned renewal flag
			// is not used here.
			renewCertificateIfNeeded();
			requestContext.getTlsAuthenticator().setPendingChallenge(null);
		}
	}

	/** Sends an ACME JWS object with flattened serialization to the Acme server.
	 * The JWS is signed with the account key using RS256. See RFC 8555, section 6.2,
	 * and RFC 7515 JSON Web Signature (JWS).
	 *
	 * @param endpointUrl The URL of the Acme server endpoint to post to.
	 * @param protectedHeader The JWS protected header fields.
	 * @param payload A {@link Map} of JSON fields, or null to express POST-as-GET
	 * operations as specified in RFC 8555 6.3.
	 * @return The response's nonce, location and link headers, its JSON body if the
	 * response has the content type application/json, and its raw body. */
	private final AcmeResponse postJws(final String endpointUrl, final Map<String, Object> protectedHeader, final Map<String, Object> payload)
	throws IOException, ParseException, MalformedURLException, UnsupportedEncodingException {
		// A null payload produces a POST-as-GET JWS. Any other map, even an empty one, is sent as
		// a JSON payload.
		final Map<String,Object> flattenedSerialization = JwsUtils.flattenedSerialization(protectedHeader, payload, false, accountKey, null, false);
		final String flattenedSerializationString = JsonWriter.toJson(flattenedSerialization, false, false);
		final AcmeResponse postResponse;
		{
			final RequestContext secTlsHttpTransport = RequestContext.current();
			final SecTlsHttpClient createAccountRequest;
			final HttpContent accountCreateResponseBody;
			try {
				createAccountRequest = new SecTlsHttpClient(endpointUrl, secTlsHttpTransport.getHttpClientConfig(), 
					0, Integer.MAX_VALUE, 
					secTlsHttpTransport.getTrustValidator(), false, 20,
					null, flattenedSerializationString.getBytes(StandardCharsets.UTF_8), "application/jose+json", false);
				createAccountRequest.execute();
				accountCreateResponseBody = createAccountRequest.getResponse(false);
			} catch (final ServiceException x) {
				throw new IOException("Could not send a JWS signature request to the ACME server",x);
			}
			final String[] nonceHeaderValues = createAccountRequest.getHeaderValues("Replay-Nonce");
			final String[] locationHeaderValues = createAccountRequest.getHeaderValues("Location");
			final String[] linkHeaderValues = createAccountRequest.getHeaderValues("Link");
			final String[] contentTypeHeaderValues = createAccountRequest.getHeaderValues("Content-Type");
			// A body is parsed only if the media type of the first Content-Type value, without
			// parameters, equals application/json, ignoring case. Otherwise getJson returns null,
			// while the raw bytes are still kept.
			final boolean hasJsonBody = null == contentTypeHeaderValues || contentTypeHeaderValues.length <= 0 ? false : contentTypeHeaderValues[0].split(";")[0].trim().equalsIgnoreCase("application/json");
			
			final JsonObject accountCreateResponse;
			if (hasJsonBody) {
				String accountCreateResponseString = null;
				try {
					String responseCharset = accountCreateResponseBody.getCharset();
					// A response without a declared charset is decoded as UTF-8.
					if(responseCharset == null)
						responseCharset = "UTF-8";
					accountCreateResponseString = new String(accountCreateResponseBody.getBytes(),responseCharset);
					accountCreateResponse = JsonParser.parse(accountCreateResponseString);
				} catch (final JsonParseException pex) {
					final String errorMessage = "Unparseable ACME server's response: "+accountCreateResponseString;
					Logger.logStackTraceWithMessage(pex,errorMessage);
					throw new ParseException(errorMessage,0);
				}
			} else
				accountCreateResponse = null;
			// Only the first Replay-Nonce and Location values are kept; all Link values are kept.
			// A missing header becomes null.
			postResponse = new AcmeResponse(null==nonceHeaderValues?null:nonceHeaderValues[0], null==locationHeaderValues?null:locationHeaderValues[0], linkHeaderValues, accountCreateResponse, accountCreateResponseBody.getBytes());
			try {
				createAccountRequest.disconnect();
			} catch (final Exception x) {
				Logger.logStackTrace(x);
			}
		}
		return postResponse;
	}

	private static String buildKeyAuthorization(final String challengeToken, final RsaPublicKey rsaPublicKey) {
		final String keyAuthorization;
		{
			final Map<String,Object> jwk = JwsUtils.toJwk(rsaPublicKey, null, null, true);
			final String jwkString = JsonWriter.toJson(jwk, false, true);
			final HashUtils jwkThumbprintSha256 = new HashUtils();
			jwkThumbprintSha256.update(jwkString.getBytes(StandardCharsets.UTF_8));
			final byte[] jwkThumbprintSha256Value = jwkThumbprintSha256.digest();
			final String base64UrlSafeJwkThumbprintSha256 = Base64Util.encodeUrl(jwkThumbprintSha256Value);
			// The keyAuthorization is the token, then a period, then the
			// base64url of the JWK thumbprint of the client public key:
			keyAuthorization = challengeToken + '.' + base64UrlSafeJwkThumbprintSha256;
		}
		return keyAuthorization;
	}

	private final JsonObject postAsGet(final String acmeAccountKeyDeletStatusUrl)
	throws IOException, ParseException {
		final Map<String,Object> protectedHeader = new HashMap<>();
		protectedHeader.put("alg", "RS256");
		protectedHeader.put("kid", accountUrl);
		protectedHeader.put("nonce", nonce);
		protectedHeader.put("url", acmeAccountKeyDeletStatusUrl);
		final Map<String,Object> payload = null;
		// a null payload makes this a POST-as-GET request
		final AcmeResponse authzResponse = postJws(acmeAccountKeyDeletStatusUrl,protectedHeader,payload);
		nonce = authzResponse.getNonce();
		return authzResponse.getJson();
	}

	/** If the private key and the TLS certificate provided by the Acme server
	 * exist in the storage directory, the TLS certificate is installed at the
	 * {@link RequestContext#getTlsAuthenticator()} TLS authenticator,
	 * so that it is used to authenticate this TLS server.
	 * @return Whether a new certificate has to be requested from the Acme server,
	 * i.e. no certificate exists, it does not contain exactly the configured DNS
	 * names, or it expires within the configured number of days. */
	public boolean renewCertificateIfNeeded()
	throws IOException, ParseException {
		final RequestContext requestContext = RequestContext.current();
		final File acmeTlsCertProperties, acmeTlsServerPrivKeyProperties;
		final byte acmeTlsServerPrivKeyBytes[];
		final int expiresInDays = serverOptions.getRenewalDays();
		boolean renewRequired = true;
		acmeTlsServerPrivKeyProperties = new File(new File(storageDirectory),"acmeTlsServerPrivKey.pkcs8");
		acmeTlsCertProperties = new File(new File(storageDirectory),"acmeTlsCert.der");
		final File caCertProperties = new File(new File(storageDirectory),"acmeTlsCaCert.der");
		// If either the key or the certificate file is missing, nothing is installed and renewal
		// is reported as required.
		if (acmeTlsServerPrivKeyProperties.exists() && acmeTlsCertProperties.exists()) {
			acmeTlsServerPrivKeyBytes = FileUtil.readBytes(acmeTlsServerPrivKeyProperties);
			final byte[] oldAcmeTlsCertDerBytes = FileUtil.readBytes(acmeTlsCertProperties);
			final byte[] caCert = caCertProperties.exists() ? FileUtil.readBytes(caCertProperties) : null;

			Logger.logNotice("Installing the certificate issued by the ACME server at this TLS server.");
			{
				final String[] hostNames = serverOptions.getHostNames();
				final Set<String> wantedDnsNames = new HashSet<>();
				if (null != hostNames) {
					wantedDnsNames.addAll(Arrays.asList(hostNames));
				}
				final X509Cert oldAcmeTlsCert = new X509Cert(oldAcmeTlsCertDerBytes);
				final String[] existingDnsNames = oldAcmeTlsCert.getDnsNames();
				final Set<String> existingDnsNameSet = new HashSet<>();
				if (null != existingDnsNames) {
					existingDnsNameSet.addAll(Arrays.asList(existingDnsNames));
				}
				// Set equality ignores order and duplicates, but an extra name in the certificate
				// also forces renewal. For example, configured {a, b} against a certificate with
				// {a, b, c} renews.
				if (!existingDnsNameSet.equals(wantedDnsNames))
					Logger.logWarning("The current TLS certificate issued by he ACME server needs to be replaced since it does not contain all wanted DNS names "+wantedDnsNames+" but only "+existingDnsNameSet+".");
				else {
					Logger.logSevere("The current TLS certificate issued by he ACME server already contains all wanted DNS names "+wantedDnsNames+".");
					final long expiresInMillis = oldAcmeTlsCert.getNotAfter().getTime() - System.currentTimeMillis();
					// 86400000 ms is one day, and integer division truncates. A certificate
					// expiring in 29 days 23 hours counts as 29 days, so with 30 renewal days it
					// is renewed. An expired certificate gives a negative value and is always
					// renewed.
					final long expiresInDaysCalculated = expiresInMillis / 86400000;
					if (expiresInDaysCalculated < expiresInDays)
						Logger.logWarning("The current TLS certificate issued by he ACME server needs to be replaced since it will expire in "+expiresInDaysCalculated+" days.");
					else {
						Logger.logNotice("The current TLS certificate issued by he ACME server will only expire in "+expiresInDaysCalculated+" days. No renewal required yet.");
						renewRequired = false;
					}
				}
			}
			// The chain is passed leaf first, followed by the CA certificate only if its file
			// exists.
			final byte[] tlsServerPrivKeyBytes[] = caCert == null ? new byte[][] {oldAcmeTlsCertDerBytes} : new byte[][] {oldAcmeTlsCertDerBytes,caCert};
			try {
				// The existing certificate is installed even when renewal is required, so it stays
				// in use until a new one replaces it.
				requestContext.getTlsAuthenticator().installCertificate(acmeTlsServerPrivKeyBytes,tlsServerPrivKeyBytes,keyPassword);
			} catch (ServiceException x) {
				final String errorMessage = "Could not install the TLS certificate issued by the ACME server";
				Logger.logStackTrace(x);
				throw new ParseException(errorMessage,0);
			}
		}
		return renewRequired;
	}
	
	/** Creates a base64 encoded certificate signing request with the first of the
	 * specified names as common name and all of them as subject alternative DNS names,
	 * signed with the specified RSA key pair. */
	private static String createCsr(final String[] subjectAlternateNames, final RsaKeyPair tlsServerKeyPair)
	throws ParseException {
		Logger.logInfo("Generating a certificate request with subject "+Arrays.asList(subjectAlternateNames)+" for let's encrypt.");
		final DistinguishedName certificateSubject = new DistinguishedName();
		// The first name becomes the common name, and all names become subject alternative DNS
		// names.
		certificateSubject.setCommonName(subjectAlternateNames[0]);
		final PrivateKeyHolder caPrivateKey = tlsServerKeyPair.getPrivateKey();
		final RsaPublicKey tlsServerPublicKey = tlsServerKeyPair.getPublicKey();
		final BigInteger publicKeyModulus = tlsServerPublicKey.getModulus();
		final byte publicKeyExponent[] = tlsServerPublicKey.getExponent().toByteArray();
		final byte[] modulusBytes;
		// BigInteger.toByteArray is two's complement. A 3072-bit modulus with its top bit set
		// yields 385 bytes, with a leading zero.
		modulusBytes = publicKeyModulus.toByteArray();
		final CertificationRequestBuilder csrBuilder = new CertificationRequestBuilder(certificateSubject, // subject
			new HashUtils(),
			modulusBytes,
			publicKeyExponent, null);
		csrBuilder.setSubjectAltNames(new SubjectAltNames(subjectAlternateNames,(byte[][])null,null,null));
		final byte[] certificateRequestDer;
		{
			try {
				// PKCS#1 v1.5 signature: the DigestInfo is padded with block type 1 to the modulus
				// length and put through the raw RSA private operation. The result is padded to
				// the modulus byte length, because the raw result can be shorter. For 3072 bits
				// that is 3072 / 8 = 384 bytes.
				final byte[] signature = ArrayUtils.padTo(caPrivateKey.sign(DigestEncoder.pkcs1Pad(DigestEncoder.encodeDigestInfo(csrBuilder.getDigest()), publicKeyModulus.bitLength() / 8, (byte)1)), caPrivateKey.getModulus().bitLength()/8);
				csrBuilder.setSignature(signature);
				certificateRequestDer = csrBuilder.build();
			} catch (Exception x) {
				Logger.logStackTrace(x);
				throw new ParseException("Could not sign the certificate request with subject "+Arrays.asList(subjectAlternateNames)+" for let's encrypt",0);
			}
		}
		return Base64Util.encodeUrl(certificateRequestDer);
	}
	
	/** Generates a self-signed certificate for the specified DNS name that contains
	 * the SHA-256 digest of the key authorization, and installs it together with its
	 * encrypted private key at the TLS authenticator.<br />
	 * Such a certificate is needed to fulfill an
	 * {@link AcmeCertificateRequestor#requestCertificate(Long, Connection) ACME challenge}
	 * of type tls-alpn-01. */
	private static void installChallengeCertificate(final String dnsName, final byte keyAuthorizationSha256Digest[])
	throws ParseException {
		Logger.logSevere("Will generate a self-signed certificate with subject' alternative DNS name "+dnsName+ " and install it as TLS server certificate to fulfill the ACME server's challenge");
		// RFC 8737, 3:
		// In order to respond to this challenge, the client MUST generate a
		// self-signed certificate with the following properties:
		// o The subjectAltName extension MUST contain a single dNSName entry
		// where the value is the domain name being validated.
		// o The acmeValidationV1 extension MUST contain the SHA-256 digest of
		// the key authorization for the challenged domain.
		// o The acmeValidationV1 extension MUST be marked as critical.
		// The key is irrelevant for this challenge
		final String keyPassword = "do0gtSvmTv/rmflTm2Bxa";
		final X509Cert tlsServerTempCert = new X509Cert(new HashUtils());
		final DistinguishedName tlsServerTempSubjectName = new DistinguishedName();
		{
			tlsServerTempSubjectName.setCommonName(dnsName);
		}
		tlsServerTempCert.setSubject(tlsServerTempSubjectName);
		// Validity runs from one day back to six days ahead. Starting in the past keeps the
		// certificate valid for a validator whose clock runs behind.
		final Date notBefore = DateUtils.addDays(-1);
		final Date notAfter = DateUtils.addDays(6);
		tlsServerTempCert.setNotBefore(notBefore);
		tlsServerTempCert.setNotAfter(notAfter);
		final RsaKeyPair tlsServerTempKeys;
		try {
			tlsServerTempKeys = new RsaKeyGenerator(3072, RequestContext.getSecureRandom()).generate();
		} catch (Exception x) {
			Logger.logStackTrace(x);
			throw new ParseException("Cannot generate key for the self-signed certificate to fulfill a let's encrypt challenge",0);
		}
		final PrivateKeyHolder tlsServerTempPrivateKey = tlsServerTempKeys.getPrivateKey();
		final RsaPublicKey tlsServerPublicKey = tlsServerTempKeys.getPublicKey();
		final BigInteger publicKeyModulus = tlsServerPublicKey.getModulus();
		{
			final byte publicKeyExponent[] = tlsServerPublicKey.getExponent().toByteArray();
			tlsServerTempCert.setPublicKey(publicKeyModulus.toByteArray(), publicKeyExponent);
		}
		// The serial number is the current time in milliseconds.
		tlsServerTempCert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
		// Issuer equal to subject makes this certificate self-signed, signed below with its own
		// key.
		tlsServerTempCert.setIssuer(tlsServerTempSubjectName);
		final byte tlsServerTempCertDer[];
		{
			final PrivateKeyHolder caPrivateKey = tlsServerTempPrivateKey;
			// RFC 8737, 3:
			// In order to respond to this challenge, the client MUST generate a
			// self-signed certificate with the following properties:
			// o The subjectAltName extension MUST contain a single dNSName entry
			// where the value is the domain name being validated.
			tlsServerTempCert.addSubjectAltNames(new SubjectAltNames(new String[] {dnsName},(byte[][])null,null,null));
			// RFC 8737, 3:
			// In order to respond to this challenge, the client MUST generate a
			// self-signed certificate with the following properties:
			// o The acmeValidationV1 extension MUST contain the SHA-256 digest of
			// the key authorization for the challenged domain.
			// o The acmeValidationV1 extension MUST be marked as critical.
			final SubjectKeyIdentifier keyAuthorizationSha256DigestExt = new SubjectKeyIdentifier(keyAuthorizationSha256Digest);
			tlsServerTempCert.addSubjectKeyIdentifier(keyAuthorizationSha256DigestExt);
			final byte[] signature;
			try {
				signature = ArrayUtils.padTo(caPrivateKey.sign(DigestEncoder.pkcs1Pad(DigestEncoder.encodeDigestInfo(tlsServerTempCert.getTbs()), caPrivateKey.getModulus().bitLength() / 8, (byte)1)), caPrivateKey.getModulus().bitLength() / 8);
				tlsServerTempCert.setSignature(signature);
				tlsServerTempCertDer = tlsServerTempCert.encode();
			} catch (Exception x) {
				Logger.logStackTrace(x);
				throw new ParseException("Could not sign the self-signed certificate to fulfill a let's encrypt challenge",0);
			}
		}
		final byte[] tlsServerTempPrivateKeyEnc;
		{
			final byte salt[] = new byte[8];
			RequestContext.getSecureRandom().nextBytes(salt);
			try {
				tlsServerTempPrivateKeyEnc = KeyParser.encryptPrivateKey(tlsServerTempPrivateKey,keyPassword,salt,1<<11);
			} catch (final Exception x) {
				final String errorMessage = "Could not encrypt the private key of the just generated self-signed certificate to fulfill a let's encrypt challenge to the TLS server authenticator";
				Logger.logStackTrace(x);
				throw new ParseException(errorMessage,0);
			}
		}
		try {
			// This uses the local password above, not the configured key password.
			RequestContext.current().getTlsAuthenticator().installCertificate(tlsServerTempPrivateKeyEnc,new byte[][] {tlsServerTempCertDer},keyPassword);
		} catch (Exception x) {
			final String errorMessage = "Could not add the just generated self-signed certificate to fulfill a let's encrypt challenge to the TLS server authenticator";
			Logger.logStackTrace(x);
			throw new ParseException(errorMessage,0);
		}
	}

	/** Reads the Acme server's directory and loads the client account from the
	 * {@link #storageDirectory}, or registers a new account there if none is stored.
	 * See {@link #readDirectory()}. */
	public void checkAccount() throws ParseException, IOException, CryptoException {
		readDirectory();
	}

	/** Remove any local account key or account url file from the {@link #storageDirectory}. */
	public void deleteAccountFiles() {
		// After deletion, a new instance registers a new account. An instance that already holds
		// an account key keeps using it.
		final File acmeAccountKeyProperties = new File(new File(storageDirectory),"acmeAccountPrivKey.pkcs8");
		final File acmeAccountUrlProperties = new File(new File(storageDirectory),"acmeAccountUrl.txt");
		if(acmeAccountKeyProperties.exists())
			acmeAccountKeyProperties.delete();
		if(acmeAccountUrlProperties.exists())
			acmeAccountUrlProperties.delete();
	}
}
