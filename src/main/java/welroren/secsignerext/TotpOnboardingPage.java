package welroren.secsignerext;

import java.awt.image.BufferedImage;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.http.TCPHostPort;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;

/**
 * The REST page of the TOTP onboarding. A read request creates a new TOTP shared secret with its key URI and QR code,
 * an update request verifies a TOTP against that secret and stores the secret for the SecSign ID.
 */
public class TotpOnboardingPage extends RestRequest implements OtpCapable
{
	private static final Set<Integer> onboardingMethods = READ_UPDATE_METHODS;

	/**
	 * Both read and update are handled here: a read creates a secret, an update verifies a TOTP
	 * against it.
	 */
	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return onboardingMethods;
	}

	/** A step of the login: it runs in the login session, before any login. */
	@Override
	protected boolean requiresLogin(Connection connection)
	{
		return false;
	}

	@Override
	protected void handleRequest(RequestContext requestContext, Connection connection)
		throws RestException
	{
		// If the session is already active, missing, or done with onboarding, the only result is a
		// redirect to the root.
		final ServerSession currentSession = getCurrentSession();
		// No data if there is an active session, no session at all or the onboarding is completed.
		if((null != currentSession && currentSession.isActive()) || (null == this.serverSession) || ((OnboardingHandler)this.serverSession).isCompleted())
		{
			// Cleared first so that nothing put into the result earlier goes out with the
			// redirect.
			result.clear();
			result.put("sendredirect", "/");
			return;
		}

		final OnboardingHandler handler = (OnboardingHandler)this.serverSession;
		// Outside the ONBOARDING state for TOTP_WITH_PW, the handler's state result is returned
		// and no secret is created.
		if(!OnboardingHandler.checkState(this.serverSession, OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW))
		{
			result.putAll(handler.getStateResult(OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW));
			return;
		}

		final String userName = handler.getLoginName();
		// Without a login name, no secret is generated and the result has no "totp" entry.
		if(StringUtil.hasText(userName))
		{
			// Always generates a new TOTP shared secret.
			final String secret = Base64Util.encode(generateTotpSecret(userName));
			// The secret is stored on the handler before it goes to the client, so the update
			// request has a secret to verify against.
			handler.storeTotpSecret(secret);
			result.put("totp", createTotpData(secret, handler.getSecSignId(), requestContext, connection));
		}
	}

	/**
	 * Creates a TOTP <code>otpauth</code> key URI and generates the corresponding QR code.
	 *
	 * @param secret The base64 encoded shared secret.
	 * @param secSignId The SecSign ID to create the URI for. Its user name becomes the account part of the URI label.
	 * @param requestContext The current run's context.
	 * @param connection The current transaction's database connection.
	 * @return The key URI and the base64 encoded QR code. Both are empty if no secret is given.
	 *
	 * @throws RestException The public host of the SecSign ID Server is not set.
	 */
	public static Map<String, Object> createTotpData(final String secret,
													 final SecSignID secSignId,
													 final RequestContext requestContext,
													 final Connection connection)
		throws RestException
	{
		String keyUri = "";
		String keyQrCodeBase64 = "";
		// For a null or empty secret, both values stay empty and the public host is never looked
		// up.
		if((null != secret) && !secret.isEmpty())
		{
			final ServerConfig serverConfig = RequestContext.current().getServerConfig();
			final TCPHostPort hostAndPort;
			try { hostAndPort = toHostPort(serverConfig.getPublicHostPort(secSignId.getOrgId())); }
			catch(MalformedURLException mue)
			{
				throw new RestException("Could not create a TOTP QR code since the SecSign ID Server public host is not set: "
										+ mue.getMessage(),
										mue);
			}
			final long start = System.currentTimeMillis();
			final String userName = secSignId.getUserName();
			final String host = hostAndPort.getHostName();
			// The secret is 20 bytes (160 bits) long for SHA-1.
			final Base32Encoder base32Encoder = new Base32Encoder();
			// The label is "host:user" and the issuer repeats the host. For host h and user u the
			// label is "h:u".
			final String host_account = host + ":" + userName;
			// 20 bytes are 160 bits, which is exactly 32 Base32 characters of 5 bits each.
			final byte[] secretRaw = Base64Util.decode(secret);
			// The digits and period must stay equal to the 6 digits and 30-second step in
			// verifyTotp. Otherwise codes from the authenticator never match.
			keyUri = "otpauth://totp/" +
					 host_account +
					 "?secret=" +
					 base32Encoder.encode(secretRaw) +
					 "&issuer=" +
					 host +
					 "&algorithm=" +
					 "SHA1" +
					 "&digits=" +
					 6 +
					 "&period=" +
					 30;

			// A missing QR code is only logged; the key URI is still returned, with an empty
			// image.
			final BufferedImage qrCode = QrCodeGenerator.generate(keyUri);
			if(null == qrCode)
				Logger.logError("Could not generate the TOTP QR code");
			else
			{
				// If encoding fails, the image is reset to "", so the caller gets either a
				// complete base64 string or an empty one.
				try
				{
					keyQrCodeBase64 = Base64Codec.encodeImage(qrCode);
					Logger.logSevere("Generated and encoded TOTP QR code with dimension (" + qrCode.getWidth() + "x" + qrCode.getHeight() + ") in " +
									 (System.currentTimeMillis() - start) + "ms.");
				}
				catch(Exception e) { keyQrCodeBase64 = ""; Logger.logStackTraceWithMessage(e, "Could not convert the TOTP URI QR code to base64."); }

				Logger.logSevere("Got the TOTP QR code for SecSign ID '" + userName + "'");
			}
		}

		// Both keys are always present, empty when there is no secret.
		final Map<String, Object> totp = new HashMap<>();
		totp.put("totpkeyuri", keyUri);
		totp.put("totpqrcodebase64", keyQrCodeBase64);
		return totp;
	}

	/**
	 * The configured public host and port ("host" or "host:port") of the SecSign ID Server; without
	 * a port the HTTPS port.
	 *
	 * @throws MalformedURLException The value is not set or is no host and port.
	 */
	private static TCPHostPort toHostPort(final String publicHostPort) throws MalformedURLException
	{
		if(StringUtil.isNullOrEmpty(publicHostPort))
			throw new MalformedURLException("No public host and port is configured");
		final URL url = new URL("https://" + publicHostPort);
		if(url.getHost().isEmpty())
			throw new MalformedURLException("The public host and port '" + publicHostPort + "' names no host");
		return new TCPHostPort(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort());
	}

	/** The status service of the users, on the current request context. */
	private static UserStatusService getService()
	{
		return new UserStatusService(RequestContext.current(), null);
	}

	private static byte[] generateTotpSecret(final String userName)
	{
		Logger.logNotice("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + userName);
		// 20 bytes (160 bits), the key length for SHA-1.
		final byte[] totpSecret = new byte[20];
		// Filled from the secure random source, never from the user name, which is used only for
		// logging.
		RequestContext.getSecureRandom().nextBytes(totpSecret);
		return totpSecret;
	}

	@Override
	protected void handleUpdate(RequestContext requestContext, Connection connection)
		throws SQLException, ServiceException, RestException
	{
		final OnboardingHandler handler = (OnboardingHandler)this.serverSession;
		if(null == handler)
		{
			result.put("sendredirect", "/");
			return;
		}
		// Same state rule as the read request, so verification happens only during TOTP
		// onboarding.
		if(!OnboardingHandler.checkState(this.serverSession, OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW))
		{
			result.putAll(handler.getStateResult(OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW));
			return;
		}

		// Without a temporary secret there was no earlier read request, so there is nothing to
		// verify against.
		if(StringUtil.isNullOrEmpty(handler.getTempTotpSecret()))
		{
			Logger.logSevere("Login - Onboarding TOTP: There was no temp totp secret assigned to the user '" + handler.getLoginName() +
							 "'. The login can't continue.");
			throw new RestException("This request is not allowed! Error code: LOGIN-RTL-T1");
		}

		final String totp = getRequestParam("otp");
		final String totpSecret = handler.getTempTotpSecret();
		if(StringUtil.isNullOrEmpty(totp))
			throw new RestException(ErrorCatalog.format(this.getLanguageCode(), 50004031), 500);

		final boolean stepupSuccess;
		SecSignID secsignid = handler.getSecSignId();
		try
		{
			final String lastRequestHost;
			final String host = this.getBaseUrl();
			// The base URL is cut to its first 255 characters; a 300-character URL keeps 255.
			if(host.length() > 255)
				lastRequestHost = host.substring(0, 255);
			else
				lastRequestHost = host;
			final InetAddress ipAddr = this.getClientAddress();

			// Every exception, including a locked ID, a licence failure or a logging failure,
			// reaches the client as a 500 RestException.
			stepupSuccess = verifyTotp(totpSecret,
										secsignid,
										totp,
										ipAddr != null ? ipAddr.getHostAddress() : null,
										lastRequestHost,
										getRequest().getUserAgent(),
										handler.getTotpDrift(),
										requestContext,
										connection);
		}
		catch(Exception e)
		{
			Logger.logError("Cannot validate TOTP");
			throw new RestException(e.getMessage(), 500, e);
		}

		// The secret is persisted only after a successful check, and before the profile load and
		// completeStep. A wrong TOTP only sets "errormsg" and does not call completeStep.
		if(stepupSuccess)
		{
			updateTotpSecret(totpSecret, handler.getSecSignId(), requestContext, connection);
			// The profile goes to the client as JSON text in "secsignidinfo".
			final String secsignIdInfo = JsonWriter.toJson(IdProfileDao.toMap(loadIdProfile(handler.getSecSignId().getUserName(), true, requestContext, connection)));
			result.putAll(handler.completeStep(OnboardingHandler.SessionState.ONBOARDING, LoginMethod.TOTP_WITH_PW, secsignIdInfo, this, requestContext, connection));
		}
		else
			result.put("errormsg", "The provided TOTP is not valid!");
	}

	/**
	 * Updates the TOTP shared secret in the database. A null or empty secret removes the current shared secret
	 * from the SecSign ID.
	 *
	 * @param secret base64 encoded representation of the shared secret of the TOTP algorithm (byte array).
	 * @param secsignid The SecSign ID that will have the new TOTP shared secret.
	 * @param requestContext The current run's context.
	 * @param connection The current transaction's database connection.
	 *
	 * @throws RestException The update failed or did not change exactly one row.
	 */
	public void updateTotpSecret(final String secret,
								 final SecSignID secsignid,
								 final RequestContext requestContext,
								 final Connection connection)
		throws RestException, SQLException, ServiceException
	{
		Logger.logInfo("Updating the TOTP shared secret of the SecSign ID '" + secsignid.getUserName() + "'.");
		final PasswordService secsignBl = new PasswordService(requestContext, this.getRequestContext());
		final SecSignID query = new SecSignID();
		query.setId(secsignid.getId());

		final SecSignID update = new SecSignID();
		// For a null or empty secret the attribute is only selected and given no value; this is
		// the removal case of this method.
		if(StringUtil.isNullOrEmpty(secret))
			update.setSelectedAttributes("totpSecret");
		else
			update.setTotpSecret(secret);
		final long changed;
		try { changed = secsignBl.updateMatching(update, query, connection); }
		catch(DatabaseException dbe)
		{
			throw new RestException("Failed to update the shared TOTP secret of SecSignID '" +
									secsignid.getUserName() +
									"': " +
									dbe.getMessage(),
									500,
									dbe);
		}
		// The query is by ID, so exactly one row must change; both 0 and more than 1 are rejected.
		if(1 != changed)
		{
			throw new RestException("The update of the shared TOTP secret of SecSignID '" +
									secsignid.getUserName() +
									"' changed " +
									changed +
									" rows in the database instead of 1.",
									500);
		}
	}

	/**
	 * Checks a TOTP against the given shared secret within the configured clock drift window and logs the attempt
	 * in the database.
	 *
	 * @param totpSecret base64 encoded shared secret.
	 * @param secsignid The SecSign ID that presented the TOTP.
	 * @param totpProvided The TOTP the client presented.
	 * @param hostName The client's IP address.
	 * @param lastRequestHost The base URL of the request.
	 * @param lastRequestClient The client's user agent.
	 * @param timeDrift The known clock drift of the client.
	 * @param requestContext The current run's context.
	 * @param connection The current transaction's database connection.
	 * @return <code>true</code> if the TOTP value the client provided is valid.
	 * @throws EmailPatternException The SecSign ID is locked, the licence check failed or the attempt could not be logged.
	 * @throws RestException A REST problem occurred.
	 */
	public static boolean verifyTotp(final String totpSecret, final SecSignID secsignid,
				final String totpProvided,
				final String hostName, final String lastRequestHost, final String lastRequestClient, final Long timeDrift,
				final RequestContext requestContext, final Connection connection)
		throws EmailPatternException,
			   RestException
	{
		// Lock states 2 and 3 abort before any TOTP check, and no use is logged for them.
		final int lockState = getService().getLockState(secsignid, connection);
		if(2 == lockState)
			throw new EmailPatternException("SecSign ID is locked!", 11);
		else if(3 == lockState)
			throw new EmailPatternException("SecSign ID is irrecoverably locked!", 18);

		final String svc = "SecSign ID REST";
		final String plugin = "SecSign ID Server";
		boolean success = false;
		final byte[] totpSecretDecoded = (null == totpSecret) ? null : Base64Util.decode(totpSecret);
		if(null != totpSecretDecoded)
		{
			final int digits = 6;
			// Whole seconds since the Unix epoch; e.g. 1,700,000,010 s gives time step 56,666,667.
			final long unixSecondsAtUnixEpoch = System.currentTimeMillis() / 1000;

			// The counter is the current Unix time divided by the period of 30 seconds.
			final long timestep = unixSecondsAtUnixEpoch / 30;

			// Since the client can have the wrong clock it may generate a TOTP that seems to be from the past or the future.
			// TOTPs within the configured window around the current time step are accepted.
			final int windowSize = requestContext.getServerConfig().getTotpDriftWindow();

			// 2·windowSize+1 steps are tried; a window of 1 accepts the previous, current and next
			// 30-second code.
			for(long timestepPastOrFuture = timestep-windowSize; timestepPastOrFuture <= timestep+windowSize; timestepPastOrFuture++)
			{
				final String totpGeneratedOnServer = TotpGenerator.generate(totpSecretDecoded, timestepPastOrFuture, digits);
				// The comparison is on the server's code, so a null TOTP simply never matches.
				if(totpGeneratedOnServer.equals(totpProvided))
				{
					Logger.logSevere("The TOTP presented by the client for SecSign ID '" +
									 secsignid.getUserName() +
									 "' for the temporary TOTP secret is accepted.");
					success = true;
					break;
				}
			}

			if(!success)
			{
				Logger.logError("The TOTP presented by the client for SecSign ID '" +
								secsignid.getUserName() +
								"' is not valid. The client's clock drift may be too large.");
			}
		}
		else
		{
			Logger.logError("The TOTP presented by the client for SecSign ID '" +
							secsignid.getUserName() +
							"' cannot be valid because this SecSign ID does not have a TOTP shared secret at all.");
		}

		// One use row is written for every attempt that reaches this point: type 35 on success, 36
		// on failure.
		final Date creationTime = new Date();

		final SecSignIdUseDao useDao = new SecSignIdUseDao(requestContext, null);
		SecSignIDUse use = new SecSignIDUse();
		use.setCreatedDate(creationTime);
		use.setSecSignIdId(secsignid.getId());
		if(success)
		{
			// The licence is checked only after a correct TOTP. Failing it throws code 37 before
			// the last login and the use row are written.
			try{ LicenceManager.getInstance().checkOption(); }
			catch(LicenceException le)
			{
				throw new EmailPatternException("Could not approve the TOTP log-in due to a license problem: " + le.getMessage(),
												37,
												le);
			}
			// The login is recorded by the use row below (dated creationTime); the SecSign ID has no
			// last-login column of its own.
			use.setSecSignIDUseTypeId(35L);
		}
		else
			use.setSecSignIDUseTypeId(36L);

		use.setServiceIpAddr(hostName);
		use.setServiceStatedAddr((String)null);
		use.setServiceType(svc);
		use.setPluginName(plugin);
		use.setBrowserIpAddr(hostName);
		use.setBrowserUserAgent(lastRequestClient);
		// If the insert fails, even a correct TOTP ends in code 10 instead of returning true.
		try{ useDao.insertUse(use, connection); }
		catch(Exception e)
		{
			throw new EmailPatternException("Could not log the " +
											(success ? "successful" : "failed") +
											" TOTP login in the database: " +
											e.getMessage(),
											10,
											e);
		}

		return success;
	}

	/**
	 * Deletion is never allowed on this page.
	 */
	@Override
	protected void handleDelete(RequestContext requestContext, Connection connection)
		throws RestException
	{
		throw methodNotAllowed();
	}
}
