package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.IdentVerifyHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflActionOption;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WorkflowConf;

/**
 * Handles identity-related requests for signature portal sessions.
 * Start identity verification, check identity, add identity, cancel identity verification.
 */
public class IdentityActionHandler extends WorkflowPortfolioProcessor {

	private static final Set<Integer> allowedMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return allowedMethods;
	}

	@Override
	protected void handleRequest(final RequestContext aRequestContext, final Connection aConnection) throws SQLException, ServiceException, RestException {

		// A read with no path parameters lists the providers for the action given in
		// workflowAction. Any path parameter is rejected.
		if (getParamCount() == 0) {
			final Long lWfAction = getLongFirst("workflowAction");
			result = getRemSigProvService().getActionProviders(lWfAction);
		} else
			throw wrongParameterCount();
	}

	/**
	 * The checks run in this order, so a request carrying several of AddIdentity, CheckIdentity
	 * and RegisterIdentity is handled as the first one that matches.
	 */
	@Override
	protected void handleUpdate(final RequestContext aRequestContext, final Connection aConnection) throws SQLException, ServiceException, RestException {

		// Add, check or register identity

		if (hasParams("AddIdentity"))
			result = addIdentity(aRequestContext, aConnection);
		else if (hasParams("CheckIdentity"))
			result = checkIdentity(aRequestContext, aConnection);
		else if (hasParams("RegisterIdentity"))
			result = startIdentityVerification(aRequestContext, aConnection);
		else
			throw unknownParameter();
	}

	/**
	 * A lone Cache parameter clears the provider cache. Any other request with at least one
	 * parameter treats the first parameter as the identification process ID to cancel. In that
	 * case the provider and account come from the named parameters.
	 */
	@Override
	protected void handleDelete(final RequestContext aRequestContext, final Connection aConnection) throws SQLException, ServiceException, RestException {

		// Clear the cache or delete one identity verification process
		if (getParamCount() == 1 && hasParams("Cache"))
			getRemSigProvService().invalidateCaches();
		else if (getParamCount() >= 1)
			cancelIdentityVerification(getParamAt(0), getLongParamByName("RemoteSigProvider"), getLongParamByName("Account"), aRequestContext, aConnection);
		else
			throw unknownParameter();
	}

	/**
	 * The remote signature provider service of the session user: providers, accounts and their caches.
	 */
	private final RemoteSigProvSessionService getRemSigProvService() throws RestException {
		return ServiceLocator.getInstance().getService(RemoteSigProvSessionService.class);
	}

	/**
	 * The remote signature provider of the organisation with the ID, with its password decrypted.
	 * @param aRemSigProvId the remote signature provider ID.
	 * @param aRequestContext the request context.
	 * @param aConnection the database connection.
	 * @return the provider or null if the organisation has none with the ID.
	 * @throws RestException if no ID is given.
	 */
	private final RemoteSigProv getRemoteSigProv(final Long aRemSigProvId, final RequestContext aRequestContext, final Connection aConnection)
			throws RestException, SQLException, ServiceException {
		if (aRemSigProvId == null)
			throw getRequiredParamError("id");
		return ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getProviderDetails(aRemSigProvId, getOrgId());
	}

	/**
	 * The ID given in the request parameter id (the remote signature provider ID), or null if there is none.
	 * @throws RestException if the value is not a number.
	 */
	private final Long getRequestParamId() throws RestException {
		final String lId = getRequestParam("id");
		try {
			return lId == null ? null : Long.valueOf(lId);
		} catch (final NumberFormatException ex) {
			throw parseErrorWithCause("id", ex);
		}
	}

	/**
	 * The error for a required parameter missing in the request.
	 * @param aParamName the name of the parameter.
	 * @return a RestException with status 400.
	 */
	private final RestException getRequiredParamError(final String aParamName) {
		return new RestException("Required parameter '" + aParamName + "' is missing in REST url '" + getRestPath() + "' for method "
				+ getRequest().getMethodName() + ".", HttpURLConnection.HTTP_BAD_REQUEST);
	}

	/**
	 * The identity verification history entry as text for the log: its attributes that are set.
	 */
	private static String describe(final IdentVerifyHstry aIdentVerifyHstry) {
		return BaseDao.toMap(aIdentVerifyHstry).toString();
	}

	/**
	 * Start identity verification.
	 * Called from handleUpdate() with request parameter RegisterIdentity.
	 * @param aRequestContext the request context.
	 * @param aConnection database connection.
	 * @return a map that describes the started process (if any)
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if something else is wrong.
	 * @throws SQLException if a database operation fails.
	 */
	private final Map<String,Object> startIdentityVerification(final RequestContext aRequestContext, final Connection aConnection)
			throws ServiceException, RestException, SQLException {

		final boolean lIsExternalSession = serverSession instanceof ExternalSignatureSession;
		final RemoteSigProv lRemSigProv = getRemoteSigProv(getRequestParamId(), aRequestContext, aConnection);
		if (lRemSigProv == null) {
			throw new RestException("Cannot start identity verification. Wrong remote signature provider id. Remote signature provider was not found.", 400);
		}
		final Long lOrgId = getOrgId();

		// Two user IDs are kept apart. lSessionUserId owns the history entry, and
		// lSignatureEnvOwnerUserId is the one checked and charged for the licence credit. In an
		// external session both are the portfolio owner. For a starter-contingent user the session
		// user owns the entry, but the portfolio owner pays.
		Long lSignatureEnvOwnerUserId;
		Long lSessionUserId;
		String lExternalUsername = null;
		if (lIsExternalSession) {
			final WorkflPortfolio lPortfolio = getPortfolio(((ExternalSignatureSession)serverSession).getStep().getWorkflPortfolioId());
			lSessionUserId = lPortfolio.getOwnerId();
			lExternalUsername = ((ExternalSignatureSession)serverSession).getSigner().getExternalUsername();
			lSignatureEnvOwnerUserId = lPortfolio.getOwnerId();
		}
		else {
			// A starter-contingent user may only start a verification for a step of a portfolio
			// they sign. pid and sid are read from the redirect URL query, and the step is
			// validated before any credit is checked.
			if (ServiceLocator.getInstance().getService(UserContingentManager.class).usesStarterContingent(getSessionUserId(), lOrgId)) {

				Long lPortfolioId = null;
				Long lStepId = null;
				try {
					// Read portfolio ID and step ID from the redirect URL
					final HttpUrl url = new HttpUrl(Objects.requireNonNull(getRequestParam("redirecturl")));
					final String redirectParams = url.getQuery();
					final String[] redirectParamsSplit = redirectParams.split("&");
					for (final String redirectParam : redirectParamsSplit) {
						// Only name=value pairs that split into exactly two parts count. A later
						// pid or sid overrides an earlier one.
						final String[] redirectParamSplit = redirectParam.split("=");
						if (redirectParamSplit.length == 2 && "pid".equals(redirectParamSplit[0])) {
							lPortfolioId = Long.valueOf(redirectParamSplit[1]);
						}
						else if ( redirectParamSplit.length == 2 && "sid".equals(redirectParamSplit[0])) {
							lStepId = Long.valueOf(redirectParamSplit[1]);
						}
					}
				} catch (final MalformedURLException ex) {
					throw new RestException("Can't get redirecturl", ex);
				} catch (final NullPointerException | NumberFormatException ex) {
					throw new RestException("Can't get redirecturl", HttpURLConnection.HTTP_BAD_REQUEST, ex);
				}

				WorkflPortfolio lPortfolio = null;
				// Both IDs must be present and the portfolio and step must exist. The step must
				// also offer at least one remote action type, and the session user must be one of
				// its signers. Every failure is a RestException.
				if(lPortfolioId !=null && lStepId != null) {
					// Get the portfolio infos and valid step of the starter contingent
					lPortfolio = getPortfolio(lPortfolioId);
					if(lPortfolio !=null) {
						final WorkflPfStep lStepStarterContingent = ServiceLocator.getInstance().getService(WorkflowPortfolioStepService.class).getPortfolioStep(lPortfolioId, lStepId);
						if(lStepStarterContingent != null ) {
							// validate if the step is a remote step
							final List<WflActionOption> lAllActions = DaoFactory.getDao(WorkflowActionDao.class).findByStep(lStepStarterContingent.getWorkflowStepId(), aConnection);
							final Set<Long> lRemAvdWflActionTypeIds = Arrays.stream(WorkflActionTypeDao.remoteTypes).boxed().map(Long::valueOf).collect(Collectors.toSet());
							if (lAllActions.stream().map(WflActionOption::getWflActionTypeId).noneMatch(lRemAvdWflActionTypeIds::contains)) {
								throw new RestException("User should use the starter contingent but the the given step is not a remote step");
							}
							// validate if the sessionuser own the step signature
							final List<WflPfStepSigner> lStepSignerList = DaoFactory.getDao(PortfolioStepSignerDao.class).getStepSigners(lStepId, lPortfolioId, aConnection);
							if(lStepSignerList.stream().filter(signer -> signer.getUserId().equals(getSessionUserId())).collect(Collectors.toList()).isEmpty()) {
								throw new RestException("User should use the starter contingent but the the given step is invalid");
							}
						}
						else {
							throw new RestException("User should use the starter contingent but the the given step is invalid");
						}
					}
					else {
						throw new RestException("User should use the starter contingent but the the given portfolio is invalid");
					}
				}
				else {
					throw new RestException("User should use the starter contingent but the pid and sig can't be read from the redirect url " + getRequestParam("redirecturl"));
				}
				// lPortfolio is non-null here, since every path that leaves it null has thrown
				// above.
				lSessionUserId = getSessionUserId();
				lSignatureEnvOwnerUserId = lPortfolio.getOwnerId();
				lExternalUsername = serverSession.getUserName();
			} else {
				lSessionUserId = getSessionUserId();
				lSignatureEnvOwnerUserId = getSessionUserId();
			}

		}


		// Check if we can buy a new credit for identity verification

		try {
			// Check if we can buy a credit for the user or for the organisation
			LicenceCounter.getInstance().checkCredit(1, lSignatureEnvOwnerUserId, lOrgId, aConnection);
		} catch (final LicenceCheckException ex) { // handled
			throw new RestException(getResourceText(ex.getResourceKey(), ex.getResourceArgs()), 400, ex);
		} catch (final LicenceExhaustedException cExhausted) {
			throw new RestException("Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400, cExhausted);
		}


		// checkCredit above only verifies that one credit is available. The credit is consumed by
		// countUsage further down, and only after a process was started and its history entry
		// stored. External sessions create the entry without a user ID and carry the external
		// username instead.
		final IdentVerifyHstryService lService = new IdentVerifyHstryService(aRequestContext, getRequestContext());
		IdentVerifyHstry lIdentVerifyHstry;
		if(lIsExternalSession) {
			lIdentVerifyHstry = lService.buildIdentityHistory(lOrgId, null, aConnection);
			lIdentVerifyHstry.setExternalUsername(((ExternalSignatureSession)serverSession).getSigner().getExternalUsername());
		}
		else {
			lIdentVerifyHstry = lService.buildIdentityHistory(lOrgId, lSessionUserId, aConnection);
		}


		lIdentVerifyHstry.setRemSigProvTypeId(lRemSigProv.getTypeId());
		lIdentVerifyHstry.setStartDate(new Date());

		// Only sign-me providers can start a verification. Any other type ends with 501 before the
		// history entry is saved.
		if (RemSigProvTypeDao.isSignMe((Number) lRemSigProv.getTypeId()))
		{
			final Map<String, Object> lResultMap = registerIdentity(lRemSigProv, aRequestContext, aConnection);

			// These keys must match what registerIdentity puts into its result map. A missing
			// identificationtype is replaced by default below.
			lIdentVerifyHstry.setIdentificationId((String)lResultMap.get("identificationid"));
			lIdentVerifyHstry.setIdentificationType((String)lResultMap.get("identificationtype"));
			lIdentVerifyHstry.setDateValid((Date)lResultMap.get("datevalid"));

			final InetAddress lHostAddress = getClientAddress();
			final String lUserAgent = getRequest().getUserAgent();
			lIdentVerifyHstry.setClientAddress(lHostAddress == null ? null : lHostAddress.getHostAddress());
			lIdentVerifyHstry.setUserAgent(lUserAgent);
			if (lIdentVerifyHstry.getIdentificationType() == null) {
				lIdentVerifyHstry.setIdentificationType("default");
			}
			// Without an identification ID nothing is stored and no credit is counted. The flush
			// still runs and the result map is still returned to the caller.
			if (lIdentVerifyHstry.getIdentificationId() == null) {
				Logger.info("No identification process was started: " + describe(lIdentVerifyHstry));
			} else {
				try {
					lService.save(lIdentVerifyHstry, aConnection);
				} catch (final DatabaseException dbexc) {
					throw new RestException("Cannot store identity verification history entry in database: " + dbexc.getMessage(), 500, dbexc);
				}

				// now as the identification process was registered successfully, we can count this event
				try {
					LicenceCounter.getInstance().countUsage(1, lSignatureEnvOwnerUserId, lOrgId, lExternalUsername);
				} catch (final LicenceExhaustedException cExhausted) {
					throw new RestException("Licence is exhausted for identity verification. Please contact the support to increase your licence limits", 400, cExhausted);
				} catch (final LicenceCheckException ex) {
					throw new RestException(getResourceText(ex.getResourceKey(), ex.getResourceArgs()), 400, ex);
				}

			}
			DaoFactory.getDao(IdentVerifyHstryService.class).flush();

			return lResultMap;
		}
		else
		{
			throw new RestException("Cannot start identity verification process because an unknown remote signature provider is configured.", 501);
		}
	}

	/**
	 * Add identity (after identity verification).
	 * Called from handleUpdate() with request parameter AddIdentity.
	 * @param aRequestContext the request context.
	 * @param aConnection database connection.
	 * @return a map with identity information that was returned by the remote signature provider.
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if the remote signature provider cannot be found or something else is wrong.
	 * @throws SQLException if a database operation fails.
	 */
	private final Map<String,Object> addIdentity(final RequestContext aRequestContext, final Connection aConnection)
			throws ServiceException, RestException, SQLException {

		final RemoteSigProv lProvider = getRemoteSigProv(getRequestParamId(), aRequestContext, aConnection);
		if (lProvider == null) {
			throw new RestException("Cannot add identity. Wrong remote signature provider id. Remote signature provider was not found.", 400);
		}

		// Only sign-me requires an account name. For other provider types lAccountName stays null,
		// so nothing is persisted below and only the request-built account is cached.
		RemSigProvAccnt lAccount = new RemSigProvAccnt();
		lAccount.setRemSigProvTypeId(lProvider.getTypeId());

		String lAccountName = null;
		if (RemSigProvTypeDao.isSignMe((Number) lProvider.getTypeId())) {
			lAccountName = getRequestParam("remsigusername", "remsigaccountname");
			if (StringUtil.isEmpty(lAccountName))
				throw new RestException("Cannot add identity. Remote signature account name is null.", 400);

			lAccount.setRemSigProvUsername(lAccountName);
		}

		final RemSigCheckResult lResult = getRemSigProvService().checkAccount(lProvider, lAccount);
		final boolean lIsExternalSession = serverSession instanceof ExternalSignatureSession;

		// A missing account is only logged. The account cache is still refreshed and the
		// provider's account info returned.
		if (!lResult.exists())
			Logger.debug("Remote signature provider account '" + lAccountName + "' does not exists.");
		else {
			// if internal session: accounts are saved, external sessions: depends on request parameter
			final boolean lSaveAccount = !lIsExternalSession || ObjectUtils.isTrue(getBooleanFirst("saveaccount"));
			// External sessions need both the saveaccount parameter and isSaveExternalAccount in
			// the workflow configuration before anything is written. The external user record is
			// written first, and the account only when a name is known.
			if (lSaveAccount) {
				final RemSigProvAccntDao lRemSigProvAccntDao = new RemSigProvAccntDao(aRequestContext, getRequestContext());
				final WorkflowConf lWorkflowConf = loadWorkflowConf(getOrgId(), aRequestContext, aConnection);

				if (lIsExternalSession) {
					final boolean lPseudonymization;

					if (lWorkflowConf.isSaveExternalAccount()) {

						final WorkflStepSigner lSigner = ((ExternalSignatureSession)serverSession).getSigner();
						lPseudonymization = lWorkflowConf.isPseudonymization();

						final ExternalUserDao2 lUserDao = new ExternalUserDao2(aRequestContext, getRequestContext());
						final ExternalUser lUser = lUserDao.saveExternalUser(lSigner.getExternalUsername(), lSigner.getMobilePhoneNr(), lSigner.getTitle(), lSigner.getFirstName(), lSigner.getLastName(), lSigner.getLanguage(), lPseudonymization, getOrgId(), aConnection);
						Logger.debug("Created external user " + lUser);

						if (lAccountName != null) {
							// From here on the cached account is the one returned by the DAO, not
							// the request-built one.
							lAccount = lRemSigProvAccntDao.saveAccountForExternalUser(lSigner.getExternalUsername(), lAccountName, lProvider.getTypeId(), getOrgId(), aConnection);
							ServiceLocator.getInstance().getService(IdentifiedUserService.class).createExternalIdentifiedUserForSignMe(getOrgId(), lUser.getId());
						}
					}

				} else if (lAccountName != null) {
					lAccount = lRemSigProvAccntDao.createExternal(getSessionUserId(), lAccountName, lProvider.getTypeId(), getOrgId(), aConnection);
					ServiceLocator.getInstance().getService(IdentifiedUserService.class).createInternalIdentifiedUserForSignMe(getOrgId(), getSessionUserId());
				}

			}

			getRemSigProvService().cacheAccount(lProvider.getTypeId().intValue(), lAccount);
		}

		getRemSigProvService().clearAccountCache();

		return lResult.getAccountInfo();
	}

	/**
	 * Check the identity at the remote signature provider and save the identity profile.
	 * Called from handleUpdate() with request parameter CheckIdentity.
	 * @param aRequestContext the request context.
	 * @param aConnection database connection.
	 * @return a map with identity information that was returned by the remote signature provider.
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if the remote signature provider cannot be found or something else is wrong.
	 * @throws SQLException if a database operation fails.
	 */
	private final Map<String,Object> checkIdentity(final RequestContext aRequestContext, final Connection aConnection)
			throws ServiceException, RestException, SQLException {

		final RemoteSigProv lProvider = getRemoteSigProv(getRequestParamId(), aRequestContext, aConnection);
		if (lProvider == null) {
			throw new RestException("Cannot check identity. Wrong remote signature provider id. Remote signature provider was not found.", 400);
		}
		final RemSigProvAccnt lAccount = new RemSigProvAccnt();
		lAccount.setRemSigProvTypeId(lProvider.getTypeId());
		lAccount.setRemSigProvUsername(getRequestParam("remsigusername", "remsigaccountname"));

		final RemSigCheckResult lResult = getRemSigProvService().checkAccount(lProvider, lAccount);

		// The profile is saved whatever the check returned. Only an exception from checkAccount
		// prevents it.
		saveIdentityProfile(getOrgId(), aRequestContext, aConnection);

		return lResult.getIdentityInfo();
	}

	/**
	 * Start the sign-me registration or re-identification for person identification.
	 * Request parameters:
	 * - redirecturl, successdlg, errordlg, canceldlg: URLs for the identification dialogs
	 * - reidentify: "true" to re-identify an existing account (remsigaccountid, username or identifierid)
	 * - mobilephonenr, landlinenr: at least one phone number for a new registration
	 * - username, password, address1: data of the record for person identification
	 * @param aProvider the remote signature provider.
	 * @param aRequestContext the current request context.
	 * @param aConnection the current database connection.
	 * @return a map that describes the started process (if any)
	 * @throws SQLException if a database operation fails.
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if the provider is not sign-me or the registration fails.
	 */
	private final Map<String,Object> registerIdentity(final RemoteSigProv aProvider, final RequestContext aRequestContext, final Connection aConnection)
			throws ServiceException, RestException, SQLException {

		Logger.info("Register identity for sign-me " + aProvider);

		if (!RemSigProvTypeDao.isSignMe((Number) aProvider.getTypeId()))
		{
			throw new RestException("Cannot register identity for signme. The remote signature provider is of type " + RemSigProvTypeDao.getProviderName(aProvider.getTypeId()));
		}

		final Long lOrgId = getOrgId();
		final WorkflowConf lWorkflowConf = loadWorkflowConf(lOrgId, aRequestContext, aConnection);
		boolean lPseudonymize;
		boolean lSaveAccountData;
		boolean lSaveAccount;

		final Long lUserId;
		final String lExtUsername;

		// External sessions follow the workflow configuration for pseudonymization and saving.
		// Internal sessions use the internal pseudonymization flag and always save. The two save
		// flags are equal in both branches.
		if (serverSession instanceof ExternalSignatureSession) {
			lUserId = null;
			lExtUsername = ((ExternalSignatureSession)serverSession).getSigner().getExternalUsername();
			lPseudonymize = lWorkflowConf.isPseudonymizeExternal();
			lSaveAccountData = lSaveAccount = lWorkflowConf.isSaveExternalAccount();
		}
		else {
			lUserId = getSessionUserId();
			lExtUsername = null;
			lPseudonymize = lWorkflowConf.isPseudonymizeInternal();
			lSaveAccountData = lSaveAccount = true; // account data and identified user always saved for internal sessions
		}

		// Fallback order is the redirecturl parameter, then the Referer header, then the base URL.
		// An empty redirecturl parameter is not null and is used as given.
		String lRedirectUrl = getRequestParam("redirecturl");
		if (lRedirectUrl == null) {
			lRedirectUrl = getRequest().getReferer();
			if (StringUtil.isEmpty(lRedirectUrl)) {
				lRedirectUrl = getBaseUrl();
			}
		}

		final RedirectUrls lDialogUrls = buildDialogUrls(lRedirectUrl, getRequestParam("successdlg"), getRequestParam("errordlg"), getRequestParam("canceldlg"));

		// Create account and webidentification process in aProvider and save this
		// information in RemSigProvAccountDB
		Pair<IdentityVerificationProcess, RemSigProvAccnt> lPair;
		// remsigaccountid may be absent. reidentify then searches the stored accounts by user.
		if (Boolean.parseBoolean(getRequestParam("reidentify"))) {
			lPair = reidentify(aProvider, getLongFirst("remsigaccountid"), lUserId, lOrgId, lExtUsername,
					lDialogUrls,
					aRequestContext, aConnection);
		} else {
			Logger.debug("New identity verification process is created for identity.");
			final PhoneNumberInfo lMobilePhoneNr = getPersonValue("mobilephonenr");
			final PhoneNumberInfo lLandLineNr = getPersonValue("landlinenr");
			// A new registration needs a mobile or a landline number, and either one alone is
			// enough.
			if (lMobilePhoneNr == null && lLandLineNr == null)
				throw new RestException("At least one phone number must be specified.", 400);

			final String lUsername = getRequestParam("username");
			final String lPassword = getRequestParam("password");
			final String lAddress1 = getRequestParam("address1");

			final IdentificationValues lValues = new IdentificationValues();
			lValues.setRequestId(getRequestParamId());
			lValues.setMobilePhoneNr(lMobilePhoneNr != null ? lMobilePhoneNr.getNumber() : null);
			lValues.setLandlineNr(lLandLineNr != null ? lLandLineNr.getNumber() : null);
			if (StringUtil.isEmpty(lValues.getAddress1()) && lAddress1!=null) {
				lValues.setAddress1(lAddress1);
			}

			lPair = createAccountAndVerify(aProvider, lUserId, lOrgId, lExtUsername, lUsername, lPassword, lPseudonymize, lSaveAccountData, lSaveAccount, lValues,
					lDialogUrls,
					aRequestContext, aConnection);
			// Only a new registration caches its account here. reidentify caches an account only
			// in its existing-account branch.
			getRemSigProvService().cacheAccount(aProvider.getTypeId().intValue(), lPair.getSecond());
		}

		Map<String,Object> lResultMap = new HashMap<>();
		// With no process, the result map stays empty.
		if (lPair.getFirst() == null) {
			Logger.info("Neither an identity verification process nor a registration process was created for SecSign ID '" + serverSession.getSecSignId() + "'.");
		} else if (lPair.getFirst().isIdentified() && lPair.getFirst().getSignerStatus() != null) {
			// no identification process was started because the user is already known and has a signer status
			Logger.info("No identity verification process was started as the user is already identified and has a signer status.");
			// Only the signer status is set on this reply. identificationid is put into the map
			// only in the last branch below.
			final IdentificationReply lIdentReply = new IdentificationReply();
			lIdentReply.setSignerStatus(lPair.getFirst().getSignerStatus());
			lResultMap = lIdentReply.toMap();
		} else {
			lResultMap = lPair.getFirst().toMap();
			String lProcessUrl = lPair.getFirst().getProcessUrl();
			if (StringUtil.isNotEmpty(lProcessUrl)) {
				final String lAccountUsername = lPair.getSecond().getRemSigProvUsername();
				// The account username is added to the process URL only when not pseudonymizing.
				// LO=M is appended in every case.
				if (!lPseudonymize && StringUtil.isNotEmpty(lAccountUsername)) {
					lProcessUrl = HttpUrl.addParameter(lProcessUrl, Pair.of("USERNAME", lAccountUsername));
				}
				lProcessUrl = HttpUrl.addParameter(lProcessUrl, Pair.of("LO", "M"));
				lResultMap.put("identityverificationprocessurl", lProcessUrl);
			}
			lResultMap.put("identificationid", lPair.getFirst().getIdentificationId());
			// An unparsable date is only logged. datevalid is then absent from the map, and
			// startIdentityVerification stores null.
			try {
				lResultMap.put("datevalid", DateUtils.parseDate(lPair.getFirst().getDateValid()));
			} catch (final ParseException ex) {
				Logger.error(ex);
			}
		}

		return lResultMap;
	}

	/**
	 * Starts a sign-me process for a new identity and returns it with its account. In pseudonymous
	 * mode the provider supplies an identity ID and no username is needed. Otherwise aUsername is
	 * required and registered with aPassword. The account is persisted only when the save flags
	 * ask for it. The one provider error code checked below does not fail the call and yields a
	 * process with status EXISTING_ACCOUNT instead.
	 */
	private final Pair<IdentityVerificationProcess, RemSigProvAccnt> createAccountAndVerify(final RemoteSigProv iProvider, final Long iSignatureEnvOwnerUserId, final Long iOrgId, final String iSignatureEnvOwnerExtName,
																	 final String aUsername, final String aPassword, final boolean iPseudonymize, final boolean iSaveAccountData, final boolean iSaveAccount,
																	 final IdentificationValues iValues, final RedirectUrls aDialogUrls,
																	 final RequestContext aRequestContext, final Connection aConnection)
			throws RestException, ServiceException, SQLException {

		final SwisscomConnector lRemSigProv = SwisscomConnector.forProvider(iProvider);

		try {
			lRemSigProv.setIdentificationValues(iValues);
		} catch (final Exception ex) {
			throw new RestException("Cannot parse additional values for person identification: " + ex.getMessage(), 400, ex);
		}

		// The profile is written before the provider is contacted, so it is written even when
		// registration then fails.
		saveIdentityProfile(iOrgId, aRequestContext, aConnection);

		IdentityVerificationProcess lNewProcess;
		RemSigProvAccnt lAccount = new RemSigProvAccnt();
		lAccount.setRemSigProvTypeId(iProvider.getTypeId());
		if (iPseudonymize) {
			try {
				lNewProcess = lRemSigProv.startPseudonymousIdentification(aDialogUrls, aConnection);
				final String lIdentificationUserId = lNewProcess.getIdentityId();

				// The pseudonymous identity ID is saved for the internal user if there is one,
				// else for the external username. With neither, the request fails with 400. When
				// not saving, the ID lives only on the returned, unsaved account.
				if (iSaveAccountData) {
					if (iSignatureEnvOwnerUserId != null) {
						lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).createInternal(iSignatureEnvOwnerUserId, lIdentificationUserId, iProvider.getTypeId(), iOrgId, aConnection);
						ServiceLocator.getInstance().getService(IdentifiedUserService.class).createOrUpdateByGettingSignMeData(iOrgId, lIdentificationUserId, lRemSigProv, lAccount);
					} else if (iSignatureEnvOwnerExtName != null) {
						lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).saveIdentityForExternalUser(iSignatureEnvOwnerExtName, lIdentificationUserId, iProvider.getTypeId(), iOrgId, aConnection);
						ServiceLocator.getInstance().getService(IdentifiedUserService.class).createOrUpdateByGettingSignMeData(iOrgId, lIdentificationUserId, lRemSigProv, lAccount);
					} else
						throw new RestException("Cannot save remote signature provider account. UserId and external username are both null.", 400);
				}
				else {
					lAccount.setSignMeIdentityId(lIdentificationUserId);
				}
			} catch (final ConnectorException ex) {
				Logger.error(ex);
				// This single provider error code is not rethrown. It produces a bare process
				// whose status is EXISTING_ACCOUNT.
				if ("E002.000.27/08001b".equals(ex.getErrorCode())) {
					lNewProcess = new IdentityVerificationProcess();
					lNewProcess.setStatus(IdentificationStatus.EXISTING_ACCOUNT);
				}
				else {
					throw new RestException(ex.getMessage(), ex);
				}
			}
		} else {
			if (StringUtil.isEmpty(aUsername))
				throw new RestException("Could not create account and start identity verification process. Given username is null", 400);

			lAccount.setRemSigProvUsername(aUsername);

			try {
				lNewProcess = lRemSigProv.registerAndIdentify(aUsername, aPassword, aDialogUrls, aConnection);
				if (iSaveAccount) {
					if (iSignatureEnvOwnerUserId != null) {
						lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).createExternal(iSignatureEnvOwnerUserId, aUsername, iProvider.getTypeId(), iOrgId, aConnection);
					} else
						lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).saveAccountForExternalUser(iSignatureEnvOwnerExtName, aUsername, iProvider.getTypeId(), iOrgId, aConnection);
				}
			} catch (final ConnectorException ex) {
				Logger.error(ex);
				// Same error code as above, but here the account is still saved when requested, so
				// the given username is linked to the user anyway.
				if ("E002.000.27/08001b".equals(ex.getErrorCode())) {
					// create the account entry if requested (save account)
					lNewProcess = new IdentityVerificationProcess();
					lNewProcess.setStatus(IdentificationStatus.EXISTING_ACCOUNT);

					if (iSaveAccount) {
						if (iSignatureEnvOwnerUserId != null) {
							lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).createExternal(iSignatureEnvOwnerUserId, aUsername, iProvider.getTypeId(), getOrgId(), aConnection);
						} else
							lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).saveAccountForExternalUser(iSignatureEnvOwnerExtName, aUsername, iProvider.getTypeId(), getOrgId(), aConnection);
					}
				}
				else {
					throw new RestException(ex.getMessage(), ex);
				}
			}
		}

		// An IdentifiedUser is created only when the process reports an identity ID that
		// isFullIdentityId accepts. That includes the pseudonymous path, which may already have
		// created one above.
		if (IdentityVerifier.isFullIdentityId(lNewProcess.getIdentityId())) {
			Logger.debug("Sign me registration succeeded, taking full identity id and creating a new IdentifiedUser");
			ServiceLocator.getInstance().getService(IdentifiedUserService.class).createOrUpdateByGettingSignMeData(getOrgId(), lNewProcess.getIdentityId(), lRemSigProv, lAccount);
		} else {
			Logger.debug("Sig me registration returned an already existing person, not creating any IdentifiedUser because no full identity id is present");
		}

		return Pair.of(lNewProcess, lAccount);
	}

	/**
	 * Starts re-identification for an existing sign-me account. The account is chosen in this
	 * order: the given account ID, then the first stored account of the internal user or external
	 * username, then the account cached for the provider type, then the username or identifierid
	 * request parameter. Without an account ID and without any user, the request fails with 400.
	 * If no username or signer identity ID remains, it fails with 500.
	 */
	private final Pair<IdentityVerificationProcess, RemSigProvAccnt> reidentify(final RemoteSigProv iProvider, final Long iRemSigAccountId, final Long iSignatureEnvOwnerUserId, final Long iOrgId, final String iSignatureEnvOwnerExtName,
														final RedirectUrls aDialogUrls, final RequestContext aRequestContext, final Connection aConnection)
			throws RestException, ServiceException, SQLException {

		Logger.debug("Identity must be re-identified.");
		final SwisscomConnector lRemSigProv = SwisscomConnector.forProvider(iProvider);

		RemSigProvAccnt lAccount = null;
		if (iRemSigAccountId != null) {
			lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).findById(iRemSigAccountId, iOrgId, aConnection);
			if (lAccount != null && !isOwnAccount(iRemSigAccountId, iProvider, iSignatureEnvOwnerUserId, iSignatureEnvOwnerExtName, iOrgId, aConnection))
				throw new RestException("Cannot start reidentification. The remote signature account does not belong to the user.", HttpURLConnection.HTTP_FORBIDDEN);
		} else {
			List<RemSigProvAccnt> lAccountList;
			if (iSignatureEnvOwnerUserId != null) {
				lAccountList = DaoFactory.getDao(RemSigProvAccntDao.class).findAccountsByUserId(iSignatureEnvOwnerUserId, iProvider.getTypeId(), iOrgId, aConnection);
			} else if (iSignatureEnvOwnerExtName != null) {
				lAccountList = DaoFactory.getDao(RemSigProvAccntDao.class).findByExternalUser(iSignatureEnvOwnerExtName, iProvider.getTypeId(), iOrgId, aConnection);
			} else // neither user ID nor external username
				throw new RestException("Cannot start reidentification for user. Neither UsyerId nor external username was given.", 400);

			// With several stored accounts only the first one is used.
			if (!lAccountList.isEmpty())
				lAccount = lAccountList.get(0);
			else {
				lAccount = getRemSigProvService().getCachedAccount(iProvider.getTypeId().intValue());
			}
		}

		// Accounts built from request parameters have no provider type, and they skip the sign-me
		// type check below.
		if (lAccount == null) {
			final String lUsername = getRequestParam("username");
			if (StringUtil.isNotEmpty(lUsername)) { // fallback: username request param
				lAccount = new RemSigProvAccnt();
				lAccount.setRemSigProvUsername(lUsername);
			}
			else {
				final String lIdentifierId = getRequestParam("identifierid");
				if (StringUtil.isNotEmpty(lIdentifierId)) {
					lAccount = new RemSigProvAccnt();
					lAccount.setSignMeIdentityId(lIdentifierId);
				}
			}
		}
		else if (!RemSigProvTypeDao.isSignMe((Number) lAccount.getRemSigProvTypeId()))
		{
			throw new RestException("Cannot re-identity userfor signme. The remote signature account belongs to remote signature provider of type " + RemSigProvTypeDao.getProviderName(lAccount.getRemSigProvTypeId()));
		}

		IdentityVerificationProcess lNewProcess;
		if (lAccount == null || (lAccount.getRemSigProvUsername() == null && lAccount.getSignMeIdentityId() == null)) {
			throw new RestException("Could not re-identify account and start identity verification process. Username and signer identity id is null.", 500);
		} else {
			try {
				// The signer identity ID is preferred. The username is used only when no signer
				// identity ID is set.
				if (RemSigProvAccntDao.hasSignerIdentityId(lAccount)) { // first try signer identity id
					lNewProcess = lRemSigProv.reidentifyBySignerIdentityId(lAccount.getSignMeIdentityId(), aDialogUrls, aConnection);
				} else {
					lNewProcess = lRemSigProv.reidentifyByUsername(lAccount.getRemSigProvUsername(), aDialogUrls, aConnection);
				}
			} catch (final ConnectorException ex) {
				Logger.error(ex);
				// On this error code the account is cached for the provider type and a bare
				// EXISTING_ACCOUNT process is returned.
				if ("E002.000.27/08001b".equals(ex.getErrorCode())) {
					lNewProcess = new IdentityVerificationProcess();
					lNewProcess.setStatus(IdentificationStatus.EXISTING_ACCOUNT);
					getRemSigProvService().cacheAccount(iProvider.getTypeId().intValue(), lAccount);
				}
				else {
					throw new RestException(ex.getMessage(), ex);
				}
			}
		}
		return Pair.of(lNewProcess, lAccount);
	}

	/**
	 * Whether the account with the ID is one of the stored accounts of the user or external username.
	 */
	private final boolean isOwnAccount(final Long aAccountId, final RemoteSigProv aProvider, final Long aUserId, final String aExtName, final Long aOrgId, final Connection aConnection)
			throws RestException, ServiceException, SQLException {
		final List<RemSigProvAccnt> lOwnAccounts;
		if (aUserId != null)
			lOwnAccounts = DaoFactory.getDao(RemSigProvAccntDao.class).findAccountsByUserId(aUserId, aProvider.getTypeId(), aOrgId, aConnection);
		else if (aExtName != null)
			lOwnAccounts = DaoFactory.getDao(RemSigProvAccntDao.class).findByExternalUser(aExtName, aProvider.getTypeId(), aOrgId, aConnection);
		else
			return false;
		return lOwnAccounts.stream().anyMatch(a -> aAccountId.equals(a.getId()));
	}

	/**
	 * Build the success, error and cancel callback URL.
	 * @param aRedirectUrl redirection URL
	 * @param aSuccessDialog success dialog additive
	 * @param aErrorDialog error dialog additive
	 * @param aCancelDialog cancel dialog additive
	 * @return dialog URLs for the sign-me web identification dialogs.
	 */
	private final RedirectUrls buildDialogUrls(final String aRedirectUrl, @Nullable final String aSuccessDialog, @Nullable final String aErrorDialog, @Nullable final String aCancelDialog) {

		// Build result
		String lSuccessUrl = aRedirectUrl, lErrorUrl = aRedirectUrl, lCancelUrl = aRedirectUrl;
		// Each dialog addition is appended to the redirect URL. If the result is longer than 254
		// characters, that dialog uses the bare redirect URL instead. For example, appending that
		// yields 260 characters falls back, while 254 is kept.
		if (StringUtil.isNotEmpty(aSuccessDialog)) {
			lSuccessUrl = HttpUrl.append(aRedirectUrl, aSuccessDialog);
			if (lSuccessUrl.length() > 254) {
				lSuccessUrl = aRedirectUrl;
			}
		}
		if (StringUtil.isNotEmpty(aErrorDialog)) {
			lErrorUrl = HttpUrl.append(lErrorUrl, aErrorDialog);
			if (lErrorUrl.length() > 254) {
				lErrorUrl = aRedirectUrl;
			}
		}
		if (StringUtil.isNotEmpty(aCancelDialog)) {
			lCancelUrl = HttpUrl.append(lCancelUrl, aCancelDialog);
			if (lCancelUrl.length() > 254) {
				lCancelUrl = aRedirectUrl;
			}
		}

		return new RedirectUrls(lSuccessUrl, lCancelUrl, lErrorUrl);
	}

	/**
	 * Cancel identity verification.
	 * Called from handleDelete.
	 * @param aIdentificationProcessId the identification process ID.
	 * @param aRemSigProvId the remote signature provider ID.
	 * @param aRemoteSignatureAccountId the remote signature account ID or null if there was no account (yet).
	 * @param aRequestContext the request context.
	 * @param aConnection the database connection.
	 * @throws RestException if the remote signature provider cannot be found or the cancellation fails.
	 * @throws SQLException if a database operation fails.
	 * @throws ServiceException if a service call fails.
	 */
	private final void cancelIdentityVerification(final String aIdentificationProcessId, final Long aRemSigProvId, final Long aRemoteSignatureAccountId,
			final RequestContext aRequestContext, final Connection aConnection) throws RestException, SQLException, ServiceException {

		Logger.info("Cancel identity verification process '" + aIdentificationProcessId + "' for session user '" + serverSession.getUserName() + "'.");

		if (aRemSigProvId == null)
			throw getRequiredParamError("RemoteSigProvider");

		final Long lOrgId = getOrgId();
		final RemoteSigProv lRemSigProv = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getProviderDetails(aRemSigProvId, lOrgId);
		if (lRemSigProv == null)
			throw itemNotFound("RemoteSigProvider", (Object) aRemSigProvId);

		// Only sign-me providers are cancelled. For any other type the call returns without doing
		// anything.
		if (RemSigProvTypeDao.isSignMe((Number) lRemSigProv.getTypeId())) {
			final SwisscomConnector lRemote = SwisscomConnector.forProvider(lRemSigProv);

			try {
				// The remote process is cancelled first, so a provider failure aborts before any
				// local account is touched.
				lRemote.cancelProcess(aIdentificationProcessId);
			} catch (final ConnectorException ex) {
				throw new RestException(ex.getMessage(), ex);
			}

			if (aRemoteSignatureAccountId != null) {
				try {
					final RemSigProvAccnt lAccount = DaoFactory.getDao(RemSigProvAccntDao.class).findById(aRemoteSignatureAccountId, lOrgId, aConnection);
					// The stored account is deleted only when it holds a full identity ID. The
					// account cache is reset whenever an account ID was given.
					if (lAccount != null && IdentityVerifier.isFullIdentityId(lAccount.getSignMeIdentityId())) {
						DaoFactory.getDao(RemSigProvAccntDao.class).deleteAccount(lAccount.getId(), lOrgId, aConnection);
					}
				} catch (ServiceException | SQLException exc) {
					throw serverErrorWithCause("Could not delete remote signature provider account", exc);
				}
				getRemSigProvService().clearAccountCaches();
			}
		}
	}

	/**
	 * Save profile data.
	 * @param aOrgId the organisation ID.
	 * @param aRequestContext the request context.
	 * @param aConnection the database connection.
	 * @throws SQLException if loading or saving the profile from/to database fails.
	 * @throws ServiceException if a service call fails.
	 * @throws RestException if saving the profile fails or something else is wrong.
	 */
	private final void saveIdentityProfile(final Long aOrgId, final RequestContext aRequestContext, final Connection aConnection)
			throws ServiceException, SQLException, RestException {
		// For external sessions the external user record is always written. Without saveinprofile,
		// all personal fields are passed as null. Internal sessions write the profile only when
		// saveinprofile is true.
		final boolean lIsExternalSession = serverSession instanceof ExternalSignatureSession;
		final boolean lSaveProfile = Boolean.parseBoolean(getRequestParam("saveinprofile"));
		final WorkflowConf lWorkflowConf = loadWorkflowConf(aOrgId, aRequestContext, aConnection);

		Long lSessionUserId;
		String lExternalUsername;
		if (lIsExternalSession) {
			lSessionUserId = null;
			lExternalUsername = ((ExternalSignatureSession)serverSession).getSigner().getExternalUsername();
		} else {
			lSessionUserId = getSessionUserId();
			lExternalUsername = null;
		}

		if (lIsExternalSession) {
			final boolean lPseudonymization;
			final ExternalUserDao2 lUserDao;

			final String lMobilePhoneNr;
			// Save profile data
			lPseudonymization = lWorkflowConf.isPseudonymization();
			lUserDao = new ExternalUserDao2(aRequestContext, getRequestContext());

			String lTitle;
			String lFirstname;
			String lLastname;
			String lLanguage;

			if (lSaveProfile) {
				final WorkflStepSigner lSigner = ((ExternalSignatureSession)serverSession).getSigner();

				// A non-empty request parameter wins. An empty one falls back to the value held by
				// the step signer.
				lTitle = getRequestParam("title");
				if (StringUtil.isEmpty(lTitle)) {
					lTitle = lSigner.getTitle();
				}
				lFirstname = getRequestParam("firstname");
				if (StringUtil.isEmpty(lFirstname)) {
					lFirstname = lSigner.getFirstName();
				}
				lLastname = getRequestParam("lastname");
				if (StringUtil.isEmpty(lLastname)) {
					lLastname = lSigner.getLastName();
				}

				final PhoneNumberInfo lMobilePhone = getPersonValue("mobilephonenr");
				if (lMobilePhone == null) {
					lMobilePhoneNr = lSigner.getMobilePhoneNr();
				} else {
					// A given mobile number is stored in its formatted form. Otherwise the
					// signer's number is kept.
					lMobilePhoneNr = lMobilePhone.getFormattedNumber();
				}

				lLanguage = getRequestParam("language");
				if (StringUtil.isEmpty(lLanguage)) {
					lLanguage = lSigner.getLanguage();
				}
			} else {
				lTitle = null;
				lFirstname = null;
				lLastname = null;
				lLanguage = null;
				lMobilePhoneNr = null;
			}

			lUserDao.saveExternalUser(lExternalUsername, lMobilePhoneNr, lTitle, lFirstname, lLastname, lLanguage, lPseudonymization, aOrgId, aConnection);
		} else if (lSaveProfile) {
			final IdProfileDao lIdProfileDao = new IdProfileDao(aRequestContext, getRequestContext());

			final Collection lIdProfileFields = new ArrayList<>();
			final IdProfile lProfileSearch = buildIdProfile(lIdProfileFields);
			final IdProfile lProfileValues = new IdProfile();
			lProfileValues.setUserIdId(lSessionUserId);
			try {
				lIdProfileDao.update(lProfileSearch, lProfileValues, aConnection);
				// This commit ends the transaction on the shared connection, so every earlier
				// write made on aConnection during this request is committed together with the
				// profile update.
				aConnection.commit();
			} catch (final DatabaseException dbexc) {
				throw new RestException("Cannot save profile data in database: " + dbexc.getMessage(), 500, dbexc);
			}
		}

	}
}
