/*
 * Offers CRUD over the organisation's remote signature providers, with each step checking its own
 * data right. A read with an id returns one provider with its sign unit, and credentials for users
 * allowed to create; a read without an id returns all providers keyed by id, which getEmptyHtml
 * renders into HTML tiles. An update with an id either toggles the active flag or applies a patch,
 * and one without an id creates a provider. buildProvider checks the request parameters for each
 * type and lists the attributes that type does not use. Create and patch both test the connection
 * before saving, and each successful update or delete reloads the default config.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;
import welroren.secpki.bo.SoftSignUnit;

public class RemoteSigProvHandler extends RestRequest {


	@Override
	protected void handleRequest(RequestContext requestCtx, Connection conn) throws SQLException, ServiceException, RestException {

		// A path id selects the details view; without one, the list view is built.
		if(hasUrlParams()) {
			assertDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails");

			// A missing or non-numeric first path segment ends as 400 before any lookup.
			final Long remoteSigProvId = ObjectUtils.requireNotNull(getLongParam(0), () -> {
					return new RestException("Cannot get remote signature provider details. No remote signature provider id sent.", 400);});

			final RemoteSigProv remoteSigProv = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getProvider(remoteSigProvId, getOrgId());

			result = toRemoteSigProvMap(remoteSigProv, requestCtx);

			// Credentials are sent only to users who may also create providers; others get the
			// same map without these four keys.
			if(isPartnerInfoAllowed()) {
				result.put("partneraccount", remoteSigProv.getPartnerAccount());
				result.put("partneraccountpwd", remoteSigProv.getPartnerAccountPwd());
				result.put("httpbasicauthuser", remoteSigProv.getHttpBasicAuthUser());
				result.put("httpbasicauthpwd", remoteSigProv.getHttpBasicAuthPwd());
			}

			// Any failure to load the sign unit is reported as 404, with the cause kept.
			if(remoteSigProv.getSignUnitId() != null) {
				final SoftSignUnit signUnit;

				try {
					signUnit = ServiceLocator.getInstance().getService(SoftSignUnitService.class).findById(remoteSigProv.getSignUnitId(), getOrgId());
				} catch(final Exception e) {
					throw new RestException("SoftSignUnit could not be found", 404, e);
				}

				result.put("signunit", toSoftSignUnitMap(signUnit, false));
			}

		} else {
			assertDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList");

			// When activeonly is missing, Boolean.valueOf gives false and the whole list is
			// requested.
			final Boolean activeOnly = Boolean.valueOf(getRequestParam("activeonly"));
			// Keys are provider ids as strings, which is the layout getEmptyHtml expects when it
			// builds tiles.
			for(final RemoteSigProv remoteSigProv : ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProviders(activeOnly, getOrgId()))
				result.put(remoteSigProv.getId().toString(), toRemoteSigProvMap(remoteSigProv, requestCtx));
		}
	}


	@Override
	protected void handleUpdate(RequestContext requestCtx, Connection conn) throws SQLException, ServiceException, RestException {

		if(hasUrlParams()) {
			assertDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider");

			final Long remoteSigProvId = ObjectUtils.requireNotNull(getLongParam(0), () -> {
					return new RestException("Cannot update remote signature provider. No remote signature provider id sent.", 400);});

			// With update=status in any case, only the active flag changes; parseBoolean gives
			// false for a missing active parameter, so such a request deactivates the provider.
			if("status".equalsIgnoreCase(getRequestParam("update")))
				setActive(remoteSigProvId, Boolean.parseBoolean(getRequestParam("active")));

			else
				updateProvider(remoteSigProvId, requestCtx, conn);

		} else {
			// A POST without a path id creates a new provider.
			createProvider(requestCtx, conn);
		}

		// Reached only if the branch above did not throw, so a failed change skips the reload.
		getDefaultConfig().reload();
	}


	@Override
	protected void handleDelete(RequestContext requestCtx, Connection conn) throws RestException, SQLException, ServiceException {

		if(hasUrlParams()) {
			assertDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider");

			final Long remoteSigProvId = ObjectUtils.requireNotNull(getLongParam(0), () -> {
					return new RestException("Cannot delete remote signature provider. No remote signature provider id sent.", 400);});

			ServiceLocator.getInstance().getService(RemoteSigProvManager.class).deleteProvider(remoteSigProvId, getOrgId());

		} else {
			// Deleting the whole collection is refused.
			throw wrongParameterCount();
		}

		getDefaultConfig().reload();
	}


	/* ###############################################################################
	 * Object creation and update
	 * ############################################################################### */

	private final RemoteSigProv buildProvider(int remoteSigProvTypeId, boolean update) throws RestException {
		// Attribute names for fields this type does not use, or optional fields left empty. They
		// are passed as-is to setNullAttributes on update and discarded on create.
		final List<String> unusedFields = new ArrayList<>();
		final RemoteSigProv remoteSigProv = new RemoteSigProv();
		remoteSigProv.setOrgId(getOrgId());
		remoteSigProv.setTypeId(Long.valueOf(remoteSigProvTypeId));

		// An empty name is not set and is listed, so a patch without a name passes "name" to
		// setNullAttributes.
		final String name = getRequestParam("remotesigprovname");
		if(StringUtil.isNotEmpty(name))
			remoteSigProv.setName(name);
		else
			unusedFields.add("name");

		// Defaults for every type; types 3 and 4 later overwrite the flag from the mabeidas
		// parameter.
		remoteSigProv.setDeleted(Boolean.FALSE);

		// Missing switches become false, so a patch that leaves one out writes false rather than
		// keeping the stored value.
		remoteSigProv.setAdvancedSigAllowed(Boolean.valueOf(getRequestParam("advancedsigallowed")));
		remoteSigProv.setQualSigAllowed(Boolean.valueOf(getRequestParam("qualsigallowed")));
		remoteSigProv.setDigSealSigAllowed(Boolean.valueOf(getRequestParam("digsealsigallowed")));
		remoteSigProv.setFlag(Boolean.TRUE);

		// Sign-me branch. Seven parameters are required here and each missing one stops the build
		// with 400 before anything is saved; the fields of the other types are listed so a patch
		// clears them.
		if(RemSigProvTypeDao.isSignMe(remoteSigProvTypeId)) {
			unusedFields.add("signUrl");
			unusedFields.add("pendingUrl");
			unusedFields.add("verifyEvidenceUrl");
			unusedFields.add("mabRedirectUri");
			unusedFields.add("mabWellKnownUrl");
			unusedFields.add("mabClientId");
			unusedFields.add("mabClientSecret");
			unusedFields.add("claimedIdentity");
			unusedFields.add("cloudSigCBaseUrl");
			unusedFields.add("cloudsigcaccountid");

			final String signMeApiUrl = getRequestParam("signmeapiurl");
			if(!StringUtil.isNullOrEmpty(signMeApiUrl))
				remoteSigProv.setSignMeApiUrl(signMeApiUrl);
			else
				throw new RestException("No signme api url given.", 400);

			final String signMeWebUrl = getRequestParam("signmeweburl");
			if(!StringUtil.isNullOrEmpty(signMeWebUrl))
				remoteSigProv.setSignMeWebUrl(signMeWebUrl);
			else
				throw new RestException("No signme web url given.", 400);

			final String partnerRole = getRequestParam("partnerrole");
			if(!StringUtil.isNullOrEmpty(partnerRole))
				remoteSigProv.setPartnerRole(partnerRole);
			else
				throw new RestException("No signme partner role given.", 400);

			final String partnerAccount = getRequestParam("partneraccount");
			if(!StringUtil.isNullOrEmpty(partnerAccount))
				remoteSigProv.setPartnerAccount(partnerAccount);
			else
				throw new RestException("No signme partner account given.", 400);

			final String partnerAccountPwd = getRequestParam("partneraccountpwd");
			if(!StringUtil.isNullOrEmpty(partnerAccountPwd))
				remoteSigProv.setPartnerAccountPwd(partnerAccountPwd);
			else
				throw new RestException("No signme partner account password given.", 400);

			final String httpBasicAuthUser = getRequestParam("httpbasicauthuser");
			if(!StringUtil.isNullOrEmpty(httpBasicAuthUser))
				remoteSigProv.setHttpBasicAuthUser(httpBasicAuthUser);
			else
				throw new RestException("No signme http basic auth user given.", 400);

			final String httpBasicAuthPwd = getRequestParam("httpbasicauthpwd");
			if(!StringUtil.isNullOrEmpty(httpBasicAuthPwd))
				remoteSigProv.setHttpBasicAuthPwd(httpBasicAuthPwd);
			else
				throw new RestException("No signme http basic auth password given.", 400);

			// Optional, and falls back to FT_E_ID when empty.
			final String prefIdentVerType = getRequestParam("prefidentvertype");
			if(!StringUtil.isNullOrEmpty(prefIdentVerType))
				remoteSigProv.setPrefIdentVerType(prefIdentVerType);
			else
				remoteSigProv.setPrefIdentVerType("FT_E_ID");

		} else if(remoteSigProvTypeId == 3 || remoteSigProvTypeId == 4) {
			// Types 3 and 4 require sign, pending, verify-evidence and MAB well-known URLs plus
			// the mabeidas switch. Redirect URI, client id, client secret and claimed identity are
			// optional and are listed when empty.
			unusedFields.add("signmeApiUrl");
			unusedFields.add("signmeWebUrl");
			unusedFields.add("prefIdentVerType");
			unusedFields.add("httpBasicAuthUser");
			unusedFields.add("httpBasicAuthPwd");
			unusedFields.add("partnerRole");
			unusedFields.add("partnerAccount");
			unusedFields.add("partnerAccountPwd");
			unusedFields.add("cloudSigCBaseUrl");
			unusedFields.add("cloudsigcaccountid");

			final String signUrl = getRequestParam("signurl");
			if(!StringUtil.isNullOrEmpty(signUrl))
				remoteSigProv.setSignUrl(signUrl);
			else
				throw new RestException("No swisscom sign url given.", 400);

			final String pendingUrl = getRequestParam("pendingurl");
			if(!StringUtil.isNullOrEmpty(pendingUrl))
				remoteSigProv.setPendingUrl(pendingUrl);
			else
				throw new RestException("No swisscom pending url given.", 400);

			final String verifyEvidenceUrl = getRequestParam("verifyevidenceurl");
			if(!StringUtil.isNullOrEmpty(verifyEvidenceUrl))
				remoteSigProv.setVerifyEvidenceUrl(verifyEvidenceUrl);
			else
				throw new RestException("No swisscom verify evidence url given.", 400);

			final String mabRedirectUri = getRequestParam("mabredirecturi");
			if(!StringUtil.isNullOrEmpty(mabRedirectUri))
				remoteSigProv.setMabRedirectUri(mabRedirectUri);
			else
				unusedFields.add("mabredirecturi");

			final String mabWellKnownUrl = getRequestParam("mabwellknownurl");
			if(!StringUtil.isNullOrEmpty(mabWellKnownUrl))
				remoteSigProv.setMabWellKnownUrl(mabWellKnownUrl);
			else
				throw new RestException("No swisscom MAB well known URL given.", 400);

			final String mabClientId = getRequestParam("mabclientid");
			if(!StringUtil.isNullOrEmpty(mabClientId))
				remoteSigProv.setMabClientId(mabClientId);
			else
				unusedFields.add("mabclientid");

			final String mabClientSecret = getRequestParam("mabclientsecret");
			if(!StringUtil.isNullOrEmpty(mabClientSecret))
				remoteSigProv.setMabClientSecret(mabClientSecret);
			else
				unusedFields.add("mabclientsecret");

			// Replaces the flag set earlier to true; any value other than "true" stores false, and
			// an empty value gives 400.
			final String mabEidas = getRequestParam("mabeidas");
			if(!StringUtil.isNullOrEmpty(mabEidas))
				remoteSigProv.setFlag(Boolean.valueOf(mabEidas));
			else
				throw new RestException("No swisscom MAB eIDAS/ETSI switch value given.", 400);

			final String claimedIdentity = getRequestParam("claimedidentity");
			if(!StringUtil.isNullOrEmpty(claimedIdentity))
				remoteSigProv.setClaimedIdentity(claimedIdentity);
			else
				unusedFields.add("claimedidentity");
		} else if(remoteSigProvTypeId == 7) {
			// Type 7 requires only the CSC base URL, and the sign unit id is listed so a patch to
			// this type clears it.
			unusedFields.add("signmeApiUrl");
			unusedFields.add("signmeWebUrl");
			unusedFields.add("prefIdentVerType");
			unusedFields.add("partnerRole");
			unusedFields.add("partnerAccount");
			unusedFields.add("partnerAccountPwd");
			unusedFields.add("httpBasicAuthUser");
			unusedFields.add("httpBasicAuthPwd");
			unusedFields.add("pendingUrl");
			unusedFields.add("verifyEvidenceUrl");
			unusedFields.add("mabWellKnownUrl");
			unusedFields.add("claimedIdentity");
			unusedFields.add("signUnitId");

			final String cloudSigCBaseUrl = getRequestParam("cloudsigcbaseurl");
			if(!StringUtil.isNullOrEmpty(cloudSigCBaseUrl))
				remoteSigProv.setCloudSigCBaseUrl(cloudSigCBaseUrl);
			else
				throw new RestException("No CSC API base URL.", 400);

			final String cloudSigcAccountId = getRequestParam("cloudsigcaccountid");
			if(!StringUtil.isNullOrEmpty(cloudSigcAccountId))
				remoteSigProv.setCloudSigcAccountId(cloudSigcAccountId);
			else
				unusedFields.add("cloudsigcaccountid");

			final String mabRedirectUri = getRequestParam("mabredirecturi");
			if(!StringUtil.isNullOrEmpty(mabRedirectUri))
				remoteSigProv.setMabRedirectUri(mabRedirectUri);
			else
				unusedFields.add("mabredirecturi");

			final String mabClientId = getRequestParam("mabclientid");
			if(!StringUtil.isNullOrEmpty(mabClientId))
				remoteSigProv.setMabClientId(mabClientId);
			else
				unusedFields.add("mabclientid");

			final String mabClientSecret = getRequestParam("mabclientsecret");
			if(!StringUtil.isNullOrEmpty(mabClientSecret))
				remoteSigProv.setMabClientSecret(mabClientSecret);
			else
				unusedFields.add("mabclientsecret");
		} else {
			// Any other type id is rejected here, before createProvider or updateProvider touches
			// storage.
			throw unknownPostedParameter();
		}

		// Nulling applies only to patches; a new provider simply leaves these fields unset.
		if(update && !unusedFields.isEmpty()) {
			remoteSigProv.setNullAttributes(unusedFields.toArray(new String[0]));
		}

		return remoteSigProv;
	}


	/**
	 * Sequence: permission, parse type, build, mark inactive, sign unit, connection test, persist,
	 * then activate. A failure at any step before persisting saves nothing.
	 */
	private final Map<String, Object> createProvider(RequestContext requestCtx, Connection conn) throws RestException, SQLException, ServiceException {

		if(!hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider"))
			throw new RestException("User '"+CurrentUser.getUserName()+"' is not allowed to create a remote signature provider.", 403);

		final int typeId = Integer.parseInt(getRequestParam("remotesigprovtypeid"));
		final RemoteSigProv remoteSigProv = buildProvider(typeId, false);
		// The provider is stored inactive and switched on only after updateProvider has saved it.
		remoteSigProv.setActive(Boolean.FALSE);

		// The sign unit is required and must be numeric for the Swisscom check, but optional for
		// sign-me; for other types it is ignored.
		if(RemSigProvTypeDao.isSwisscom(typeId)) {
			final String signUnitId = getRequestParam("signunit");
			if(!StringUtil.isNullOrEmpty(signUnitId)) {
				try {
					remoteSigProv.setSignUnitId(Long.valueOf(signUnitId));
				} catch (NumberFormatException e) {
					throw new RestException("Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage(), 400, e);
				}
			} else
				throw new RestException("No signunit specified for TLS auth for swisscom.", 400);
		} else if(RemSigProvTypeDao.isSignMe(typeId)) {
			final String signUnitId = getRequestParam("signunit");
			if(StringUtil.isNotEmpty(signUnitId)) {
				try {
					remoteSigProv.setSignUnitId(Long.valueOf(signUnitId));
				} catch (NumberFormatException e) {
					throw new RestException("Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage(), 400, e);
				}
			}
		}

		// Tested before persisting, so a provider that fails the check is never stored.
		checkConnection(remoteSigProv, requestCtx, conn);

		ServiceLocator.getInstance().getService(RemoteSigProvManager.class).updateProvider(remoteSigProv, getOrgId());
		// Uses the id read back from remoteSigProv after updateProvider has run.
		updateActive(remoteSigProv.getId(), true);

		return toRemoteSigProvMap(remoteSigProv, requestCtx);
	}


	/**
	 * Loads the stored provider, builds a patch from the request using the stored type, so a
	 * request cannot change the type, then tests the merged result before saving only the patch.
	 */
	private final Map<String, Object> updateProvider(@NotNull Long remoteSigProvId, RequestContext requestCtx, Connection conn) throws RestException, SQLException, ServiceException {
		Objects.requireNonNull(remoteSigProvId, "Cannot update remote signature provider. remoteSigProvId is null.");

		final RemoteSigProv provider = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).getProvider(remoteSigProvId, getOrgId());
		final RemoteSigProv patch = buildProvider(provider.getTypeId().intValue(), true);

		if(RemSigProvTypeDao.isSwisscom(provider.getTypeId())) {
			final String signUnitId = getRequestParam("signunit");

			if(!StringUtil.isNullOrEmpty(signUnitId)) {
				try {
					patch.setSignUnitId(Long.valueOf(signUnitId));
				} catch (NumberFormatException e) {
					throw new RestException("Given signunit id specified for TLS auth for swisscom is not a number: " + e.getMessage(), 400, e);
				}
			} else
				throw new RestException("No signunit specified for TLS auth for swisscom.", 400);
			
		} else if(RemSigProvTypeDao.isSignMe(provider.getTypeId())) {
			// For sign-me, an empty sign unit parameter passes signunitid to setNullAttributes so
			// it is cleared.
			final String signUnitId = getRequestParam("signunit");

			if(StringUtil.isNotEmpty(signUnitId)) {
				try {
					patch.setSignUnitId(Long.valueOf(signUnitId));
				} catch (NumberFormatException e) {
					throw new RestException("Given signunit id specified for TLS auth for signme is not a number: " + e.getMessage(), 400, e);
				}
			} else
				patch.setNullAttributes(new String[] {"signunitid"});
		}

		// The stored values are copied first and the patch over them, so the connection test sees
		// the effective configuration while only the patch is written.
		final RemoteSigProv providerToVerify = new RemoteSigProv();

		BaseDao.copyAttributes(provider, providerToVerify, true);
		BaseDao.copyAttributes(patch, providerToVerify, true);
		checkConnection(providerToVerify, requestCtx, conn);

		ServiceLocator.getInstance().getService(RemoteSigProvManager.class).saveProvider(remoteSigProvId, getOrgId(), patch);

		return toRemoteSigProvMap(provider, requestCtx);
	}

	/**
	 * Only delegates to updateActive.
	 */
	protected void setActive(@NotNull Long remoteSigProvId, boolean active) throws RestException, SQLException, ServiceException {
		updateActive(remoteSigProvId, active);
	}


	protected void updateActive(@NotNull Long remoteSigProvId, boolean active) throws RestException, SQLException, ServiceException {
		ServiceLocator.getInstance().getService(RemoteSigProvManager.class).setProviderActive(remoteSigProvId, getOrgId(), active);
	}


	/**
	 * Checks the connection to a remote signature provider.
	 *
	 * @param remoteSigProv the remoteSigProv to check
	 * @throws RestException if an unknown remote signature provider type is configured
	 */
	private final void checkConnection(RemoteSigProv remoteSigProv, RequestContext requestCtx, Connection conn) throws RestException, ServiceException {
		// A null provider gives 400 rather than a NullPointerException from the switch.
		if(remoteSigProv == null)
			throw new RestException("Cannot check connection to remote signature provider. remoteSigProv is null.", 400);

		// Type ids 1 and 2 get a live test through SwisscomConnector, 3 and 4 are not tested, 7
		// only builds the CSC client and any other id gives 501.
		switch(remoteSigProv.getTypeId().intValue()) {
		case 1:
		case 2:
			final SwisscomConnector swisscomConnector = SwisscomConnector.forProvider(remoteSigProv);
			try {
				swisscomConnector.testConnection();
			} catch (final ConnectorException e) {
				final String message = e.getMessage();

				// A message containing "401" or "Unauthorized" maps to HTTP 401; every other
				// connector failure maps to 400.
				if(message.contains("401") || message.contains("Unauthorized")) {
					throw new RestException(e.getMessage(), 401, e);
				}

				throw new RestException(e.getMessage(), 400, e);
			}
			break;

		case 3:
		case 4:
			break;
			
		case 7:
			// The result is discarded, so only an exception thrown while building it stops the
			// save.
			CloudSigConsortiumApi.fromProvider(remoteSigProv);
			break;

		default:
			throw new RestException("Cannot check connection to remote signature provider because an unknown remote signature provider is configured.", 501);
		}
	}


	/* ###############################################################################
	 * Misc
	 * ############################################################################### */

	private static final Set<Integer> readUpdateDeleteMethods = ALL_METHODS;

	/** Whether the session user may see a provider's partner and basic-auth credentials: with the right to create providers. */
	private boolean isPartnerInfoAllowed() {
		return hasDataRight("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider");
	}

	/**
	 * Read, update and delete are all allowed, and each handler checks its own data right.
	 */
	@Override
	protected Set<Integer> getAllowedMethods() {
		return readUpdateDeleteMethods;
	}


	/**
	 * Depends on result filled by handleRequest: with a path id it fills the details pattern
	 * directly, otherwise it builds one tile per provider and inserts them all into the list
	 * pattern.
	 */
	@Override
	public StringBuilder getEmptyHtml() {
		final StringBuilder body;

		if(hasUrlParams()) {
			body = getPattern("pattern/pattern_remote_signature_provider_details.html");
			StringUtil.replacePatterns(body, toStringMap(result));

		} else {
			body = getPattern("pattern/pattern_remote_signature_provider_list.html");
			final StringBuilder remSignProvList = new StringBuilder();

			// With no providers, the placeholder is replaced by an empty string.
			if(!result.isEmpty()) {
				final List<String> remSignProvIds = sortedKeys(result, null);
				final StringBuilder tilePattern = getPattern("pattern/pattern_remote_signature_provider_tile.html");

				for(final String remSignProvId : remSignProvIds) {
					// Each value is a map from toRemoteSigProvMap, as stored by the list branch of
					// handleRequest.
					final Map<String, String> data = toStringMap((Map<String, Object>)result.get(remSignProvId));
					final StringBuilder remSignProvTile = new StringBuilder(tilePattern);

					StringUtil.replacePatterns(remSignProvTile, data);
					remSignProvList.append(remSignProvTile);
				}
			}

			final Map<String, String> bindMap = new HashMap<>();
			bindMap.put("%remote-sig-provider-list%", remSignProvList.toString());

			// The list placeholder is the only binding, so other placeholders in the list pattern
			// are left as they are.
			StringUtil.replacePatternsFlagged(body, bindMap, false);
		}

		return body;
	}

	/**
	 * Returns the icon name for the specified remote sig prov type.
	 */
	public static String getProviderIcon(int remoteSigProvTypeId) {
		// Also used by RemoteSigProvTypeHandler; unknown ids get an empty icon name rather than an
		// error.
		switch(remoteSigProvTypeId) {
		case 1:
		case 2:
			return "sign-me";

		case 3:
		case 4:
			return "swisscom";
			
		case 7:
			return "cloudsigcons";

		default:
			return "";
		}
	}

}
