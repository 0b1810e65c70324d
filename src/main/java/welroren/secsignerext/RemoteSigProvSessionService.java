package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.IdentifiedUser;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;

/**
 * Service class to hold information about the current session users remote signature provider accounts.<br>
 * Provider lists, account lists and identity states are calculated on demand and cached for the session user.
 */
@ServiceComponent(
		type = ApplicationType.SIGNATURE_PORTAL,
		scope = ServiceScope.REQUEST,
		async = false
)
public class RemoteSigProvSessionService {

	private static String providerListKey = "RemoteSignatureProviderListForSessionUser";
	private static String accountListKey = "RemoteSignatureAccountListForSessionUser";
	private static String identityStateKey = "IdentityStateOfSessionUser";

	@Injected
	private RequestContext licenceService;
	@Injected
	private Connection connection;
	@Injected
	private SessionContext sessionUser;
	@Injected
	private IdProfileService signatureSettings;
	@Injected
	private WorkflowConfigService workflowConfigService;
	@Injected
	private RemoteSigProvManager remSigProvService;
	@Injected
	private IdentifiedUserService identityVerifier;
	@Injected
	private DataPermissionChecker dataRightsService;

	/**
	 * Common util to get current users id
	 */
	private final Long getSessionUserId() {
		return sessionUser.getUserId();
	}

	/**
	 * Common util to get current organisations id
	 */
	@NotNull
	private final Long getOrgId() {
		return sessionUser.getOrgId();
	}

	/**
	 * Common utils to get this services account list cache
	 */
	@NotNull
	private final Cache<String, AccountList> accountListCache() {
		return CacheManager.getInstance().getOrCreateSessionCacheFor(
				RemoteSigProvSessionService.class,
				sessionUser,
				String.class,
				AccountList.class);
	}

	@NotNull
	private final Cache<Integer, RemSigProvAccnt> accntCache() {
		return CacheManager.getInstance()
				.getOrCreateSessionCacheFor(RemoteSigProvSessionService.class, sessionUser, Integer.class, RemSigProvAccnt.class)
				.setSessionScoped(false);
	}

	/**
	 * Common utils to get this services identity state cache
	 */
	@NotNull
	private final Cache<String, IdentityState> identityStateCache() {
		return CacheManager.getInstance().getOrCreateSessionCacheFor(
				RemoteSigProvSessionService.class,
				sessionUser,
				String.class,
				IdentityState.class);
	}

	/**
	 * Get the current signatures state. Includes a list of configured remote signature provider, the related accounts,
	 * the session account of each provider if set, a list of sealing providers as well as a map with configuration
	 * settings of the signature and sealing process.
	 * 
	 * @param processId Optional. If passed, the providers are filtered depending on that process type.
	 * @return Map with the signature state
	 */
	public Map<String, Object> getSignatureState(Long processId) throws ServiceException, SQLException, RestException {
		// Get configured providers and filter them depending on the type of process.
		List<RemoteSigProv> remSigProvs = getUsableProviders();
		// Without a process id, all usable providers are kept.
		if (processId != null) {
			// Process id 21 keeps providers that have any signature type for the session user. Any
			// other id must be a remote process type.
			if (processId.intValue() == 21) {
				remSigProvs = remSigProvs
						.stream()
						.filter(prov -> RemoteSigProvManager.hasAnySignatureType(prov, getSessionUserId()))
						.collect(Collectors.toList());
			} else if (!WorkflActionTypeDao.isRemoteType(processId.intValue())) {
				// Non-remote process types get no providers, so both provider lists in the result
				// are empty.
				remSigProvs = Collections.emptyList();
			} else {
				// The process type id doubles as the signature type; for example, process 9 keeps
				// only providers that offer type 9 (qualified).
				final int sigType = processId.intValue();
				remSigProvs = remSigProvs
						.stream() // SigType same as process type id
						.filter(prov -> RemoteSigProvManager.hasSignatureType(prov, sigType))
						.collect(Collectors.toList());
			}
		}
		// Will contain a list for each remote signature provider.
		final List<ProviderAccountGroup> groups = ProviderAccountGroup.buildGroups(
				remSigProvs,
				getUserAccounts(),
				signatureSettings.getOwnIdProfile());
		// Put information of remote identity verification state into the groups
		refreshIdentityStates(groups);

		// refreshIdentityStates may already have removed groups and deleted SignMe accounts, so
		// the maps below cover only the groups that remain.
		final Map<String, Object> stateMap = new HashMap<>();

		// User relevant remote signature provider.
		final List<Map<String, Object>> userProvMaps = new ArrayList<>(groups.size());

		for (ProviderAccountGroup group : groups) {

			final List<Map<String, Object>> accountMaps = new ArrayList<>();

			for (Pair<RemSigProvAccnt, IdentityState> state : group.getStates()) {
				accountMaps.add(state.getSecond().toMap());
			}

			// Create map with remote signature provider information.
			final Map<String, Object> provMap = toProviderMap(group.getProvider());
			// If an accountless provider is configured
			if (RemSigProvTypeDao.isSwisscom(group.getProvider().getType())
					|| RemSigProvTypeDao.isCloudSignatureConsortium(group.getProvider().getType())) {
				// Swisscom and Cloud Signature Consortium providers have no stored accounts. A
				// single blank account map is listed instead, so states computed for any stored
				// accounts of these providers are not shown.
				final RemSigProvAccnt accnt = new RemSigProvAccnt();
				provMap.put("accounts", Collections.singletonList(BaseDao.toMap(accnt)));
			} else {
				provMap.put("accounts", accountMaps);
			}

			// The lookup key is the provider type. Callers of cacheAccount must use the same value
			// for the entry to be found here.
			final RemSigProvAccnt sessionAccnt = getCachedAccount(group.getProvider().getType().intValue());
			if (sessionAccnt != null) {
				provMap.put(
						"sessionaccount",
						getIdentityState(
								group.getProvider(),
								sessionAccnt).toMap());
			} else {
				// An explicit null keeps the "sessionaccount" key present for every provider.
				provMap.put("sessionaccount", null);
			}

			userProvMaps.add(provMap);
		}
		stateMap.put("userremsigprovlist", userProvMaps);

		// Sealing remote signature provider (signature type 17)
		final List<Map<String, Object>> sealingProvList = new ArrayList<>(groups.size());
		// This loop runs over remSigProvs, not groups, so a sealing provider still appears even if
		// its group was removed in refreshIdentityStates.
		for (RemoteSigProv prov : remSigProvs) {
			if (RemoteSigProvManager.hasSignatureType(prov, 17)) {
				sealingProvList.add(toProviderMap(prov));
			}
		}
		stateMap.put("sealingremsigprovlist", sealingProvList);

		// Relevant configuration settings
		stateMap.put("config", buildConfigMap());

		// Remove all accounts marked as broken in mappings.
		removeBrokenAccounts(stateMap);

		return stateMap;
	}

	/**
	 * The usable providers for a workflow action type, by the rules of {@link #getSignatureState(Long)}: type 21
	 * keeps providers with any signature type, another remote type those offering it as
	 * signature type, any other type none; without a type all usable providers are listed.
	 *
	 * @param actionTypeId Optional. The workflow action type to list providers for.
	 * @return Map with the provider maps (see {@link #toProviderMap(RemoteSigProv)}) under "remsigprovlist"
	 */
	public Map<String, Object> getActionProviders(Long actionTypeId) throws SQLException, ServiceException, RestException {
		List<RemoteSigProv> remSigProvs = getUsableProviders();
		if (actionTypeId != null) {
			if (actionTypeId.intValue() == 21) {
				remSigProvs = remSigProvs
						.stream()
						.filter(prov -> RemoteSigProvManager.hasAnySignatureType(prov, getOrgId()))
						.collect(Collectors.toList());
			} else if (!WorkflActionTypeDao.isRemoteType(actionTypeId.intValue())) {
				remSigProvs = Collections.emptyList();
			} else {
				final int sigType = actionTypeId.intValue();
				remSigProvs = remSigProvs
						.stream()
						.filter(prov -> RemoteSigProvManager.hasSignatureType(prov, sigType))
						.collect(Collectors.toList());
			}
		}
		final List<Map<String, Object>> provMaps = new ArrayList<>(remSigProvs.size());
		for (RemoteSigProv prov : remSigProvs) {
			provMaps.add(toProviderMap(prov));
		}
		final Map<String, Object> result = new HashMap<>();
		result.put("remsigprovlist", provMaps);
		return result;
	}

	/**
	 * Check an account at its remote signature provider: the identity state the provider reports for it
	 * (see {@link #getIdentityState(RemoteSigProv, RemSigProvAccnt)}). The provider knows the account when it
	 * reported an identity state (identityverified); sign-me reports none for an unknown user name or identity id.
	 *
	 * @param remSigProv The remote signature provider of the account
	 * @param remSigProvAccnt The account to check
	 * @return The result with the account map and the values the provider reported
	 * @throws RestException if the provider type is neither SignMe, Swisscom nor Cloud Signature Consortium
	 */
	public RemSigCheckResult checkAccount(@NotNull final RemoteSigProv remSigProv, @NotNull final RemSigProvAccnt remSigProvAccnt)
		throws RestException, ServiceException, SQLException {

		final IdentityState state = getIdentityState(remSigProv, remSigProvAccnt);
		return new RemSigCheckResult(
				state.getStateData().containsKey("identityverified"),
				state.toMap(),
				state.getStateData());
	}

	/**
	 * List of remote signature provider eligible for the current session user or external session.
	 * <p>
	 * Returns empty list if licensed option is missing.
	 * </p>
	 * 
	 * @return List of remote signature providers, empty list if licence option is missing.
	 * 
	 * @throws SQLException On database error while getting list of remote signature providers based on data process
	 *     privilege of the session user.
	 */
	public List<RemoteSigProv> getUsableProviders() throws SQLException, ServiceException, RestException {
		Logger.info("Get remote signature provider list for session user '" + sessionUser.getUserName() + "'");

		final Cache<String, ProviderList> cache = CacheManager.getInstance().getOrCreateSessionCacheFor(
				RemoteSigProvSessionService.class,
				sessionUser,
				String.class,
				ProviderList.class);

		if (cache.containsKey(providerListKey)) {
		}

		List<RemoteSigProv> availProvList = getEligibleProviders();

		// Check licence options
		if (availProvList == null || !licenceService.getSettings().isRemoteSignatureEnabled()) {
			availProvList = Collections.emptyList();
		} else {

			final WorkflowConf config = workflowConfigService.getConfig(getOrgId());
			// If it is external user
			final Predicate<Integer> procTypePredicate;
			// External sessions use the external enablement settings. A config exception is logged
			// and counts as disabled, so one failing type does not abort the filtering.
			if (sessionUser instanceof ExternalSignatureSession) {
				procTypePredicate = procType -> {
					try {
						return config.isActionAllowedExternally(procType);
					} catch (Exception e) {
						Logger.error(e);
						return false;
					}
				};
			} else {
				procTypePredicate = procType -> config.isActionAllowed(procType);
			}

			// Keep providers that support at least one enabled signature process type
			// (9 qualified, 8 advanced, 17 seal, 18 simple).
			final Iterator<RemoteSigProv> iterator = availProvList.iterator();
			RemoteSigProv prov;
			while (iterator.hasNext()) {
				prov = iterator.next();
				// A provider stays if any one of its capabilities is enabled. For example, a
				// provider offering qualified (9) and seal (17) is kept when only 17 is enabled.
				if (!((prov.isQualifiedSignature() && procTypePredicate.test(9))
						|| (prov.isAdvancedSignature() && procTypePredicate.test(8))
						|| (prov.isDigitalSeal() && procTypePredicate.test(17))
						|| (prov.isSimpleSignature() && procTypePredicate.test(18)))) {

					iterator.remove();
				}
			}
		}

		// A copy goes into the cache, so later changes to availProvList do not reach the cached
		// entry.
		return cache.put(providerListKey, ProviderList.copyOf(availProvList));
	}

	/**
	 * Get the account list of the session user or external user<br>
	 * <br>
	 * The list is cached on the first usage for the current session.
	 * 
	 * @return List of the users signature accounts<br>
	 *         empty if user has no accounts
	 * 
	 * @throws ServiceException In case of error
	 * @throws SQLException while getting account of user
	 */
	public List<RemSigProvAccnt> getUserAccounts() throws ServiceException, SQLException, RestException {
		Logger.info("Get remote signature provider account list for session user '" + sessionUser.getUserName() + "'");

		final Cache<String, AccountList> cache = accountListCache();

		// Once cached, the account list is not reloaded until clearAccountCache or
		// clearAccountCaches runs.
		if (cache.containsKey(accountListKey)) {
			return (List<RemSigProvAccnt>) cache.get(accountListKey);
		}
		List<RemSigProvAccnt> userAccounts;
		// External signers are looked up by email and internal users by user id, in both cases
		// within the current org.
		if (sessionUser instanceof ExternalSignatureSession) {
			ExternalSignatureSession externalSignUser = (ExternalSignatureSession) sessionUser;
			userAccounts = DaoFactory.getDao(RemSigProvAccntDao.class).listExternalAccounts(
					externalSignUser.getSignerEmail(),
					getOrgId(),
					connection);
		} else {
			userAccounts = DaoFactory.getDao(RemSigProvAccntDao.class).listUserAccounts(
					sessionUser.getUserId(),
					getOrgId(),
					connection);
		}
		// From now on for the current session, any changes to stored accounts must expressly clear the cache
		return cache.put(accountListKey, AccountList.copyOf(userAccounts));
	}

	/**
	 * Put the identity state of every account into the related provider group.
	 * Groups containing a broken SignMe account are removed and the broken account is deleted.
	 * 
	 * @param groups List with groups that represent a remote signature provider / accounts.
	 */
	private final void refreshIdentityStates(@NotNull List<ProviderAccountGroup> groups)
		throws RestException, ServiceException, SQLException {

		// An empty list leaves nothing to refresh.
		if (CollectionUtils.isEmpty(groups)) {
			return;
		}

		final RemSigProvAccntDao accntDao = DaoFactory.getDao(RemSigProvAccntDao.class);
		final Iterator<ProviderAccountGroup> iterator = groups.iterator();
		ProviderAccountGroup group;
		RemoteSigProv prov;
		while (iterator.hasNext()) {

			group = iterator.next();
			prov = group.getProvider();

			// When a broken SignMe account removes its group, any states already added to that
			// group leave the list with it. The break then moves on to the next group.
			for (RemSigProvAccnt account : group.getAccounts()) {

				// Check broken accounts for SignMe.
				if (RemSigProvTypeDao.isSignMe(prov.getType())) {

					Logger.info("Get remote identity verification state for remote signature account '" + account
							+ "' for remote signature provider '" + RemSigProvTypeDao.getProviderName(account.getProviderType())
							+ "'");

					final String sigMeId = RemSigProvAccntDao.getSignMeId(account);
					final boolean isBroken = RemSigProvAccntDao.isIdentityBroken(account);
					final boolean isIdValidated = SwisscomConnector.isIdentityId(sigMeId);

					// An account is dropped only when it is flagged broken and its id is not a
					// SignMe identity id. Unsaved accounts (id null) are only removed from the
					// list, not deleted.
					if (isBroken && !isIdValidated) {
						if (account.getId() != null) {
							accntDao.deleteAccount(account.getId(), getOrgId(), connection);
						}
						iterator.remove();
						break;
					}
				}

				// Every non-SignMe account and every kept SignMe account gets a state. A
				// RestException from getIdentityState for an unknown provider type aborts the
				// whole refresh.
				group.addState(account, getIdentityState(prov, account));
			}
		}
	}

	/**
	 * Get the identity state of the current user related by the passed remote signature account and the
	 * remote signature provider
	 * 
	 * @param remSigProv The remote signature provider that may issue certificates for that account
	 * @param remSigProvAccnt The account of the current user to issue certificates for
	 * @return The identity state with provider and account set
	 * @throws RestException if the provider type is neither SignMe, Swisscom nor Cloud Signature Consortium
	 */
	public IdentityState getIdentityState(
			@NotNull final RemoteSigProv remSigProv,
			@NotNull final RemSigProvAccnt remSigProvAccnt)
		throws RestException, ServiceException, SQLException {

		final IdentityState state;

		// Checked in order: SignMe, Swisscom, Cloud Signature Consortium. Any other type throws.
		if (RemSigProvTypeDao.isSignMe(remSigProv.getType())) {

			Logger.info("Get remote identity verification state for remote signature account '" + remSigProvAccnt
					+ "' for remote signature provider '" + RemSigProvTypeDao.getProviderName(remSigProvAccnt.getProviderType()) + "'");
			state = computeIdentityState(remSigProv, remSigProvAccnt, true);
		} else if (RemSigProvTypeDao.isSwisscom(remSigProv.getType())) {

			Logger.info("Get remote identity verification state for remote signature provider '" + RemSigProvTypeDao
					.getProviderName(remSigProv.getType()) + "'");
			state = getIdentityStateForProvider(remSigProv);

		} else if (RemSigProvTypeDao.isCloudSignatureConsortium(remSigProv.getType())) {

			// A fixed state is used, with no remote lookup.
			state = IdentityState.of(true, true);

		} else {
			throw new RestException(
					"Cannot check identity verification state because an unknown remote signature provider (type "
							+ remSigProv.getType() + ") is configured.",
					501);
		}

		state.setProvider(remSigProv);
		state.setAccount(remSigProvAccnt);

		return state;
	}

	/**
	 * Get the identity state of a user related by the passed SignMe remote signature provider in combination with the
	 * passed account. The result is cached for one minute.
	 * 
	 * @param remSigProv The remote signature provider 
	 * @param remSigProvAccnt The remote signature provider account of the current signatory
	 * @param autoVerify If set and the identity is not lawfully verified, the verification process is checked and the
	 *     state is fetched again.
	 * @return the identity state of the user in the signme identity store.
	 */
	@NotNull
	private final IdentityState computeIdentityState(
			@NotNull final RemoteSigProv remSigProv,
			@NotNull final RemSigProvAccnt remSigProvAccnt,
			final boolean autoVerify) throws ServiceException {

		// The @NotNull annotations are not enforced at runtime, so null is rejected explicitly
		// here.
		Objects.requireNonNull(remSigProv, "getIdentityStateOfUserForSignme: remoteSigProv must not be null");
		Objects.requireNonNull(remSigProvAccnt, "getIdentityStateOfUserForSignme: remSigProvAccnt must not be null");

		MutableIdentityState state = new MutableIdentityState();

		final String sigMeId = RemSigProvAccntDao.getSignMeId(remSigProvAccnt);
		// Without an identity id or name, an empty state is returned and nothing is cached.
		if (StringUtil.isNullOrEmpty(sigMeId)) {
			Logger.info("Will not check sigme identity state as sigme username or signme signer identity id is missing.");
			return state;
		}

		if (RemoteSigProvManager.isProviderUsable(remSigProv)) {
			return state;
		}

		// Example key for identity id "abc" and provider type 1:
		// "IdentityStateOfSessionUser::abc::forType:1". The type is part of the key, so the same
		// identity gets separate entries per provider type.
		final String cacheKey = identityStateKey
				+ "::" + sigMeId + "::forType:" + remSigProv.getType();
		final Cache<String, IdentityState> identityStates = identityStateCache();
		if (identityStates.containsKey(cacheKey)) {
			IdentityState signerState = identityStates.get(cacheKey);
			// The cached flag stays set on the cached object and tells callers the state was not
			// fetched now.
			signerState.setCached(true);
			Logger.info("Use identity state for user '" + sigMeId + "' from cache: " + JsonWriter.toJson(
					signerState.getStateData()));
			return signerState;
		}

		Logger.info("Will check if '" + sigMeId + "' is known to signme remote signature provider.");

		// Basic SignMe lookup utilities
		final SwisscomConnector signMeLookup = SwisscomConnector.forProvider(remSigProv);

		// Actual signer/identity state
		state.setProvider(remSigProv);
		state.setSignMeInfo(signMeLookup.getInfo());

		// If the account holds no signme identity id, look up the identified user of the account
		boolean noCache = SwisscomConnector.isIdentityId(sigMeId);
		IdentifiedUser idForSigner = null;

		// An identified user is fetched only for accounts that hold a name, belong to an org and
		// have either an internal user id or an external signer id.
		if (!noCache
				&& remSigProvAccnt.getOrgId() != null
				&& (remSigProvAccnt.getUserId() != null || remSigProvAccnt.getExtUserId() != null)) {

			idForSigner = identityVerifier.getForSignMe(remSigProvAccnt);
		}

		// shorthand
		final String tru = sigMeId;

		SignerStatus status;
		PersonData personData;
		if (noCache) {
			status = signMeLookup.findSignerStatusById(tru);
			personData = signMeLookup.findPersonDataById(tru);
		} else if (idForSigner != null && idForSigner.getSignMeIdentityId() != null) {
			status = signMeLookup.findSignerStatusById(String.valueOf(idForSigner.getSignMeIdentityId()));
			personData = signMeLookup.findPersonDataById(String.valueOf(idForSigner.getSignMeIdentityId()));
		} else {
			status = signMeLookup.findSignerStatusByName(tru);
			personData = signMeLookup.findPersonDataByName(tru);
		}
		// Without a status the state holds only the provider and the SignMe info, and it is still
		// cached for one minute.
		if (status == null) {

			Logger.debug("Got no signerstatus for user name '" + tru + "'.");

		} else {
			state.setPersonData(personData);
			state.setSignerStatus(status);
			Logger.debug("Got signerstatus for user name/identity id '" + tru + "' / '" + status.getIdentityId() + "': "
					+ JsonWriter.toJson(status.getStatusMap()));

			if (StringUtil.hasText(status.getRedirectUrlTemplate())) {
				String url = status.getRedirectUrlTemplate();
				// If the account holds no identity id, the user name must be set in url
				if (!noCache && StringUtil.hasText(tru)) {
					url = HttpUrl.addParameter(url, Pair.of("USERNAME", tru));
				}
				url = HttpUrl.addParameter(
						url,
						Pair.of("LO", "M"));
				state.setMessage(url);

				if (autoVerify
						&& status.getVerificationLevel() != VerificationStatus.LAWFULLY_VERIFIED_HIGH) {

					// If not verified for qualified signature, check the verification process and fetch the state again
					try {
						final IdentityVerificationProcess res = signMeLookup.verifyIdentity(
								tru,
								status.getVerificationProcessId());
						Logger.debug(
								"Checked identity verification process " + status.getVerificationProcessId() + ": "
										+ res);
					} catch (RestException | ConnectorException e) {
						Logger.error(e);
					}

					state = (MutableIdentityState) computeIdentityState(remSigProv, remSigProvAccnt, false);
				}
			}

			// If person details have changed, update them
			if (remSigProvAccnt.getId() != null && personData != null) {
				List<String> expectedValues = Arrays.asList(
						remSigProvAccnt.getPersonAttribute1(),
						remSigProvAccnt.getPersonAttribute2(),
						remSigProvAccnt.getPersonAttribute3(),
						remSigProvAccnt.getPersonAttribute4(),
						remSigProvAccnt.getPersonAttribute5(),
						remSigProvAccnt.getPersonAttribute6(),
						remSigProvAccnt.getPersonAttribute7(),
						remSigProvAccnt.getPersonAttribute8(),
						remSigProvAccnt.getPersonAttribute9(),
						remSigProvAccnt.getPersonAttribute10(),
						remSigProvAccnt.getPersonAttribute11(),
						remSigProvAccnt.getPersonAttribute12(),
						remSigProvAccnt.getPersonAttribute13(),
						remSigProvAccnt.getPersonAttribute14(),
						remSigProvAccnt.getPersonAttribute15(),
						remSigProvAccnt.getPersonAttribute16(),
						remSigProvAccnt.getPersonAttribute17());

				List<String> realValues = Arrays.asList(
						personData.getAttribute1(),
						personData.getAttribute2(),
						personData.getAttribute3(),
						personData.getAttribute4(),
						personData.getAttribute5(),
						personData.getAttribute6(),
						personData.getAttribute7(),
						personData.getAttribute8(),
						personData.getAttribute9(),
						personData.getAttribute10(),
						personData.getAttribute11(),
						personData.getAttribute12(),
						personData.getAttribute13(),
						personData.getAttribute14(),
						personData.getAttribute15(),
						personData.getAttribute16(),
						personData.getAttribute17());

				// Compute difference
				if (!expectedValues.equals(realValues)) {
					try {
						DaoFactory.getDao(RemSigProvAccntDao.class).updatePersonData(
								remSigProvAccnt.getId(),
								personData.getAttribute1(),
								personData.getAttribute2(),
								personData.getAttribute3(),
								personData.getAttribute4(),
								personData.getAttribute5(),
								personData.getAttribute6(),
								personData.getAttribute7(),
								personData.getAttribute8(),
								personData.getAttribute9(),
								personData.getAttribute10(),
								personData.getAttribute11(),
								personData.getAttribute12(),
								personData.getAttribute13(),
								personData.getAttribute14(),
								personData.getAttribute15(),
								personData.getAttribute16(),
								personData.getAttribute17(),
								getOrgId(),
								connection);
					} catch (ConfigParseException | ServiceException | SQLException e) {
						Logger.error(
								e,
								"Cannot update person data of remote signature provider account '" + remSigProvAccnt
										+ "': " + e.getMessage());
					}
				}
			}

			// Save verification stuff to sig account and profile
			final String idLevel = Objects.toString(
					status.getVerificationLevel(),
					null);
			final String idDetails = Objects.toString(
					status.getSignerNumber(),
					null);
			final Date idDate = status.getVerificationDate();

			// The identified user profile is updated only when one was found and a verification
			// date exists. The internal user id takes precedence over the external signer id.
			if (idForSigner != null && idDate != null) {
				if (remSigProvAccnt.getUserId() != null) {
					IdentifiedUserUpdateTO userTo = IdentifiedUserUpdateTO.forInternalUser(
							remSigProvAccnt.getOrgId(),
							remSigProvAccnt.getUserId(),
							personData,
							idDate);
					identityVerifier.updateForSignMeUser(
							idForSigner.getId(),
							userTo);
				} else if (remSigProvAccnt.getExtUserId() != null) {

					IdentifiedUserUpdateTO userTo = IdentifiedUserUpdateTO.forExternalUser(
							remSigProvAccnt.getOrgId(),
							remSigProvAccnt.getExtUserId(),
							personData,
							idDate);
					identityVerifier.updateForSignMeUser(
							idForSigner.getId(),
							userTo);
				}
			}

			// The account is compared or changed only when at least a level or a date is known.
			if (idLevel != null || idDate != null) {

				// Update given SignatureAccount.
				boolean identityVerified = status.isIdentityVerified();
				boolean isVerified = status.isVerified();

				if (remSigProvAccnt.getId() != null) {
					// If changed, save SignatureAccount
					if (!DateUtils.isSameDate(remSigProvAccnt.getIdentificationDate(), idDate)
							|| !ObjectUtils.equalsNullSafe(remSigProvAccnt.getIdentificationLevel(), idLevel)
							|| !ObjectUtils.equalsNullSafe(remSigProvAccnt.getIdentificationDetails(), idDetails)
							|| !ObjectUtils.equalsNullSafe(
									remSigProvAccnt.getVerifiedFlag(),
									isVerified)
							|| !ObjectUtils.equalsNullSafe(
									remSigProvAccnt.getIdentityVerified(),
									identityVerified)) {
						try {
							DaoFactory.getDao(RemSigProvAccntDao.class).updateIdentityData(
									remSigProvAccnt.getId(),
									idDate,
									idLevel,
									idDetails,
									isVerified,
									identityVerified,
									getOrgId(),
									connection);
						} catch (Exception e) {
							Logger.error(e);
						}
					}
				} else {
					/*
					 * Account is not stored, set data to given object but do not store.
					 */
					remSigProvAccnt.setIdentificationDate(idDate);
					remSigProvAccnt.setIdentificationLevel(idLevel);
					remSigProvAccnt.setIdentificationDetails(idDetails);
					remSigProvAccnt.setVerifiedFlag(isVerified);
					remSigProvAccnt.setIdentityVerified(identityVerified);
				}
			}
		}

		// Cached for 60 * 1000 = 60000 ms, one minute. clearIdentityCache and clearAccountCaches
		// drop the entry earlier.
		return identityStates.put(cacheKey, state, 60 * 1000L);
	}

	/**
	 * Get state of qualified signature and identity verification based on the passed Swisscom or Cloud Signature
	 * Consortium provider.
	 * 
	 * @param remSigProv The provider to get identity state from
	 * @return Data set of identity details as defined in {@link IdentityState}
	 * @throws RestException if the provider is of another type
	 */
	private final IdentityState getIdentityStateForProvider(@NotNull final RemoteSigProv remSigProv)
		throws RestException, SQLException {

		final int provType = remSigProv.getType().intValue();
		// Only provider types 3 and 4 are accepted; any other type throws.
		if (provType != 3
				&& provType != 4) {
			throw new RestException(
					"Cannot get identity state for Swisscom. The identity verification provider is of type "
							+ provType,
					415);
		}

		boolean usable = RemoteSigProvManager.isProviderUsable(remSigProv);

		if (usable) {
			return IdentityState.of(false, false);
		}
		return IdentityState.of(true, true);
	}

	/**
	 * Build the configuration settings relevant for the remote signature process of the session user.
	 * 
	 * @return Map with the configuration settings
	 * @throws ServiceException On error while creating configuration data of session user.
	 */
	private final Map<String, Object> buildConfigMap() throws ServiceException, SQLException, RestException {
		final Long orgId = getOrgId();
		final WorkflowConf config = workflowConfigService.getConfig(orgId);
		final boolean isExternal = sessionUser instanceof ExternalSignatureSession;
		// The shadow account, allow and ident button flags depend on the session type; the save
		// and show flags are shared by both.
		final boolean isShadow = isExternal ? config.isExternalShadowAccount() : config.isInternalShadowAccount();

		final Map<String, Object> stateMap = new HashMap<>();

		// General
		stateMap.put("___external", isExternal);
		stateMap.put("___shadowaccount", isShadow);

		// Create group indication variables for frontend
		stateMap.put(
				"___allowuseraccount",
				isExternal ? config.isAllowUserAccountExternal() : config.isAllowUserAccountInternal());
		stateMap.put(
				"___allowregistrationdatachanges",
				isExternal ? config.isAllowRegistrationDataChangesExternal() : config.isAllowRegistrationDataChangesInternal());

		stateMap.put(
				"___savedatainprofile",
				config.isSaveDataInProfile());
		stateMap.put(
				"___saveaccountexternal",
				config.isSaveAccountExternal());

		stateMap.put(
				"___showlandlinenrfields",
				config.isShowLandlineNrFields());
		stateMap.put(
				"___showmobilephonenrfields",
				config.isShowMobilePhoneNrFields());
		stateMap.put(
				"___showallphonenrfields",
				config.isShowAllPhoneNrFields());
		stateMap.put(
				"___showidentbutton",
				isExternal ? config.isShowIdentButtonExternal() : config.isShowIdentButtonInternal());

		return stateMap;
	}

	/**
	 * List remote signature providers that must be taken into account when checking for general signature state or
	 * filtering the providers for a logged in user based on user rights and data process rights.
	 * 
	 * @return List of remote signature provider for session or external session user, or empty list if licence option is missing
	 *     or no remote signature provider is configured.
	 * @throws SQLException On error while getting list of remote signature providers based on data process privilege
	 *     of the session user.
	 * @throws ServiceException in case of error
	 */
	public List<RemoteSigProv> getEligibleProviders() throws SQLException, ServiceException, RestException {

		// Check licence options
		if (!licenceService.getSettings().isLicensed()) {
			Logger.warn(
					"Cannot get state of remote signature for user '" + sessionUser.getUserName()
							+ "'. Licence option is missing. Inform the administrator.");
			return Collections.emptyList();
		}

		// This copies the provider list into a new ArrayList, so the removeIf below does not
		// change the list returned by listProviders.
		final List<RemoteSigProv> availProvList = new ArrayList<>(remSigProvService.listProviders(true, getOrgId()));
		if (availProvList.isEmpty()) {
			Logger.info("No remote signature provider configured.");
			return Collections.emptyList();
		}

		// Filter providers by signature process type of the external session, default is 9
		if (sessionUser instanceof ExternalSignatureSession) {
			// Without a workflow id the default type 9 applies; otherwise the workflow id is used
			// as the signature process type.
			int sigProcType = 9;
			final ExternalSignatureSession sigSession = (ExternalSignatureSession) sessionUser;
			final Long workflowId = sigSession.findWorkflowId(connection);
			if (workflowId != null) {
				sigProcType = workflowId.intValue();
			}
			return RemoteSigProvManager.filterProvidersByType(availProvList, sigProcType);
		} else {

			final boolean simpleAllowed = dataRightsService.hasRight(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");

			final boolean advancedAllowed = dataRightsService.hasRight(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");

			final boolean qualifiedAllowed = dataRightsService.hasRight(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");

			final boolean sealAllowed = dataRightsService.hasRight(
					"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");

			final boolean atLeastOneAllowed = simpleAllowed || advancedAllowed || qualifiedAllowed || sealAllowed;
			// Without any of the four rights the list is empty, before any filtering by provider.
			if (!atLeastOneAllowed) {
				Logger.warn(
						"User '" + sessionUser.getUserName()
								+ "' is not allowed to sign remotely due to insufficient user rights by data process rights.");
				return Collections.emptyList();
			}

			// Filter providers by data process signature rights privilege
			availProvList.removeIf(p -> (!p.isQualifiedSignature() || !qualifiedAllowed)
					&& (!p.isAdvancedSignature() || !advancedAllowed)
					&& (!p.isDigitalSeal() || !sealAllowed)
					&& (!p.isSimpleSignature() || !simpleAllowed));
		}

		return availProvList;
	}

	/**
	 * Create a usable json map of a remote signature provider.
	 * 
	 * @param remSigProv The providers POJO.
	 * @return A map with the elements of the provider including identity verifier information.
	 */
	public Map<String, Object> toProviderMap(final RemoteSigProv remSigProv) {
		final Map<String, Object> remSigProvMap = BaseDao.toMap(remSigProv);
		/*
		 * The name of the sign unit if one is set, otherwise null.
		 */
		if (remSigProv.getSignUnit() != null) {
			remSigProvMap.put("signunitname", remSigProv.getSignUnit());
		} else {
			remSigProvMap.put("signunitname", null);
		}

		// Exclude provider sensitive details from browser exposure.
		remSigProvMap.remove("partneraccount");
		remSigProvMap.remove("partneraccountpwd");
		remSigProvMap.remove("httpbasicauthuser");
		remSigProvMap.remove("httpbasicauthpwd");
		remSigProvMap.put("belongstodifferentorg", remSigProv.belongsToDifferentOrg());
		/*
		 * Output a usable type name.
		 */
		Long provType = remSigProv.getType();
		remSigProvMap.put("remsigtype", RemSigProvTypeDao.getProviderName(provType));

		/*
		 * Name.
		 */
		remSigProvMap.put("remotesigprovname", remSigProv.getName());
		remSigProvMap.put("remotesigprovicon", RemoteSigProvHandler.getProviderIcon(provType.intValue()));
		/*
		 * Identity provider informations.
		 */
		String identName = remSigProv.getName();
		// Without a provider name, the type name is used.
		if (StringUtil.isNullOrEmpty(identName)) {
			identName = RemSigProvTypeDao.getProviderName(remSigProv.getType());
		}

		remSigProvMap.put("identityverifierid", remSigProv.getId());
		remSigProvMap.put("identityverifiername", identName);
		remSigProvMap.put("identityverifier", RemSigProvTypeDao.getProviderName(remSigProv.getType()));
		remSigProvMap.put("identityverifiertype", remSigProv.getType());
		remSigProvMap.put("identityverifiericon", RemoteSigProvHandler.getProviderIcon(remSigProv.getType().intValue()));
		// Always null.
		remSigProvMap.put("identityverifierurl", null);

		return remSigProvMap;
	}

	/**
	 * Remove SignMe accounts whose identity is no longer in a valid verification state or that cannot sign from the
	 * state map, delete them and clear the account caches.
	 * 
	 * @throws ServiceException while deleting broken account
	 * @throws SQLException while deleting broken account
	 */
	private final void removeBrokenAccounts(@NotNull Map<String, Object> mRemSigState) throws SQLException, ServiceException {

		Objects.requireNonNull(
				mRemSigState,
				"Cannot detect necessary re-identification. Given result map must not be null.");

		Object oProvList = mRemSigState.get("userremsigprovlist");
		if (oProvList == null) {
			return;
		}

		final List<Long> brokenAccounts = new ArrayList<>();

		for (Map<String, Object> mAccnt : MapUtils.getMapList(mRemSigState, "userremsigprovlist")) {

			if (MapUtils.isEmpty(mAccnt)) {
				continue;
			}
			oProvList = mAccnt.get("accounts");
			if (oProvList == null) {
				continue;
			}

			final List<Map<String, Object>> mProvAccnts = MapUtils.getMapList(mAccnt, "accounts");
			final Iterator<Map<String, Object>> iterator = mProvAccnts.iterator();
			Map<String, Object> mProvAccnt;
			while (iterator.hasNext()) {

				mProvAccnt = iterator.next();
				// Only accounts holding a SignMe identity id are candidates for removal.
				if ((!mProvAccnt.containsKey("signmeidentityid"))
						|| (!SwisscomConnector.isIdentityId(Objects.toString(mProvAccnt.get("signmeidentityid"), null)))) {

					continue;
				}
				// Both keys must be present. An account counts as broken if its verification state
				// is not valid or signing is not possible.
				if (mProvAccnt.containsKey("currentidentityverificationstate")
						&& mProvAccnt.containsKey("signingpossible")
						&& (!SwisscomConnector.isValidVerificationState(mProvAccnt.get("currentidentityverificationstate"))
								|| !MapUtils.isTrue(mProvAccnt, "signingpossible"))) {

					final Long accountId = MapUtils.getLongValue(mProvAccnt, "remsigprovaccntid");
					// Entries without an account id cannot be deleted and are left in place.
					if (accountId == null) {
						continue;
					}

					Logger.info("Removing broken remote signature provider account with ID: " + accountId + '.');
					brokenAccounts.add(accountId);
					iterator.remove();

				}
			}
		}

		// Deletion runs after iteration. The caches are cleared only if something was deleted, so
		// the next getUserAccounts call reloads from the database.
		if (!brokenAccounts.isEmpty()) {
			RemSigProvAccntDao remSigProvDao = new RemSigProvAccntDao(licenceService, null);

			for (Long accountId : brokenAccounts) {
				remSigProvDao.deleteAccount(accountId, getOrgId(), connection);
			}

			clearAccountCaches();
		}
	}

	public void cacheAccount(int sigType, @NotNull RemSigProvAccnt account) {
		// One account per key; a later call replaces the earlier one.
		accntCache().put(Integer.valueOf(sigType), account);
	}

	public RemSigProvAccnt getCachedAccount(int sigType) {
		final Cache<Integer, RemSigProvAccnt> cache = accntCache();
		RemSigProvAccnt account = cache.get(Integer.valueOf(sigType));
		try {
			// Only stored accounts are re-checked against the database; unsaved ones are returned
			// as they are.
			if (account != null && account.getId() != null) {
				if (DaoFactory.getDao(RemSigProvAccntDao.class).accountExists(
						account.getId(),
						connection)) {
				} else {
					// This clears every cached account, not only the one for this type.
					cache.clearAll();
					account = null;
				}
			}
		} catch (SQLException e) {
			// On a database error the account is returned without the existence check.
			Logger.error(e);
		}
		return account;
	}

	/**
	 * Clear the account list and identity state caches of the session user.
	 */
	public void clearAccountCaches() {
		// This clears both the account list and the identity states; clearAccountCache clears the
		// list only.
		accountListCache().clearAll();
		identityStateCache().clearAll();
	}

	/**
	 * Refresh the remote signature provider cache of the organisation, clearing the related session caches,
	 * and clear the account list cache of the current session user.
	 */
	public void invalidateCaches() {
		// clearOrgCaches is handed to refreshCache as a callback that takes an org id.
		remSigProvService.refreshCache(
				getOrgId(),
				this::clearOrgCaches);
		clearAccountCache();
	}

	/**
	 * Invalidate provider list, workflow preset and account list session caches for the given org id.
	 * 
	 * @param orgId The org id to clean cache for
	 */
	private final void clearOrgCaches(@NotNull Long orgId) {
		// The provider list and account list caches are cleared for every session of the org, not
		// only the current one.
		Objects.requireNonNull(orgId, "Cannot clean remote signature provider and identity caches. OrgId is null.");

		CacheManager.getInstance().clearSessionCachesByTypes(
				orgId,
				RemoteSigProvSessionService.class,
				String.class,
				ProviderList.class);

		CacheManager.getInstance().clearSessionCachesByTypes(
				orgId,
				WorkflowPresetHandler.class,
				String.class,
				WorkflowPresetCache.class);

		CacheManager.getInstance().clearSessionCachesByTypes(
				orgId,
				RemoteSigProvSessionService.class,
				String.class,
				AccountList.class);
	}

	/**
	 * Clear cache for account list.
	 */
	public void clearAccountCache() {
		accountListCache().clearAll();
	}

	/**
	 * Clears the session cache entries of this service for the current organisation.
	 */
	public void clearSessionCache() {
		CacheManager.getInstance().clearSessionEntries(
				getOrgId(),
				RemoteSigProvSessionService.class,
				6);
	}

	/**
	 * Clears the identity state cache.
	 */
	public void clearIdentityCache() {
		identityStateCache().clearAll();
	}

	/**
	 * Returns false if the user has an account that is verified and whose identification date lies in the future.
	 */
	public boolean hasNoValidIdentity(Long userId, Long orgId) {
		RemSigProvAccntDao remSigProvAccntDao = DaoFactory.getDao(RemSigProvAccntDao.class);
		try {
			List<RemSigProvAccnt> remSigList = remSigProvAccntDao.listUserAccounts(userId, orgId, connection);
			for (RemSigProvAccnt remSigProvAccnt : remSigList) {
				// Returns false as soon as one verified account has an identification date after
				// now.
				if (Boolean.TRUE.equals(remSigProvAccnt.getVerifiedFlag()) && remSigProvAccnt.getIdentificationDate().after(new Date())) {
					return false;
				}
			}
			return true;
		} catch (ServiceException e) {
			// DAO errors give true, the same result as finding no valid identity.
			Logger.error(e);
			return true;
		} catch (SQLException e) {
			Logger.error(e);
			return true;
		}
	}

	// Helper class for caches
	private static class ProviderList extends ArrayList<RemoteSigProv> {
		private static final long serialVersionUID = 4501693287505488461L;

		public static ProviderList copyOf(List<RemoteSigProv> provList) {
			return new ProviderList(provList);
		}

		public ProviderList(List<RemoteSigProv> provList) {
			// provList must not be null, because ArrayList.addAll rejects null.
			addAll(provList);
		}
	}

	// Helper class for caches
	private static class AccountList extends ArrayList<RemSigProvAccnt> {
		private static final long serialVersionUID = -1228176870166581804L;

		public static AccountList copyOf(List<RemSigProvAccnt> accountList) {
			return new AccountList(accountList);
		}

		public AccountList(List<RemSigProvAccnt> accountList) {
			// accountList must not be null, because ArrayList.addAll rejects null.
			addAll(accountList);
		}
	}
}
