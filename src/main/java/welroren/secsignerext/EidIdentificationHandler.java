package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.SignUpConf;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflProtConf;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Starts the identification with the eID card for an external or local user.
 */
public class EidIdentificationHandler extends WorkflowSignatureBase {
	
	
	/**
	 * Handles the return from the eID flow. It compares the eID names with the signer's expected
	 * names, records access or approval for the step, and then sets a "sendredirect" result. That
	 * result carries eidError as its query part, which is empty on success.
	 */
	@Override
	protected void handleRequest(final RequestContext reqCtxt, final Connection conn) throws RestException {
		
		// An empty value means no error. It is appended verbatim after "?" or "&" in the redirect
		// URL.
		String eidError = "";
		
		// check that the eID names match the expected signer names
		// and store the eID attributes for the step
		Long portfolioId = null;
		Long stepId = null;
		
		String userName;
		boolean isPermalink = false;
		// External sessions carry the portfolio, step and signer email themselves. Other sessions
		// take portfolio and step from the request parameters.
		if (serverSession instanceof ExternalSignatureSession) {
			final ExternalSignatureSession extSession = (ExternalSignatureSession) serverSession;
			
			portfolioId = extSession.getPortfolioId();
			stepId = extSession.getStepId();
			
			userName = extSession.getSignerEmail();
			
			// Session type 24 is treated as a permalink, so the name comparison below is skipped.
			isPermalink = serverSession.getSessionType() == 24;
		} else {
			portfolioId = getLongParamByName("Portfolio");
			stepId = getLongParamByName("WorkflowStep");
			
			userName = serverSession.getDisplayName();
		}
		
		WorkflPortfolio workflPortfolio;
		WorkflPfStep pfStep;
		WorkflStepSigner stepSigner;
		try {
			workflPortfolio = getPortfolio(portfolioId);
			pfStep = getPfStep(stepId);
			// The signer is resolved before the eID session is looked up. A wrong portfolio or
			// step therefore fails with 500 before any eID data is read.
			stepSigner = findStepSigner(workflPortfolio, pfStep, false, reqCtxt, conn);
		} catch (SQLException | ServiceException exc) {
			throw new RestException("Can't get portfolio, workflstep and signer: " + exc.getMessage(), 500, exc);
		}
		final String expectedFirstName = stepSigner.getFirstName();
		final String expectedLastName = stepSigner.getLastName();
		
		final String eidSessionId = getRequestParam("eidSessionId");
		final ServerSession foundSession = SessionServer.getInstance().findSession(eidSessionId, getOrgId());
		if (!(foundSession instanceof EidServerSession)) {
			throw new RestException("eID Server Session is of wrong type: " + (foundSession == null ? null : foundSession.getClass()), 500);
		}
		final EidServerSession eidServerSession = (EidServerSession) foundSession;

		final EidProcessState eIDProcessState = eidServerSession.getProcessState();
		// The first URL parameter selects the purpose. Anything other than "WorkflowStepAccess" is
		// labelled as signing approval here, but only "SignatureApproval" is accepted further
		// down.
		final String purpose = getParamAt(0);
		
		String purposeName;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			purposeName = "Access Protection";
		} else {
			purposeName = "Signing Approval";
		}
		
		String userDesc;
		if (serverSession instanceof ExternalSignatureSession) {
			userDesc = "External User";
		} else {
			userDesc = "SecSign ID";
		}
		
		String expectedNameMessage;
		if (isPermalink) {
			expectedNameMessage = "This is a permalink, so no name is expected.";
		} else {
			expectedNameMessage = "The expected name is \"" + expectedFirstName + " " + expectedLastName + "\".";
		}
		
		Logger.logSevere("The eID identification Flow has returned for " + purposeName + " of Portfolio ID " 
				+ portfolioId + " and WorkflowStep ID " + stepId + " with Portfolio name \"" + workflPortfolio.getName() + "\""
				+ " for the " + userDesc + " " + userName + ". " + expectedNameMessage);
		
		// Only a SUCCESSFUL state reads the authenticator. Every other state yields
		// eidprocessfailed and still redirects without marking the step.
		if (eIDProcessState == EidProcessState.SUCCESSFUL) {
			
			final EidIdentity eidResponse = eidServerSession.getAuthenticator();
			
			WorkflowConf workflowConf = loadWorkflowConf(getOrgId(), reqCtxt, conn);
			
			boolean normalizeFN = workflowConf.isFirstNameNormalized();
			boolean normalizeLN = workflowConf.isLastNameNormalized();
			boolean splitNames = workflowConf.isSplitNamesEnabled();
			
			// For permalinks any successfully read eID document is accepted. checkEidNames throws
			// NullPointerException when a name on either side is null, rather than reporting a
			// mismatch.
			if (!isPermalink && !checkEidNames(eidResponse, expectedFirstName, expectedLastName, normalizeFN, normalizeLN, splitNames)) {
				// On a mismatch the step is neither marked nor given eID attributes. The user is
				// sent back with this error and the workflow starter is notified.
				eidError = "eidError=eidnamesdontmatch";
				
				// notify the workflow starter by email about the mismatch
				
				Map<String, String> content = new HashMap<>();
				content.put("EID_FIRSTNAME", eidResponse.getGivenNames());
				content.put("EID_LASTNAME", eidResponse.getFamilyNames());
				content.put("USER_NAME", userName);
				content.put("WORKLOW_SIGNER_FIRSTNAME", expectedFirstName);
				content.put("WORKLOW_SIGNER_LASTNAME", expectedLastName);
				
				try {
					final WorkflowMailNotifier notificationService = ServiceLocator.getInstance().getService(WorkflowMailNotifier.class);
					notificationService.sendNameMismatch(workflPortfolio, content);
				} catch (SQLException | ServiceException exc) {
					// A failed notification aborts the request, so no redirect is set.
					throw new RestException("Can't send email to workflow starter about a mismatch in the eID names: " + exc.getMessage(), exc);
				}
			} else {
				if (isPermalink) {
					Logger.logSevere("The data in the eID document was successfully read for "
							+ "the " + purposeName + " of the permalink step.");
				} else {
					Logger.logSevere("The data in the eID document matches the expected data for "
						+ "the "+ purposeName);
				}
				
				// An unknown purpose is rejected here only after a successful match. On the
				// failure paths it falls through to the redirect.
				if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
					
					getCatService().markStepAccessed(workflPortfolio, pfStep);
					
					// store the eID attributes for the access protection
					getCatService().saveStepData(eidResponse, portfolioId, stepId);
				} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
					
					getCatService().markStepApproved(workflPortfolio, pfStep);
					getCatService().saveStepDataByType(eidResponse, portfolioId, stepId);
				} else {
					throw new RestException("Unknown eID purpose " + purpose);
				}
			}
		} else {
			Logger.logError("eID process state is not successful but " + eIDProcessState);
			eidError = "eidError=eidprocessfailed";
		}
		
		// redirect to the UI depending on the session type
		if (serverSession instanceof ExternalSignatureSession) {
			final ExternalSignatureSession extSession = (ExternalSignatureSession) serverSession;
			
			if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
				if (!extSession.getBooleanSetting("eidreferrerpublic")) {
					result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureDownload/" + extSession.getSecret() + "?" + eidError);
				} else {
					result.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/EidAccess/ExternSecret/" + extSession.getSecret() + "?" + eidError);
				}
			} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
				result.put("sendredirect", "/rest/signatureportal/v1/ui/SignaturePublic/Sign/ExternSecret/" + extSession.getSecret() + "?" + eidError);
			}
		} else {
			result.put("sendredirect", "/rest/signatureportal/v1/ui/SignatureEditor?pid=" + portfolioId + "&sid=" + stepId + "&" + eidError);
		}
		
	}
	
	
	/** Check if the <code>EidResponseAttributes</code> has the given first name and last name
	 * that is expected for the signer. Normalize German characters.
	 * 
	 * @param exAuNAttributes <code>EidResponseAttributes</code>.
	 * @param firstName first name that is expected for the signer.
	 * @param lastName last name that is expected for the signer.
	 * @param bNormalizeFirstName Normalize German characters in the SignerFirstName.
	 * @param bNormalizeLastName Normalize German characters in the SignerLastName.
	 * @param splitNames Split names into their components and compare those (case-insensitve).
	 * @return <code>true</code> when the first name and last name of the <code>EidResponseAttributes</code>
	 * 	matches the expected first and last name of the signer including the name normalization.
	 * 	<code>false</code> when one of the names doesn't match.
	 */
	private static boolean checkEidNames(final EidIdentity exAuNAttributes, final String firstName, 
			final String lastName, final boolean bNormalizeFirstName, 
			final boolean bNormalizeLastName, final boolean splitNames) {

		// The first name is checked before the last name. The first mismatch returns false and is
		// logged at both severe and warning level.
		final String eidFirstName = exAuNAttributes.getGivenNames();
		final String eidLastName = exAuNAttributes.getFamilyNames();

		Objects.requireNonNull(eidFirstName, "Can't check the eID response because EidResponseAttributes.givenNames is null.");
		Objects.requireNonNull(eidLastName, "Can't check the eID response because EidResponseAttributes.familyNames is null.");
		Objects.requireNonNull(firstName, "Can't check the eID response because SignerFirstName is null.");
		Objects.requireNonNull(lastName, "Can't check the eID response because SignerLastName is null.");

		if (!namesMatch(firstName, eidFirstName, splitNames, bNormalizeFirstName)) {

			Logger.logSevere("The firstName from the eID document (" + eidFirstName + ")"
					+ " doesn't match the expected firstName (" + firstName + ")");
			
			Logger.logWarning("The firstname from the eID document doesn't "
					+ "match the expected firstname entered by the workflow starter.");

			return false;
		}

		if (!namesMatch(lastName, eidLastName, splitNames, bNormalizeLastName)) {

			Logger.logSevere("The lastName from the eID document (" + eidLastName + ")"
					+ " doesn't match the expected lastName (" + lastName + ")");
			
			Logger.logWarning("The lastname from the eID document doesn't "
					+ "match the expected lastname entered by the workflow starter.");

			return false;
		}

		Logger.logSevere("The expected name (" + firstName + " " + lastName + ") "
				+ "matches the eID name (" + eidFirstName + " " + eidLastName +")");

		return true;
	}
	
	
	/**
	 * Check if names are the same with all the available setting till now.
	 * 
	 * @param expectedName expected name
	 * @param eidName name read from the eID
	 * @param bSplitNames split the names into their parts and compare those (case insensitive)
	 * @param bNormalize normalize
	 * @return names match
	 */
	public static boolean namesMatch(final String expectedName, final String eidName,
			final boolean bSplitNames, final boolean bNormalize) {

		// With splitting, every part of the expected name must appear among the eID parts, and
		// extra eID parts are allowed. For example, expected "Anna Maria" matches eID "Maria Anna
		// Luise", and "Anna-Luise" splits into "anna" and "luise". Only the expected name has its
		// whitespace trimmed and collapsed first.
		if (bSplitNames) {

			String[] eidNameParts;
			String[] expectedNameParts;

			if (bNormalize) {
				
				expectedNameParts = normalizeName(normalizeSpaces(expectedName)).split(" |-");
				eidNameParts = normalizeName(eidName).split(" |-");
			} else {
				
				expectedNameParts = normalizeSpaces(expectedName).toLowerCase().split(" |-");
				eidNameParts = eidName.toLowerCase().split(" |-");
			}

			for (String expectedNamePart : expectedNameParts) {
				
				if (!StringUtil.containsString(eidNameParts, expectedNamePart, false)) {
					
					Logger.logSevere("One of the expected names ('" + expectedNamePart + "') "
							+ "is not in the names read from the eID ("
							+ "'" + StringUtil.joinAll(eidNameParts, ",") + "')");
					
					return false;
				}
			}

			return true;
		}

		// Without splitting the whole normalized strings must be equal. For example, "Müller" and
		// "Mueller" both become "mueler".
		if (!bSplitNames && bNormalize) {

			return normalizeName(normalizeSpaces(expectedName)).equals(normalizeName(eidName));
		}
		
		// !bSplitNames && !bNormalize
		return normalizeSpaces(expectedName).equalsIgnoreCase(eidName);
	}
	
	
	/**
	 * Normalize the spaces in the name to only a single space between the names.
	 * 
	 * @param sName name with multiple spaces between the names.
	 * @return name with one space between the names.
	 */
	private static String normalizeSpaces(final String sName) {
		
		// Any whitespace run, tabs included, becomes one space and the ends are trimmed. For
		// example, "  Anna \t Maria " becomes "Anna Maria".
		return sName.trim().replaceAll("\\s+", " ");
	}
	
	/**
	 * Normalize German characters in a name.
	 * 
	 * @param sName name
	 * @return name with replaced German characters.
	 */
	private static String normalizeName(final String sName) {

		// ä = single code point        ä = a + combining diaeresis
		// \u00E4 = \u0061\u0308
		
		String sResult;
		
		// Lowercasing first means only lowercase umlauts need replacing, so "Ä" becomes "ä" and
		// then "ae".
		sResult = sName.toLowerCase();
		
		// replace ä,ö,ü,ß not decomposed
		sResult = sResult.replaceAll("ä", "ae").replaceAll("ö", "oe")
							.replaceAll("ü", "ue").replaceAll("ß", "ss");

		// decompose the characters and strip the combining marks
		sResult = Normalizer.normalize(sResult, Normalizer.Form.NFD);
		// \p{M} matches the combining marks left by NFD, so "é" ends up as "e".
		Pattern pattern = Pattern.compile("\\p{M}");
		Matcher matcher = pattern.matcher(sResult);
		sResult = matcher.replaceAll("");
		
		// collapse repeated characters into one
		sResult = sResult.replaceAll("(.)\\1+", "$1");
		
		// For example, "Müller" becomes "mueller" and then "mueler". The collapse step also makes
		// "Ana" equal "Anna".
		return sResult;
	}
	

	/**
	 * Starts the eID identification and answers with a redirect to the eID server session's URL.
	 */
	@Override
	protected void handleUpdate(final RequestContext reqCtxt, final Connection conn)
			throws SQLException, ServiceException, RestException {
		// starts the eID identification via the EidRequestSender
		
		if (!hasUrlParams()) {
			// A URL parameter is required because the first one names the purpose.
			throw wrongParameterCount();
		}
		
		Long portfolioId = null;
		Long stepId = null;
		
		String userName;
		if (serverSession instanceof ExternalSignatureSession) {
			final ExternalSignatureSession extSession = (ExternalSignatureSession) serverSession;
			
			final String secret = getRequestParam("secret");
			if (secret == null) {
				throw new RestException("The secret of the external signature portal session must be sent as parameter 'secret'.", 400);
			}
			// An external session may only start identification for itself. The request must
			// repeat the session's secret exactly.
			if (!extSession.getSecret().equals(secret)) {
				throw new RestException("The secret of the external signature portal session is different than the secret from the request.", 400);
			}
			portfolioId = extSession.getPortfolioId();
			stepId = extSession.getStepId();
			userName = extSession.getSignerEmail();

			// Remembered in the session so that handleRequest later redirects back to the public
			// access page.
			if (getRequest().getFullPath().contains("SignaturePublic")) {
				extSession.setBooleanSetting("eidreferrerpublic", Boolean.TRUE);
			}			
		} else {
			portfolioId = getLongParamByName("Portfolio");
			stepId = getLongParamByName("WorkflowStep");
			userName = serverSession.getDisplayName();
		}
		
		final String purpose = getParamAt(0);
		
		final WorkflPortfolio workflPortfolio = getPortfolio(portfolioId);
		final WorkflPfStep pfStep = getPfStep(stepId);
		
		final WorkflStepSigner stepSigner = findStepSigner(workflPortfolio, pfStep, false, reqCtxt, conn);
		final String expectedFirstName = stepSigner.getFirstName();
		final String expectedLastName = stepSigner.getLastName();
		
		String purposeName;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			purposeName = "Access Protection";
		} else {
			purposeName = "Signing Approval";
		}
		
		String userDesc;
		if (serverSession instanceof ExternalSignatureSession) {
			userDesc = "External User";
		} else {
			userDesc = "SecSign ID";
		}
		
		Logger.logSevere("Starting eID identification for " + purposeName + " of Portfolio ID " 
				+ portfolioId + " and WorkflowStep ID " + stepId + " with Portfolio name \"" + workflPortfolio.getName() + "\""
				+ " for the " + userDesc + " " + userName + ". The expected name is \"" + expectedFirstName + " " + expectedLastName + "\".");
		
		Long authTypeId;
		if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
			
			final WorkflowActionDao workflowActionDao = new WorkflowActionDao(reqCtxt, null);
			// The authentication type configured for the step depends on the purpose. An unknown
			// purpose is rejected before any eID request is sent.
			authTypeId = workflowActionDao.getStepAccessType(pfStep.getWorkflowStepId(), conn);
		} else if (purpose.equalsIgnoreCase("SignatureApproval")) {
			
			final WorkflowActionDao workflowActionDao = new WorkflowActionDao(reqCtxt, null);
			authTypeId = workflowActionDao.getSigApprovalType(pfStep.getWorkflowStepId(), conn);
		} else {
			throw new RestException("Unknown eID purpose " + purpose);
		}
		
		// 6 = eID, 7 = eID with forced sign up
		if ((authTypeId.intValue() == 6) || (authTypeId.intValue() == 7)) {
			// authentication type is eID, so proceed with the eID identification

			AuthnRequest authnRequest = new AuthnRequest();

			// This is the default target after identification. The sign-up branch below wraps it
			// as the redirect parameter of the sign-up page.
			String redirectUrl = "/" + getRequestPath().getPath();

			// Forced sign-up applies only to external users. An existing SecSign ID is looked up
			// only when ID reuse is enabled and the username consists solely of the email item.
			if ( (authTypeId.intValue() == 7) && (serverSession instanceof ExternalSignatureSession)) {

				// check if a secSign ID can be found with the given email address only if id reuse enabled, otherwise this can be ignored

				SecSignID userId = null;
				SignUpConf signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadExternalConfig(getOrgId());
				
				if (ObjectUtils.isTrue(signUpConf.getEnableIdReuse())) {

					String[] names;
					names = signUpConf.getValueNamesOfSignUpItemsForUsername();

					if ( (names.length == 1) && "email".equalsIgnoreCase(names[0]) ) {
					
						if (!this.isUsernameAllowed(userName, reqCtxt, conn)) {
							Logger.logError("SignUp cannot be run in combination with an eId Ident for the external user " 
									+ "'" + userName + "' as the provided email is suppoesed to turn into a username "
									+ "according to the current SignUpConfig, but is not an allowed username for a SecSignID!");
							throw new RestException("The signUp cannot be run with the current settings. Contact your admin!");
						}

						userId = findSecSignId(userName, false, reqCtxt, conn);
					} 
				}

				// When no ID is found, the request is replaced by one built from the sign-up
				// configuration. The user goes through the sign-up page, with the email and the
				// original target URL-encoded.
				if (userId == null) {

					// id reuse is not enabled or the signer does not have a SecSign ID

					authnRequest = SignUpItemDao.toAuthnRequest(signUpConf);

					// the sign-up page (SignUpPage)
					String signupPagePath = "/rest/onboarding/v1/Signup";
					
					redirectUrl = signupPagePath
						+ "?extspusr"
						+ "&email=" + StringUtil.urlEncode(userName)
						+ "&redirect=" + StringUtil.urlEncode(redirectUrl);;
				}
			}

			// eID and redirect are enabled after any replacement above, so both request variants
			// get them.
			authnRequest.setEidEnabled(true).setRedirectEnabled(true);

			WorkflProtConf conf = ServiceLocator.getInstance().getService(ProtConfService.class).findProtConf(getOrgId());
			// Boolean.TRUE.equals treats an unset flag as false.
			if (Boolean.TRUE.equals(conf.isMobileRequired())) {
				authnRequest.setMobileRequired(true);
			}
			if (Boolean.TRUE.equals(conf.isNameRequired())) {
				authnRequest.setNameRequired(true);
			}
			if (Boolean.TRUE.equals(conf.isAddressRequired())) {
				authnRequest.setAddressRequired(true);
			}
			
			String purposeCode = "";
			// Only "WorkflowStepAccess" gets the first code. Any other purpose reaching this point
			// is "SignatureApproval".
			if (purpose.equalsIgnoreCase("WorkflowStepAccess")) {
				purposeCode = "71000416";
			} else {
				purposeCode = "71000417";
			}
			
			EidServerSession eidSession = EidRequestSender.send(this, userName, authnRequest, redirectUrl, purposeCode, conn);
			result.put("sendredirect", eidSession.getRedirectUrl());
		} else {
			// Steps whose auth type is neither 6 nor 7 are refused with 403.
			throw new RestException("Access type is not eID but " + authTypeId, HttpURLConnection.HTTP_FORBIDDEN);
		}
	}


	/**
	 * Checks if the given email address is a valid username for a SecSignID for this organisation
	 */
	private final boolean isUsernameAllowed(final String email, final RequestContext reqCtxt, Connection conn) {

		// Only EmailPatternException turns into false. Any other exception from checkUsername
		// propagates.
		AuthService authService = reqCtxt.getAuthService();

		try {
			authService.checkUsernameAllowed(email, getOrgId(), conn);
			return true;
		} catch (EmailPatternException exc) {

			Logger.logSevere("SignUp: The username '" + email + "' is not allowed "
					+ "and no invite will be send.");
			Logger.logStackTrace(exc);

			return false;
		}
	}


	@Override
	protected void handleDelete(final RequestContext reqCtxt, final Connection conn) throws RestException {

		throw methodNotAllowed();
	}

	private static final Set<Integer> allowedMethods = READ_UPDATE_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {

		return allowedMethods;
	}

	@Override
	public HtmlPage createHandler(final Connection conn) {

		return new ExternalSignaturePortalDashboardPage(this, conn);
	}
}
