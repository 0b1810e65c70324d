/*
 * Serves a public self sign-up REST endpoint. A read prepares or restores a sign-up session and
 * tells the client what to show, possibly after a detour through an external eID identification.
 * An update either files an email-based invite or sign-up request, or turns the session and
 * request values into a new or reused user ID. The inherited serverSession field is the shared
 * state: handleRequest and loadInviteFromSecret set it, while handleUpdate and createSecSignId
 * read it as a SignUpSession, so completing a sign-up needs an earlier read that opened that
 * session. Account creation writes the profile, extra person data, group memberships, password and
 * status, in that order.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.IdProfile;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserGroup;

public class SignUpPage extends RestRequest implements OtpCapable
{
	/**
	 * Base path of this page, used as the return destination both for the eID detour and for a
	 * failed eID check; the invite secret is appended to it when present.
	 */
	public static String signupUrl = "/rest/onboarding/v1/Signup";
	
	/**
	 * Reads and updates are served, and getAllowedMethods hands this set back; delete is refused
	 * separately in handleDelete.
	 */
	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods()
	{
		return SignUpPage.allowedMethods;
	}

	/** The sign-up page is public: it opens its own sign-up session. */
	@Override
	protected boolean requiresLogin(final Connection p_con)
	{
		return false;
	}

	/**
	 * Decides what the sign-up page shows and sets up the session that a later update needs; every
	 * path ends either in a redirect, an error message or data in result.
	 */
	@Override
	protected void handleRequest(final RequestContext p_requestContext, final Connection p_con) throws SQLException, ServiceException, RestException
	{
		// A caller who already has an active session gets only a redirect to the root, and
		// clearing result first makes that redirect the whole reply.
		ServerSession session = getCurrentSession();
		if (session != null && session.isActive())
		{
			result.clear();
			result.put("sendredirect", "/");
			return;
		}
		
		// An onboarding session of another kind is dropped, so the checks below treat the request
		// as session-less and may open a fresh sign-up session.
		if (serverSession instanceof OnboardingHandler && !(serverSession instanceof SignUpSession))
		{
			serverSession.invalidate();
			serverSession = null;
		}
		
		final String sendRedUrl = getRedirectUrl();
		final Long orgId = getOrgId3();
		// The public config may be null; that only matters further down when neither a secret nor
		// an active session is present.
		final SignUpConf signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).getPublicSignUpConfig(orgId);
		
		EidIdentity eIdAuth = null;
		
		// Because && binds tighter than ||, the eID detour runs with no session and a config when
		// either eID ident is active and allowsEidSignup agrees, or extspusr is present on its
		// own.
		if (this.serverSession == null && signUpConf != null && 
				(ObjectUtils.isTrue(signUpConf.geteIdIdentActive()) && allowsEidSignup(signUpConf) || hasRequestParam("extspusr")))
		{
			// First pass without eidSessionId: the destination is this page plus the encoded
			// secret, so the invite survives the round trip, and the reply is only a redirect to
			// the eID service.
			if (!hasRequestParam("eidSessionId"))
			{
				// EID SessionId Not Set
				String destination = signupUrl;
				String tmp = getRequestParam("secret");
				if (StringUtil.hasText(tmp))
				{
					destination += "?secret=" + StringUtil.urlEncode(tmp);
				}
				
				// redirect to eid service with sign up
				EidServerSession eidServ = EidRequestSender.send(
						this, 
						null, 
						SignUpItemDao.toAuthnRequest(signUpConf),
						destination, 
						"71000418", 
						p_con);
				result.put("sendredirect", eidServ.getRedirectUrl());
				return;
			}
			
			// EID SessionId is set -> check session
			String eidSess = getRequestParam("eidSessionId");
			// Second pass: the eID session is looked up by its id within the org, and the cast
			// assumes any session found under that id is an EidServerSession.
			final EidServerSession eidSessionServer = (EidServerSession) SessionServer.getInstance().findSession(eidSess, getOrgId3());
	
			// A missing or unfinished eID session sends the user back to this page with the secret
			// kept, so the next read without eidSessionId starts the eID detour again.
			if (eidSessionServer == null || eidSessionServer.getProcessState() != EidProcessState.SUCCESSFUL)
			{
				String destination = signupUrl;
				String tmp = getRequestParam("secret");
				if (StringUtil.hasText(tmp))
				{
					destination += "?secret=" + StringUtil.urlEncode(tmp);
				}
				result.put("sendredirect", destination);
				return;
			}
			
			// The authenticator is held in eIdAuth and only stored on the sign-up session at the
			// end of this method, after the session has been loaded or opened below.
			eIdAuth = eidSessionServer.getAuthenticator();
		}
		
		// A secret takes priority over any existing session: the invite it names replaces
		// serverSession.
		if (this.hasRequestParam("secret"))
			loadInviteFromSecret(orgId, p_requestContext, p_con);
		else
		{
			SignUpSession signupSess = null;
			// The cast relies on the reset above, which removed every onboarding session that is
			// not a SignUpSession.
			if (this.serverSession != null && this.serverSession.isActive())
				signupSess = (SignUpSession) this.serverSession;
			
			if (signupSess == null)
			{
				if (signUpConf == null)
				{
					Logger.debug("Signup: No public signup config found.");
					throw new RestException("This request is not allowed! No public signup config found. Error code: LOGIN-RTL-S1");
				}
				
				// A user returning from an external eID ident gets a new session marked as an
				// external user, with the email taken straight from the request.
				if (this.hasRequestParam("extspusr"))
				{
					Logger.debug("Signup - SignPortal: A user arrived after finishing an eID ident. Setting up a session to allow the setup of a new account.");
	
					signupSess = (SignUpSession) this.openSession(null, null, 16, true);
					signupSess.initSignUp(null, null, null, orgId, null);
					signupSess.setExternalUser(true);
					signupSess.setEmail(getRequestParam("email"));
					signupSess.setSignUpConf(signUpConf);
	
					this.serverSession = signupSess;
					registerSession(signupSess.getSession());
				}
				else
				{
					// The public path value chooses the reply: 1 opens a sign-up session at once,
					// 2 asks the client for an email to send an invite to, 3 asks for an email and
					// marks it as a request, and any other value reports an expired invite.
					switch (signUpConf.getPubSignUpPath().intValue())
					{
					case 1:
						Logger.debug("Signup: No signup session for requstand  public page is active. Will show the view for the user to set up a SecSign ID.");
	
						signupSess = (SignUpSession) this.openSession(null, null, 16, true);
						signupSess.initSignUp(null, null, null, orgId, null);
	
						signupSess.setSignUpConf(signUpConf);
	
						this.serverSession = signupSess;
						registerSession(signupSess.getSession());
						break;
	
					case 2:
						Logger.debug("Signup: No signup session for request and two step signup is active. Request an email adress to send an invite to.");
						result.put("sendemail", Boolean.TRUE);
						break;
	
					case 3:
						Logger.debug("Signup: No signup session for request and request based signup is active. Request an email adress to request an invite for.");
						result.put("sendemail", Boolean.TRUE);
						result.put("signuprequest", Boolean.TRUE);
						break;
	
					default:
						// The longer message, which also says public sign-up is disabled, is shown
						// only when the user config enables clearer errors.
						boolean showFullError = loadUserConfig(getOrgId3(), p_requestContext).getShowClearerErrors();
						Logger.debug(
								"Signup: No signup session found. And public signup is disabled. "
								+ "Possibly called with an expired signup invite.");
						String errorMsg = showFullError ?
								"Public signup is disabled and your SignUp invite has expired. Please request another invite." :
								"Your SignUp invite has expired.";
	
								result.put("errormsg", errorMsg);
								// Returning here also skips the redirect target and authenticator
								// steps at the end of the method.
								return;
					}	
				}
				
			}				
			else
			{
				// An existing session is echoed back: the saved email, whether a password field is
				// needed for it, and the configured items as maps.
				Logger.debug("A valid signup session was found. Return known account values.");
				String savedEmail = signupSess.getEmail();
				SignUpConf sCfg = signupSess.getSignUpConf();
				result.put("email", savedEmail);
				result.put("showpwd", SignUpConfigService.isPasswordRequired(sCfg, savedEmail));
				if (sCfg.getSignUpItems() != null)
				{
					List<SignUpItem> items = sCfg.getSignUpItems();
					if (!items.isEmpty())
					{
						List<Map<String, Object>> itemMaps = new LinkedList<>();
	
						// Properties are filled before presets. When the session holds an email
						// and different addresses are not enabled, the email field is locked; for
						// example, an invite for "a@x" with enableDiffMail unset gives an
						// immutable email item preset to "a@x".
						for (SignUpItem si : items)
						{
							// set property values of items like required
							SignUpItemDao.fillItemProperties(si, p_requestContext, p_con);
							
							if (si.getColumnName().equals("email"))
							{
								/* Set the saved email address as the preset value. */
								si.setPresetValue(savedEmail);
								/*
								 * An invited e-mail address can't be changed unless the configuration
								 * allows a different e-mail address.
								 */
								if (StringUtil.hasText(savedEmail) && ObjectUtils.isNotTrue(sCfg.getEnableDiffMail()))
								{
									si.setImmutable(Boolean.TRUE);
								}
							}
							if (si.getColumnName().equals("firstname"))
								if (StringUtil.hasText(signupSess.getGivenName()))
									si.setPresetValue(signupSess.getGivenName());
							if (si.getColumnName().equals("lastname"))
								if (StringUtil.hasText(signupSess.getLastname()))
									si.setPresetValue(signupSess.getLastname());
						}
						// eID values are applied to the same item objects after the presets and
						// before the conversion to maps, so the client sees whatever that call
						// leaves in them.
						EidIdentity ident = signupSess.getAuthenticator();
						if (ident != null)
							SignUpItemDao.applyAuthenticatorValues(ident, items);
						for (SignUpItem si : items)
							itemMaps.add(toSignUpItemMap(si));
						// Items go out as an array of maps, in the order the config lists them.
						result.put("signupitems", itemMaps.toArray());
					}
				}
			}
		}
		
		// The redirect target is stored on whichever onboarding session this request ended with,
		// including one created from an invite secret.
		if (StringUtil.hasText(sendRedUrl))
		{
			if (this.serverSession instanceof OnboardingHandler)
				((OnboardingHandler) this.serverSession).setRedirectTarget(sendRedUrl);
		}
		
		// The eID authenticator is stored only on a SignUpSession. For extspusr the redirect
		// target is built before reset; for example, redirect "/app" and eidSessionId "42" give
		// "/app?eidSessionId=42".
		if (this.serverSession != null && this.serverSession instanceof SignUpSession && eIdAuth != null)
		{
			SignUpSession session2 = (SignUpSession) this.serverSession;
			session2.setAuthenticator(eIdAuth);
			
			/* If user data arrives from external signup process, this method has to reset the signup session */
			if (this.hasRequestParam("extspusr"))
			{
				final String redTarget = getRequestParam("redirect");
				session2.setRedirectTarget(redTarget + "?eidSessionId=" + getRequestParam("eidSessionId"));
				session2.reset();
			}
		}
	}
	
	/**
	 * Whether an eID ident may precede the sign-up with the given configuration.
	 */
	private final boolean allowsEidSignup(final SignUpConf signUpConfig)
	{
		// A secret means an invited sign-up, which permits eID regardless of the path. Otherwise
		// only path 1 does; 2, 3 and every other value return false.
		if (this.hasRequestParam("secret"))
			return true;

		final int publicSignUpPath = signUpConfig.getPubSignUpPath().intValue();
		switch (publicSignUpPath)
		{
		case 1:
			return true;
		case 2:
		case 3:
			return false;
		default:
			return false;
		}
	}
	
	/**
	 * Handles two kinds of update. The "email" URL parameter files an invite or a sign-up request
	 * and never touches the session; any other update completes the sign-up from the session
	 * opened by an earlier read.
	 */
	@Override
	protected void handleUpdate(RequestContext p_requestContext, Connection p_con) throws SQLException, ServiceException, RestException
	{
		Long orgId = getOrgId3();
		
		// Create signup request
		if (hasUrlParams() && getParamAt(0).equalsIgnoreCase("email"))
		{
			String email = getRequestParam("email");

			final SignUpConf signUpConfig = ServiceLocator.getInstance().getService(SignUpConfigService.class).getPublicSignUpConfig(orgId);
			// Path defaults to 0 when the config or its path is missing, so neither branch runs
			// and the call returns having done nothing.
			int pubSignUpPath = 0;
			if (signUpConfig != null && signUpConfig.getPubSignUpPath() != null)
			{
				pubSignUpPath = signUpConfig.getPubSignUpPath().intValue();
			}
			
			if (pubSignUpPath == 2)
			{
				try
				{
					// Any ServiceException raised in this block, whether from the parameter check
					// or from sending the invite, reaches the client as a 400 error.
					requireParams("email", "givenname", "lastname");
					String givenName = getRequestParam("givenname");
					String familyName = getRequestParam("lastname");
					String title = getRequestParam("title");

					AddressTO addTO = new AddressTO(email, givenName, familyName, title);
					// A single address is invited through SignUpResource under the public config's
					// id, as an admin invite would be.
					List<AddressTO> addrs = Collections.singletonList(addTO);
					createRequest(SignUpResource.class, this)
						.sendInvites(
								addrs, 
								signUpConfig.getId(), 
								orgId, 
								p_requestContext, 
								p_con);
				} catch (ServiceException e) {
					throw new RestException("Signup: Server will not start a two step signup process. Please provide " + 
							"email, firstname and lastname to start the SignUp process. Error code: LOGIN-RTL-S3", 400, e);
				}
			} 
			else if (pubSignUpPath == 3)
			{
				// A sign-up request needs only the email, unlike path 2 which also needs the given
				// name and last name.
				if (StringUtil.isNullOrEmpty(email)) {
					throw new RestException("Server will not create a signup request. There was no email provided! " +
							"Please provide an email to create a SignUp request. Error code: LOGIN-RTL-S3", 400);
				}
				DaoFactory.getDao(SignUpInviteDao.class).createSignUpRequest(
						email,
						signUpConfig.getId(),
						this.getOrgId3(),
						p_con);
			}
			return;
		}
		
		// The session must be the SignUpSession an earlier read opened; without one, the error
		// message is put in result and the request fails.
		SignUpSession session = (SignUpSession) this.serverSession;
		
		if (session == null)
		{
			this.result.put("errormsg", "Please try reloading the page or follow your invitiation link again. If the error persists, " + 
					"contact your admin!");
			throw new RestException("Signup: This request is not allowed! No signup session provided. " +
					"Please try reloading the page or follow your invitiation link again. If the error persists, " + 
					"contact your admin! Error code: LOGIN-RTL-S4");
		}
		
		String email = getRequestParam("email");
		
		SignUpConf signUpConfig = session.getSignUpConf();
		// Once the sign-up is done, the org's login sign-up config replaces the session's.
		// createSecSignId makes the same switch, so both steps work from the same config.
		if (session.isSignUpDone())
		{
			signUpConfig = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadLoginSignupConfig(orgId);
		}
		
		// Required names are the mandatory items plus "password" when the config asks for one for
		// this email.
		List<String> requiredParams = signUpConfig.getMandatorySignUpItems();
		// if a password is requested -> add required param here
		if(SignUpConfigService.isPasswordRequired(signUpConfig, email))
		{
			requiredParams.add("password");
		}
		
		String[] requiredArr = requiredParams.toArray(new String[requiredParams.size()]);
		// When hasAllRights rejects the required names, the call still passes if either the eID
		// identity or the session supplies every missing value. For example, with firstname and
		// password missing, both helpers return false for "password", and the error lists
		// "[firstname, password]".
		if(requiredArr != null && !this.hasAllRights(requiredArr))
		{
			String requestedParams = Arrays.toString(requiredArr);
			var missingParams = requiredParams.stream().filter(p -> !hasRequestParam(p)).collect(Collectors.toList());
			
			if(!hasRequiredProfileValues(session.getAuthenticator(), missingParams) &&
					!hasRequiredSessionValues(missingParams, session))
			{
				// The substring strips the brackets of Arrays.toString, so "[email, firstname]"
				// becomes "email, firstname".
				this.result.put("errormsg", "Not all values set! The values " + requestedParams.substring(1, requestedParams.length() - 1)
					+ " MUST be provided! The following values were not provided: " +
						Arrays.toString(missingParams.toArray(new String[0])));
				return;
			}

		}
		
		/*
		 * If there is an e-mail address saved in the session and the provided e-mail
		 * address is different to the saved one
		 */
		if (StringUtil.hasText(session.getEmail())
				&& !StringUtil.equalsIgnoreCaseNullable(email, session.getEmail()))
		{
			Logger.info(
					"Signup: The user that got invited using the e-mail '" + session.getEmail()
							+ "' is using the e-mail '" +
							email
							+ "' instead to signup.");
			/* If the administrator has not allowed a different e-mail address. */
			if (ObjectUtils.isNotTrue(signUpConfig.getEnableDiffMail()))
			{
				throw new RestException("The provided e-mail is not identical to the e-mail that got invited!");
			}
			if (StringUtil.isNullOrEmpty(email))
			{
			}
		}

		// Build the username from the configured sign-up items.
		String[] userFieldNames = signUpConfig.getValueNamesOfSignUpItemsForUsername();
		// The username is the request values of the configured fields joined in order, with absent
		// ones skipped; firstname "Ann" and lastname "Lee" give "AnnLee", which createSecSignId
		// lowercases to "annlee".
		StringBuilder secsignidBuilder = new StringBuilder();

		for (String fieldname : userFieldNames)
		{
			String val = getRequestParam(fieldname);
			if (val != null)
				secsignidBuilder.append(val);
		}

		String name = secsignidBuilder.toString();
		SecSignID existing = findSecSignId(name, false, p_requestContext, p_con);

		// A taken name is refused unless ID reuse is enabled; in that case createSecSignId updates
		// the existing ID instead of creating one.
		if (existing != null && !signUpConfig.getEnableIdReuse())
		{
			Logger.error("Signup: The user tried to create a SecSignID that already exists!");
			this.result.put("errormsg", "This username is not available!");
			return;
		}

		try
		{
			// A name rejected by the username rules gets the same message as a taken name, so the
			// reply never tells the two cases apart.
			getAuthService().checkUsernameAllowed(name, orgId, p_con);
		} catch (EmailPatternException e)
		{
			Logger.error("Signup: The user tried to create a SecSignID with a name that is not allowed! Name: " + name);
			this.result.put("errormsg", "This username is not available!");
			return;
		}

		// The map returned here is not used; the ID is read again so the steps below work with the
		// stored record.
		this.createSecSignId(name, orgId, null, null, p_requestContext, p_con);
		SecSignID secSignID = this.findSecSignIdChecked(name, orgId, true, false, p_requestContext, p_con);

		// Set the state of the SignUpInvite to 'IN_ONBOARDING', so the link of the invitation
		// can be used as an onboarding link for the user.
		if (session.getSignUpConfId() != null && secSignID != null)
		{
			// The session's getSignUpConfId value serves as the invite id here, just as it does in
			// createSecSignId and describeInviteSource.
			final Long inviteId = session.getSignUpConfId();
			final SignUpInviteDao inviteDao = DaoFactory.getDao(SignUpInviteDao.class);
			inviteDao.setInOnboarding(secSignID.getUserIdId(), inviteId, orgId, p_con);

			Logger.debug(
					"SignUp: The SignUpInvite state was changed to 'IN_ONBOARDING'. Now the link of the invitation can be used as an onboarding link for the user: "
					+ name);
		}
		
		
		// User Type assignment (only in invite situations):
		if (secSignID != null && session.getUserTypeId() != null)
		{
			// The user type is assigned using the session's created date, and a
			// SignerActionException is passed on wrapped in a RestException.
			Logger.debug("Signup: Assigning contingent user type that was set by the admin in the invitation");
			try
			{
				ServiceLocator.getInstance().getService(UserContingentManager.class).assignUserType(
						secSignID.getUserIdId(),
						secSignID,
						session.getUserTypeId(),
						session.getCreatedDate(),
						this.getOrgId3());
			}
			catch (SignerActionException e)
			{
				throw new RestException(e);
			}
		}


		// When the lookup gives null, the invite and user type steps above skip themselves, and
		// the request ends here with a server error.
		if (secSignID == null)
		{
			this.result.put("error", "Couldn't create the SecSignID!");
			throw this.serverError("Failed to create the new SecSignID!");
		}
		
		final UserConfig userConf = loadUserConfig(orgId, p_requestContext);
		// completeSignUp always runs. If the initial status is 0, the client gets only
		// userinactive and not the completion data.
		final Map<String, Object> hashMap = session.completeSignUp(secSignID, this, p_requestContext, p_con);

		final Integer initSecSignStatus = userConf.getInitSecSignStatus();
		if (initSecSignStatus != null && initSecSignStatus.intValue() == 0)
		{
			result.put("userinactive", true);
		}
		else
		{
			this.result.putAll(hashMap);
		}
	}
	
	@Override
	protected void handleDelete(RequestContext p_requestContext, Connection p_con) throws RestException
	{
		// Delete is refused unconditionally.
		throw methodNotAllowed();
	}
	
	private final void loadInviteFromSecret(final Long p_orgId, final RequestContext p_requestContext, final Connection p_con) throws RestException
	{
		// The caller only comes here when the secret parameter is present, so the 400 is reached
		// only if that parameter's value reads as null.
		final String secret = this.getRequestParam("secret");
		if (secret == null)
			throw new RestException("No secret provided!", 400);
		
		try
		{
			Logger.debug("Will check if there is any signup invite for this otp");
			
			// Every exception in this try, including the RestException for an unknown secret,
			// leaves as a 500 carrying "Failed to validate signup invite!".
			final SignUpInvite invite = DaoFactory.getDao(SignUpInviteDao.class).findBySecret(secret, p_orgId, p_con);
			
			if (invite == null)
			{
				throw new RestException("Failed to find the invite belonging to this code!");
			}
			
			Logger.debug("Found signup invite for provided secret");
			
			// The factory may return null for an expired invite. serverSession is then cleared and
			// an error message is returned instead of registering a session.
			final OnboardingHandler inviteSess = (OnboardingHandler) SignUpSessionFactory.createSessionFromInvite(
					invite,
					this,
					p_requestContext,
					p_con);
			this.serverSession = inviteSess;
			if (inviteSess != null)
				registerSession(inviteSess.getSession());
			else
				this.result.put("errormsg", "This invite expired, please try again.");
			
			// Invites that open a non-sign-up onboarding session return that session's onboarding
			// data directly; null fails the instanceof check and is skipped.
			if (inviteSess instanceof OnboardingHandler && !(inviteSess instanceof SignUpSession))
				this.result.putAll(inviteSess.getOnboardingData(null, null, null, this, p_requestContext, p_con));
		}
		catch (Exception e)
		{
			throw new RestException("Failed to validate signup invite!", 500, e);
		}
	}
	
	/**
	 * Creates the SecSign ID <code>p_secsignid</code>, or updates it if it already exists, and stores the
	 * profile values of the sign-up.
	 * 
	 * @param p_secsignid - The new secsignid value
	 */
	private final Map<String, Object> createSecSignId(String p_secsignid, Long orgId, byte[] p_publicKey, String p_terminalId, RequestContext p_rc,
			Connection p_con) throws RestException
	{
		try
		{
			// The name is lowercased before any other step. An empty name raises a 400, but the
			// catch below re-wraps it, so it reaches the caller as a 500.
			String secSignId = p_secsignid.toLowerCase();
			if (StringUtil.isNullOrEmpty(secSignId))
			{
				throw new RestException("Cannot create a SecSignID with empty username.", 400);
			}
			
			SignUpSession signUpSess = (SignUpSession) this.serverSession;
			SignUpInvite invite = null;
			// The invite is loaded only when the session carries an invite id; it is used later to
			// mark the email as verified.
			if (signUpSess.getSignUpConfId() != null)
				invite = DaoFactory.getDao(SignUpInviteDao.class).findById(signUpSess.getSignUpConfId(), p_con);
			
			SignUpConf signUpConfig = signUpSess.getSignUpConf();
			if (signUpSess.isSignUpDone())
			{
				signUpConfig = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadLoginSignupConfig(orgId);
			}

			if (signUpConfig == null)
				throw new RestException("Failed to load signup config!", 500);
			
			Logger.info("Create SecSign ID with new name '" + secSignId + "'.");
			// The profile starts from the request values. Blank email and names are filled from
			// the session, and after that any eID authenticator values are applied.
			IdProfile idDat = this.buildIdProfile((Collection<String>) null);
			if (StringUtil.isNullOrEmpty(idDat.getEmailAddress()))
			{
				idDat.setEmailAddress(signUpSess.getEmail());
			}
			if (StringUtil.isNullOrEmpty(idDat.getFirstName()))
			{
				idDat.setFirstName(signUpSess.getGivenName());
			}
			if (StringUtil.isNullOrEmpty(idDat.getLastName()))
			{
				idDat.setLastName(signUpSess.getLastname());
			}
			
			if (signUpSess.getAuthenticator() != null)
				SignUpItemDao.fillProfile(idDat, signUpSess.getAuthenticator());
			
			SecSignID existing = this.findSecSignId(secSignId, false, p_rc, p_con);
			
			// This check compares exactly, so "A@x" against a session email of "a@x" gives false,
			// while the invite check below ignores case.
			boolean hasSameEmail = Objects.equals(idDat.getEmailAddress(), ((SignUpSession) this.serverSession).getEmail());
			// A new ID gets its profile saved without a user id and is created with a described
			// source; an existing ID gets its profile saved under its own user id instead.
			if (existing == null)
			{
				DaoFactory.getDao(DuplCheckConfDao.class).saveIdProfile(
						idDat,
						null,
						orgId,
						p_con);
				
				
				String inviteSource = describeInviteSource(signUpSess.getSignUpConfId(), p_rc, p_con);
				
				NamedNumber creationSource = new NamedNumber(1, inviteSource);
				new UserIdManager(p_rc, getRequestContext()).createSecSignIdUser(
						secSignId,	
						null,
						orgId, 
						idDat, 
						hasSameEmail, 
						p_publicKey, 
						p_terminalId, 
						creationSource,
						p_con);
				
				Logger.info("Created SecSign ID with username '" + secSignId + "' in org '" + p_rc.getOrgName(orgId, p_con) + "'.");
			}
			else
			{
				ServerSession current = this.getCurrentSession();
				String setBy = current != null ? current.getUserName() : null;
				

				DaoFactory.getDao(DuplCheckConfDao.class).saveIdProfile(
						idDat,
						existing.getUserIdId(),
						orgId,
						p_con);
				// For a reused ID, an email equal to the session's email is marked verified.
				if (hasSameEmail && idDat.getEmailAddress() != null)
					idDat.setEmailAddressVerifd(Boolean.TRUE);
				
				Logger.info("Reused SecSign ID with username '" + secSignId + "' for the SignUp, set by '" + setBy + "'.");
			}

			final Map<String, Object> hashMap = new HashMap<>();
			hashMap.put("secsignid", secSignId);


			/* Mark the e-mail address as verified if it is the invited one. */
			if (invite != null)
			{
				if (StringUtil.equalsIgnoreCaseNullable(
						idDat.getEmailAddress(),
						invite.getEmailAddress()))
				{
					idDat.setEmailAddressVerifd(Boolean.TRUE);
					Logger.info("Setting the e-mail address as confirmed for SecSign ID  '" + existing + "'.");
				}
			}
			
			/* Update the ID profile. */
			final SecSignID createdOrExisting = this.findSecSignIdChecked(secSignId, orgId, true, false, p_rc, p_con);
			final IdProfile newProfile = new IdProfile();
			newProfile.setUserIdId(createdOrExisting.getUserIdId());
			DaoFactory.getDao(IdProfileDao.class).updateProfile(idDat, newProfile, p_con);

			// Items whose column starts with "ext_" carry extra person data, and the number after
			// the prefix is the memory id; "ext_7" stores the request value under 7. A non-numeric
			// suffix makes parseInt throw, which the catch turns into a 500.
			List<SignUpItem> memoryItems = signUpConfig.getSignUpItems().stream()
							.filter(e -> e.getColumnName().startsWith("ext_"))
							.collect(Collectors.toList());
			
			if(memoryItems != null && !memoryItems.isEmpty())
			{
				for(SignUpItem item : memoryItems)
				{
					String colName = item.getColumnName();
					
					if (hasRequestParam(colName))
					{
						int memoryId = Integer.parseInt(colName.substring(4));
						String val = getRequestParam(colName);
						
						PasswordService idBl = DaoFactory.getDao(PasswordService.class);
						
						idBl.setExtPersonDataValues(
								createdOrExisting.getName(), 
								getOrgId3(), 
								memoryId, 
								new String[] {val}, 
								p_con);
					}
				}
			}

			// Each group set is applied with existing memberships kept, so the second call reads
			// the memberships after the first one wrote them and keeps them.
			final Set<Long> pushAssgndGrps = ServiceLocator.getInstance().getService(SignUpConfigService.class).getUserGroupIds(signUpConfig);
			if (!pushAssgndGrps.isEmpty())
				/* There is a push group assigned to the configuration. */
				/*
				 * The user also stays member of all his non-Anonymous user groups
				 */
				this.setUserGroups(createdOrExisting.getUserIdId(), pushAssgndGrps, true, p_rc, p_con);

			/* Get the user groups, it will be assigned to. */
			final Set<Long> cardAssgndGrps = ServiceLocator.getInstance().getService(SignUpConfigService.class).getLoginTypeGroupIds(signUpConfig);
			if (!cardAssgndGrps.isEmpty())
				/* There is a card group assigned to the configuration. */
				/*
				 * The user also stays member of all his non-Anonymous user groups
				 */
				this.setUserGroups(createdOrExisting.getUserIdId(), cardAssgndGrps, true, p_rc, p_con);

				
			// The password is set only when the config requires one for this email, with auth type
			// 2 passed along. Status 2 is set in every case.
			String pwd = getRequestParam("password");
			int authType = 2;
			if(SignUpConfigService.isPasswordRequired(signUpConfig, idDat.getEmailAddress()))
				this.setUserPassword(createdOrExisting, pwd, false, authType, p_rc, p_con);
			
			Integer status = 2;
			
			DaoFactory.getDao(PasswordService.class).setStatus(createdOrExisting, status, p_con);
			
			Logger.info("Successfully created the SecSign ID '" + secSignId + "'.");
			
			return hashMap;
		} catch (Exception e)
		{

			// Every failure leaves as a RestException: 400 for an email pattern error and 500
			// otherwise, including RestExceptions thrown inside the block.
			int statusCode = 500;
			if (e instanceof EmailPatternException)
			{
				statusCode = 400;
			}
			throw new RestException("SecSign ID cannot be created: " + e.getMessage(), statusCode,
					e);
		}
	}

	/**
	 * Depending if the signup is done by an invitation, or a (pre-approved request),
	 * this method returns a human readable string with a primitive description, who invited the user.
	 * @param signUpConfId - the id of the sign-up invite, or null for a public sign-up
	 * @param rc - The Request context
	 * @param p_con - The Connection
	 * @return - The String that describes, who invited the user - or NULL if this method was not able to find such information...
	 * @throws RestException
	 * @throws SQLException
	 * @throws ServiceException
	 */
	private final String describeInviteSource(final Long signUpConfId, final RequestContext rc, final Connection p_con) throws SQLException, RestException, ServiceException
	{
		// Without an invite id the sign-up was public. A reference of null or -1 marks a two-step
		// public invite; otherwise the inviter is loaded, and 0 or 5 selects the invited or
		// approved-request text, with any other value giving null.
		if (signUpConfId == null)
			return "User signed up using the public SignUp.";
		
		SignUpInviteDao inviteDao = DaoFactory.getDao(SignUpInviteDao.class);
		final SignUpInvite invite = inviteDao.findById(signUpConfId, p_con);

		/* Check, if ther is an invite */
		Long refId = invite.getRefId();
		
		if (refId == null || refId == -1)
			return "User signed up using the two step public SignUp.";
		
		/* Find, who invited the user. */
		SecSignID inviterSecSignId = this.loadSecSignIdById(refId, rc, p_con);
		
		if (invite.getSignUpConfId() == Long.valueOf(0))
			return "User was invited to sign up by " + inviterSecSignId.getName() + " (" + refId + ")";
		if (invite.getSignUpConfId() == Long.valueOf(5))
			return "User requested a SignUp and was approved by " + inviterSecSignId.getName() + " (" + refId + ")";
		
		return null;
	}

	protected void setUserGroups(final long p_userId, final Set<Long> p_groupsToBeSet, final boolean p_addExistingGrps, final RequestContext p_rc, final Connection p_con)
			throws RestException, SQLException
	{
		// When existing groups are kept, the caller's set is changed in place. Every current group
		// is added except "Anonymous" or an unnamed one, which is left out so that membership
		// ends.
		if (p_addExistingGrps)
		{
			try
			{
				final UserGroupDao groupDao = DaoFactory.getDao(UserGroupDao.class);
				List<UserGroup> userGroups = groupDao.findGroupsOfUser(p_userId, false, false, p_con);
				for (UserGroup userGroup : userGroups)
				{
					/* Do not keep the Anonymous group. */
					if (userGroup.getName() != null && !userGroup.getName().equalsIgnoreCase("Anonymous"))
						p_groupsToBeSet.add(userGroup.getId());
					else
						Logger.warn(
								"User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
				}
			} catch (SQLException e2)
			{
				Logger.error("Cannot get usergroups of user with id '" + p_userId + "'");
				throw new RestException("User groups of user cannot be updated: " + e2.getMessage(),
						500, e2);
			}
		}

		/*
		 * Set the user group memberships of the user.
		 */
		Long[] grpArr = p_groupsToBeSet.toArray(new Long[0]);
		final UserRoleRequest request = new UserRoleRequest();

		final UserRoleResponse response;
		request.setUserIdId(p_userId);
		request.setUserGroupIds(grpArr);
		request.setOrgId(this.getOrgId3());
		try
		{
			final UserRoleDao userMemberDao = DaoFactory.getDao(UserRoleDao.class);
			response = userMemberDao.updateUserRoles(p_con, request);
		} catch (Exception e)
		{
			throw new RestException("User groups of user cannot be updated: " + e.getMessage(),
					500, e);
		}

		/* Clears the user group cache. */
		this.processRoleResponse(response);
		this.evictCache();
	}
	
	/**
	 * Fails when the user group update was not accepted (status code other than 0).
	 */
	private final void processRoleResponse(final UserRoleResponse response) throws RestException
	{
		// A null response counts as a failure and is reported as "no response".
		if (response == null || response.getStatusCode() != 0)
			throw new RestException("User groups of user cannot be updated: "
					+ (response == null ? "no response" : response.getStatusCode() + " " + response.getStatusMsg()), 500);
	}
	
	private final void setUserPassword(SecSignID secsignId, String pw, boolean hashAndEncrypt, int forAuthType, final RequestContext rc, final Connection p_con) throws RestException, ServiceException
	{
		Logger.info("Set user password for secsignid  '" + secsignId.getName() + "'.");
		
		boolean justUpdateSecretInRepo;
		// The password is stored only when isPasswordAllowed approves it; otherwise the method
		// returns without storing anything or raising an error.
		justUpdateSecretInRepo = getSecSignIdService().isPasswordAllowed(pw, null, secsignId.getName(), null, forAuthType, this.getOrgId3(), p_con);			
		
		if(justUpdateSecretInRepo)
		{
			try
			{
				DaoFactory.getDao(PasswordService.class).updatePassword(secsignId, pw, false, p_con);
			}
			catch(Exception e)
			{
				throw new RestException("The password cannot be updated for '" + secsignId.getName() + "': " + e.getMessage(), 500, e);
			}
		}
	}
	
	private final boolean hasRequiredSessionValues(List<String> signupItemsList, SignUpSession sesh)
	{
		// An empty list passes. Only firstname, lastname and email can be supplied from the
		// session, so any other name, such as "password", returns false.
		if(signupItemsList == null || signupItemsList.isEmpty())
			return true;
		
		if(sesh == null)
			return false;
		
		for(String item : signupItemsList)
		{
			switch(item)
			{
			case "firstname":
				if(StringUtil.isNullOrEmpty(sesh.getGivenName()))
					return false;
				break;
				
			case "lastname":
				if(StringUtil.isNullOrEmpty(sesh.getLastname()))
					return false;
				break;
				
			case "email":
				if(StringUtil.isNullOrEmpty(sesh.getEmail()))
					return false;
				break;
				
			default:
				return false;
			}
		}
		
		return true;
	}
	
	private final boolean hasRequiredProfileValues(EidIdentity ident, List<String> signupItemsList)
	{
		// Each required name is mapped to an eID field: middlename reads the first name, and both
		// address lines read the single address. An unknown name or an empty value returns false;
		// for example, ["city", "zip"] with an empty zip code fails.
		if(signupItemsList == null || signupItemsList.isEmpty())
			return true;
		
		if(ident == null)
			return false;
		
		for(String item : signupItemsList)
		{
			String value = null;
			
			switch(item)
			{
			case "firstname":
			case "middlename":
				value = ident.getFirstName();
				break;
				
			case "lastname":
				value = ident.getLastName();
				break;
				
			case "title":
				value = ident.getTitle();
				break;
				
			case "birthdate":
				value = ident.getBirthDate();
				break;
				
			case "birthplace":
				value = ident.getBirthPlace();
				break;
				
			case "birthcountry":
				value = ident.getBirthCountry();
				break;
				
			case "address1":
			case "address2":
				value = ident.getAddress();
				break;
				
			case "city":
				value = ident.getCity();
				break;
			
			case "zip":
				value = ident.getZipCode();
				break;
				
			case "state":
				value = ident.getState();
				break;
				
			case "country":
				value = ident.getCountry();
				break;
				
			default:
				return false;
			}
			
			if(StringUtil.isNullOrEmpty(value))
				return false;
		}
		
		return true;
	}
}
