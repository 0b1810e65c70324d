/*
 * Handles plugin registrations over REST. GET returns either a fixed server version for the single
 * parameter ServerInfo, or the org's registrations for callers who hold the read right. POST
 * without the Update parameter validates the arguments, rate-limits by client IP, creates a PIN
 * account with a generated name and password, adds it to the group for the plugin type, stores the
 * registration and returns the credentials. POST with Update lets the calling PIN account change
 * its own registration. DELETE removes the user IDs behind a list of comma-separated registration
 * IDs.
 */
package welroren.secsignerext;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import welroren.mobile.bo.PluginReg;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqCreateAccount;
import welroren.pintan.bo.ResCreateAccount;

public class PluginRegistrationEndpoint extends RestRequest {

	private static final Set<Integer> readWriteMethods = ALL_METHODS;

	@Override
	protected Set<Integer> getAllowedMethods() {
		return readWriteMethods;
	}

	@Override
	protected void handleRequest(final RequestContext requestContext, final Connection conn) throws RestException {
		// ServerInfo is matched case-insensitively and needs no data right, so it is answered
		// before any permission check.
		if (hasUrlParams() && getParamCount() == 1 && "ServerInfo".equalsIgnoreCase(getParamAt(0))) {
			// Send our server version to the client.
			Logger.logSevere("Sending SecPki-Server-Version to client");
			result = new HashMap<>();
			// The version is returned as three separate integer fields.
			result.put("majorVersion", 15);
			result.put("minorVersion", 3);
			result.put("patchVersion", 0);
		} else {
			// Any other URL parameter, even a single one, is refused; the listing only works
			// without parameters.
			if (hasUrlParams()) {
				throw wrongParameterCount();
			}
			if (!hasDataRight("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs")) {
				throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get Plugin Registrations.", 403);
			}
			try {
				final PluginRegDao pluginRegDao = DaoFactory.getDao(PluginRegDao.class);
				final Long orgId = getOrgId();
				result = pluginRegDao.getPluginRegMap(orgId, conn);
			} catch (SQLException | ServiceException | ContactDirectoryEntryException e) {
				// Database and lookup errors are reported as a 403 permission failure, with the
				// cause attached.
				throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to get Plugin Registrations.", 403, e);
			}
		}
	}

	@Override
	public StringBuilder getEmptyHtml() {
		// Renders the result map under plugin_registration for both the server-info case and the
		// listing case.
		return renderMap(result, "plugin_registration", true);
	}

	@Override
	protected void handleDelete(final RequestContext requestContext, final Connection conn) throws RestException {
		// DELETE needs URL parameters, the delete right and exactly one parameter; every other
		// combination ends in 403 or a parameter-count error.
		if (hasUrlParams()) {
			if (hasDataRight("welroren.secsignid.rest.v2.PluginRegistration.deletePluginRegs")) {
				if (getParamCount() > 1) {
					throw wrongParameterCount();
				} else if (getParamCount() == 1) {
					final String pluginRegIdsList = getParamAt(0);
					// The single parameter holds comma-separated IDs: "12,15" handles two
					// registrations in order, while "12,x" stops after 12, with the
					// NumberFormatException mapped to 403.
					final String[] pluginRegIds = pluginRegIdsList.split(",");
					final PluginRegDao pluginRegDao = new PluginRegDao(requestContext, getRequestContext());
					try {
						for (final String id : pluginRegIds) {
							// Each registration leads to its PIN account and from there to the
							// owning user ID, and that user ID is what gets deleted.
							final PluginReg pluginReg = pluginRegDao.findById(Long.parseLong(id), conn);
							final Long pinId = pluginReg.getPinId();
							Logger.logSevere("Deleting PluginReg with ID " + id + " for URL " + pluginReg.getUrl()
								+ " and type " + PluginTypeUtils.getName(pluginReg.getPluginType().intValue()));
							final PinDao pinDao = new PinDao(requestContext, getRequestContext());
							final Pin pin = pinDao.findById(pinId, conn);
							final Long userIdId = pin.getUserIdId();
							Logger.logSevere("Deleting PIN account with ID " + pinId + " and name " + pin.getExtAccountName());
							final UserIdDeleteParams params = new UserIdDeleteParams();
							// The user ID is narrowed to int for the delete parameters.
							params.setUserIdId(userIdId.intValue());
							final UserIdManager userIdDao = new UserIdManager(requestContext, getRequestContext());
							final DeleteUserIdResponse pinRes = userIdDao.deleteUserId(params, conn);
							// A non-zero status stops the loop at this ID; IDs earlier in the list
							// have already been handled.
							if (pinRes.getStatusCode() != 0) {
								throw new RestException("PluginRegistration DELETE request failed because the StatusCode in ResDeleteUserId is "
									+ pinRes.getStatusCode() + " and StatusMsg is " + pinRes.getStatusMsg(), 403);
							}
						}
					} catch (final NumberFormatException | SQLException | ServiceException | DatabaseException e) {
						throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete Plugin Registrations.", 403, e);
					}
				} else {
					throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete Plugin Registrations.", 403);
				}
			} else {
				throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete Plugin Registrations.", 403);
			}
		} else {
			Logger.logWarning("Called DELETE /rest/v2/PluginRegistration without parameters");
			throw new RestException("User '" + serverSession.getUserName() + "' is not allowed to delete Plugin Registrations", 403);
		}
	}

	/**
	 * Registers a plugin from the POST arguments 'url', 'siteName', 'pluginName' and 'pluginType'.
	 * With the URL parameter 'Update', updates the caller's registration from the optional
	 * POST arguments 'email', 'secSignId', 'pluginName' and 'url'.
	 */
	@Override
	protected void handleUpdate(final RequestContext requestContext, final Connection conn) throws RestException {
		// Without a licence set, neither registration nor update goes ahead.
		if (!requestContext.getLicence().isLicenceSet()) {
			Logger.logWarning("PluginRegistration request failed because the licence is not set");
			throw new RestException("PluginRegistration Request Failed.", 403);
		}

		// At most one URL parameter is accepted.
		if (hasUrlParams() && getParamCount() > 1) {
			throw wrongParameterCount();
		}

		final PluginRegDao pluginRegDao = new PluginRegDao(requestContext, getRequestContext());

		// Only the parameter Update, in any case, selects the update branch; no parameter or any
		// other single value runs a new registration.
		if (!hasUrlParams() || !"Update".equalsIgnoreCase(getParamAt(0))) {
			if (!hasDataRight("welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs")) {
				Logger.logWarning("PluginRegistration request failed because the user " + serverSession.getUserName() + " is missing the correct data process right to register a plugin on the id server ("
					+ "welroren.secsignid.rest.v2.PluginRegistration.createPluginRegs" + ")");
				throw new RestException("PluginRegistration Request Failed.", 403);
			}
			String originalURL = getStringFirst(new String[] { "url" });
			if (originalURL == null) {
				Logger.logWarning("PluginRegistration request failed because the url is null");
				throw new RestException("PluginRegistration request failed because the url parameter is missing.", 403);
			}

			// cut off at 255 characters
			originalURL = originalURL.length() > 255 ? originalURL.substring(0, 255) : originalURL;

			// The length cap is applied before validation, so the URL that is checked and stored
			// is the truncated one; a 300-character URL keeps its first 255 characters.
			try {
				// Constructing the URL only checks its syntax, and the object is discarded.
				new URL(originalURL);
			} catch (final MalformedURLException e) {
				Logger.logError("Service URL is malformed: " + originalURL);
				throw new RestException("PluginRegistration request failed because the url is malformed.", 403, e);
			}

			final String siteName = getStringFirst(new String[] { "siteName" });
			if (siteName == null) {
				Logger.logWarning("PluginRegistration request failed because the siteName is null");
				throw new RestException("PluginRegistration request failed because the siteName parameter is missing.", 403);
			}
			final String pluginName = getStringFirst(new String[] { "pluginName" });
			if (pluginName == null) {
				Logger.logWarning("PluginRegistration request failed because the pluginName is null");
				throw new RestException("PluginRegistration request failed because the pluginName parameter is missing.", 403);
			}
			final int pluginType;
			try {
				pluginType = getIntegerFirst(new String[] { "pluginType" });
				// Seven type codes, 1 to 7, are accepted, and the switch below maps each one to a
				// label and a user group.
				if ((pluginType != 1L) && (pluginType != 2L) && (pluginType != 3L) && (pluginType != 5L) && (pluginType != 4L) && (pluginType != 6L) && (pluginType != 7L)) {
					Logger.logWarning("PluginRegistration request failed because the pluginType has the unknown value : " + pluginType);
					throw new RestException("PluginRegistration request failed because the pluginType parameter is not valid.", 403);
				}
			} catch (final NumberFormatException e) {
				// A pluginType that is not an integer ends here, and the raw value is logged.
				Logger.logWarning("PluginRegistration request failed because the pluginType is null or not an integer: " + getStringFirst(new String[] { "pluginType" }));
				throw new RestException("PluginRegistration request failed because the pluginType parameter is missing or not valid.", 403, e);
			}
			// The client address keys the rate limit and is stored with the registration.
			final String remoteAddr = getRemoteAddress().toString();
			final Date currentDate = new Date();
			try {
				final List<PluginReg> ips = pluginRegDao.findByIpAddress(remoteAddr, conn);
				// The rate limit works on the last-access times of earlier registrations from this
				// IP: one within 5 minutes rejects at once, and otherwise three or more within the
				// hour reject. Accesses 10, 25 and 50 minutes ago count 3 and fail, while accesses
				// 10 and 70 minutes ago count 1 and pass.
				if (!ips.isEmpty()) {
					final Date maxDateLast5mins = DateUtils.addMinutes(-5);
					final Date maxDateLast1Hour = DateUtils.addMinutes(-60);
					int countRegisteredInLast1Hour = 0;
					Logger.logSevere("There are " + ips.size() + " plugin registrations for the IP " + remoteAddr);
					for (final PluginReg entry : ips) {
						// This check throws on the first recent entry, before the hourly count is
						// complete.
						if (entry.getLastAccess().after(maxDateLast5mins)) {
							final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
							Logger.logError("PluginRegistration request failed because the IP " + remoteAddr
								+ " has already tried to reg a plugin in the last 5 mins. Last Access at "
								+ format.format(entry.getLastAccess()) + ". This request is for URL: " + originalURL
								+ " SiteName:" + siteName
								+ " PluginName:" + pluginName
								+ " PluginType:" + PluginTypeUtils.getName(pluginType));
							throw new RestException("PluginRegistration request failed", 403);
						}
						if (entry.getLastAccess().after(maxDateLast1Hour)) {
							countRegisteredInLast1Hour++;
						}
					}
					if (countRegisteredInLast1Hour >= 3) {
						Logger.logError("PluginRegistration request failed because the IP " + remoteAddr
							+ " has already registered three plugin in the last hour. This request is for URL: " + originalURL
							+ " SiteName:" + siteName
							+ " PluginName:" + pluginName
							+ " PluginType:" + PluginTypeUtils.getName(pluginType));
						throw new RestException("PluginRegistration request failed", 403);
					}
				}
			} catch (final SQLException e) {
				// A failed lookup gives 503 instead of letting the registration through unchecked.
				Logger.logError("PluginRegistration request failed because the IP check failed.");
				throw new RestException(
					"Request failed because of there were too many request from this IP.",
					503,
					e);
			}
			String accountName;

			final Long orgId = serverSession.getUserIdObject().getOrgId();
			// Generated password rules: at least 14 characters, no special characters, and at
			// least two each of digits, lower case and upper case.
			final PinTanAdmin pinPattern = PinTanAdminFactory.create(-1, orgId);
			pinPattern.setMinPinLength(14);
			pinPattern.setAllowSpecialChars(false);
			pinPattern.setMinNumDigits(2);
			pinPattern.setMinNumLowerCase(2);
			pinPattern.setMinNumUpperCase(2);

			final String randomPassword = AuthService.generatePin(pinPattern);
			final String pluginTypeString;
			final DefaultUserGroupName userGroup;
			// Maps the type code to the account-name label and default user group; the default
			// branch keeps both final variables definitely assigned.
			switch (pluginType) {
			case 6:
				pluginTypeString = "ADFS";
				userGroup = DefaultUserGroupName.ADDON_GROUP_ADFS;
				break;
			case 1:
				pluginTypeString = "ATLASSIAN";
				userGroup = DefaultUserGroupName.ADDON_GROUP_ATLASSIAN;
				break;
			case 4:
				pluginTypeString = "CUSTOM";
				userGroup = DefaultUserGroupName.ADDON_GROUP_CUSTOM;
				break;
			case 7:
				pluginTypeString = "KEYCLOAK";
				userGroup = DefaultUserGroupName.ADDON_GROUP_KEYCLOAK;
				break;
			case 5:
				pluginTypeString = "TYPO3";
				userGroup = DefaultUserGroupName.ADDON_GROUP_TYPO3;
				break;
			case 2:
				pluginTypeString = "NEXTCLOUD";
				userGroup = DefaultUserGroupName.ADDON_GROUP_NEXTCLOUD;
				break;
			case 3:
				pluginTypeString = "SHIBBOLETH";
				userGroup = DefaultUserGroupName.ADDON_GROUP_SHIBBOLETH;
				break;
			default:
				throw new RestException("PluginRegistration request failed because plugintype is unknown.", 403);
			}
			try {
				final PinDao pinDao = new PinDao(requestContext, getRequestContext());
				final PinTanAdmin userPattern = PinTanAdminFactory.create(-1, orgId);
				// The account-name suffix is at least 12 characters of digits and upper case only,
				// with at least two of each.
				userPattern.setMinPinLength(12);
				userPattern.setMinNumDigits(2);
				userPattern.setMinNumUpperCase(2);
				userPattern.setAllowDigits(true);
				userPattern.setAllowLowerCase(false);
				userPattern.setAllowUpperCase(true);
				userPattern.setAllowSpecialChars(false);
				// Generates again only when the name already exists in the org, so the loop ends
				// with an unused name.
				do {
					final String randomAcctName = AuthService.generatePin(userPattern);
					// Names take the form PLUGIN_ followed by the type label, an underscore and
					// the random suffix.
					accountName = "PLUGIN_" + pluginTypeString + "_" + randomAcctName;
				} while (pinDao.accountExists(conn, orgId, accountName));

				final OrgDao orgDao = new OrgDao(requestContext, getRequestContext());
				// The org short name is read via getOrgId(), while the account is created under
				// the session user's org ID.
				final String shortName = orgDao.getShortName(conn, getOrgId());
				final ReqCreateAccount pinReq = new ReqCreateAccount();
				pinReq.setPIN(randomPassword);
				pinReq.setAccount(accountName);
				pinReq.setOrgShortName(shortName);

				// The account is created on behalf of the session user; a non-zero status aborts
				// before any group or registration is written.
				final ResCreateAccount pinRes = new UserIdManager(requestContext, getRequestContext()).createAccount(conn, serverSession.getUserIdObject(), orgId, pinReq);
				if (pinRes.getStatusCode() != 0) {
					throw new RestException("PluginRegistration request failed because the StatusCode in ResCreateAccount is "
						+ pinRes.getStatusCode() + " and StatusMsg is " + pinRes.getStatusMsg(), 403);
				}
				Logger.logSevere("Created PIN Account '" + accountName + "'");

				final Long pinId = pinRes.getPin().getId();

				final UserRoleDao userRoleDao = new UserRoleDao(requestContext, getRequestContext());
				final UserRoleRequest addToGroupReq = new UserRoleRequest();
				final int userIdId = pinRes.getPin().getUserIdId().intValue();
				addToGroupReq.setUserIdId(Long.valueOf(userIdId));
				// The group is passed by its description text.
				addToGroupReq.setGroupNames(new String[] { userGroup.getDescription() });
				final UserRoleResponse userRoleRes = userRoleDao.updateUserRoles(conn, addToGroupReq);
				if (userRoleRes.getStatusCode() != 0) {
					throw new RestException("PluginRegistration request failed because the StatusCode in ResUpdateUserRole is "
						+ userRoleRes.getStatusCode() + " and StatusMsg is " + userRoleRes.getStatusMsg(), 403);
				}
				Logger.logSevere("Added PIN Account to UserGroup '" + userGroup + "'");

				final PluginReg pluginReg = new PluginReg();
				pluginReg.setCreated(currentDate);
				pluginReg.setIpAddress(remoteAddr);
				pluginReg.setPinId(pinId);
				pluginReg.setPluginType(Long.valueOf(pluginType));
				pluginReg.setPluginName(pluginName);
				pluginReg.setSiteName(siteName);
				pluginReg.setUrl(originalURL);

				pluginRegDao.insert(pluginReg, conn);
				Logger.logSevere("Registered Plugin for URL '" + originalURL + "' and siteName '" + siteName
					+ "' and plugin '" + pluginName + "' of type " + PluginTypeUtils.getName(pluginType));

				// The plain password appears only in this response; it is not put into the
				// registration.
				result = new HashMap<>();
				result.put("accountName", accountName);
				result.put("password", randomPassword);
			} catch (final SQLException | DatabaseException | ServiceException e) {
				// SQL, database and service errors all become 403.
				Logger.logError("PluginRegistration request failed because the creation of the pin account has failed.");
				throw new RestException("PluginRegistration request failed", 403, e);
			}
		} else {
			// The update branch needs its own data right, separate from the create right.
			if (!hasDataRight("welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs")) {
				Logger.logWarning("PluginRegistration request failed because the user " + serverSession.getUserName() + " is missing the correct data process right to update a plugin registration on the id server ("
						+ "welroren.secsignid.rest.v2.PluginRegistration.updatePluginRegs" + ")");
				throw new RestException("PluginRegistration Request Failed.", 403);
			}
			// At least one of the four arguments must be present; any that are absent leave the
			// matching field unchanged.
			if (getStringFirst(new String[] { "email" }) == null && getStringFirst(new String[] { "secSignId" }) == null && getStringFirst(new String[] { "pluginName" }) == null && getStringFirst(new String[] { "url" }) == null) {
				Logger.logWarning("PluginRegistration update request failed because email and secsignid and pluginName and url are not set.");
				throw new RestException("PluginRegistration Request Failed.", 403);
			}


			/* 1st find the pin account of the current user
			* Update the data provided with the Update data
			*/
			final Pin pinAccount = serverSession.getUserIdObject().getPin();
			// Only a caller logged in as a PIN account can update, and only the registration tied
			// to that account.
			if (pinAccount == null) {
				Logger.logWarning("PluginRegistration request failed because the user " + serverSession.getUserName() + " is not a PIN account.");
				throw new RestException("PluginRegistration Request Failed.", 403);
			}

			final Long pluginPinId = pinAccount.getId();

			Long secSignIdDbId = null;
			if (getStringFirst(new String[] { "secSignId" }) != null) {
				// A SecSignID that is given but yields null leaves the stored value as it is.
				final SecSignID secSignId = findSecSignId(getStringFirst(new String[] { "secSignId" }), true, requestContext, conn);
				if (secSignId != null) {
					secSignIdDbId = secSignId.getId();
				}
			}
			try {
				final PluginReg searchPluginReg = new PluginReg();
				searchPluginReg.setPinId(pluginPinId);
				final List<PluginReg> pluginRegs = pluginRegDao.findMatching(searchPluginReg, conn);
				// Exactly one registration must belong to the PIN account; zero or several give
				// 403.
				if (pluginRegs.size() != 1) {
					throw new RestException("PluginRegistration update request failed there is not one PluginReg with PinId " + pluginPinId, 403);
				}

				PluginReg pluginReg = pluginRegs.get(0);
				if (secSignIdDbId != null) {
					pluginReg.setSecSignIdId(secSignIdDbId);
				}
				if (getStringFirst(new String[] { "email" }) != null) {
					pluginReg.setEmail(getStringFirst(new String[] { "email" }));
				}
				if (getStringFirst(new String[] { "pluginName" }) != null) {
					pluginReg.setPluginName(getStringFirst(new String[] { "pluginName" }));
				}
				String originalURL = getStringFirst(new String[] { "url" });
				// The URL is cut to 255 characters here too, but its syntax is not checked on
				// update.
				if (originalURL != null) {
					// cut off at 255 characters
					originalURL = originalURL.length() > 255 ? originalURL.substring(0, 255) : originalURL;
					pluginReg.setUrl(originalURL);
				}

				// Last access is refreshed on every update, which moves the time the IP rate limit
				// reads.
				pluginReg.setLastAccess(new Date());

				pluginRegDao.update(pluginReg, conn);

				Logger.logSevere("Updated Plugin Registration for PIN account " + pinAccount.getExtAccountName()
					+ " with SecSignID " + getStringFirst(new String[] { "secSignId" })
					+ " and email " + getStringFirst(new String[] { "email" })
					+ " and pluginName " + getStringFirst(new String[] { "pluginName" })
					+ " and URL " + originalURL);

				result = new HashMap<>();
				result.put("success", true);
			} catch (SQLException | ServiceException | MaxLengthException | DatabaseException e) {
				// Errors map to 403 with the same message as the account-creation failures.
				Logger.logError("PluginRegistration update request failed because the creation of the pin account has failed.");
				throw new RestException("PluginRegistration request failed", 403, e);
			}
		}
	}
}
