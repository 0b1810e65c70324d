package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import welroren.bo.ContactType;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

/**
 * Renders the detail page for one SecSign ID. Only the first entry of the inherited result map is
 * used. Each section is switched on by IdProfileConf or UserConfig, and the sections are emitted
 * in the order of the profile's index map.
 */
public class SecSignIdRestResource extends UserResource {

	private boolean admin;

	private boolean blockMobDevice;
	
	private boolean canUnblockDevices;
	
	private UserConfig userConfig;
	
	private IdProfileConf idProfileConf;
	
	@Override
	protected StringBuilder renderUserDetails() {
		StringBuilder rv = loadPattern("pattern/pattern_secsignid_details_functions.html");
		rv.append(loadPattern("pattern/pattern_secsignid_details.html"));
		Map<String, String> placeholders = new HashMap<>();
		putConfigPlaceholders(placeholders, userConfig);
		final Set<String> id = result.keySet();
		ArrayList<String> ids = new ArrayList<String>(id);
		
		// With no entries, the two loaded patterns are returned with their placeholders unfilled.
		if (ids.isEmpty()) {
			return rv;
		}
		
		Collection<Object> values = result.values();
		ArrayList<Object> vals = new ArrayList<Object>(values);
		
		// Key and value are taken from separate copies of keySet() and values(). This relies on
		// both views of the same unmodified map iterating in the same order. Any entries after the
		// first are ignored.
		String secsignid = (String) ids.get(0);
		Object object = vals.get(0);

		// If the value is not a map, the placeholders are also left unfilled.
		if (!(object instanceof Map)) {
			return rv;
		}

		final Map res = (Map)object;
		
		final Map secsignidm = (Map) res.get("secsignid");
		final Map secsignidshadow = (Map) ((secsignidm != null) ? secsignidm.get("shadow") : null);
		final Map status = (Map) res.get("status");							
		final Map idprofile = (Map) res.get("idprofile");
		final Map profileshadow = (Map) ((idprofile != null) ? idprofile.get("shadow") : null);
		final Map extdata = (Map) res.get("extdata");
		final Map extguidmap = (Map) res.get("extguidmap");
		
		// Boolean.TRUE.equals treats a missing key, a null or a non-Boolean value as false.
		final boolean resetPassword = (secsignidshadow != null) ? Boolean.TRUE.equals(secsignidshadow.get("resetpassword")) : false;

		final boolean istestaccount = (secsignidshadow != null) ? Boolean.TRUE.equals(secsignidshadow.get("istestaccount")) : false;
				
		// True only when the profile shadow's action type is BBS_EXPORT. A missing idprofile or
		// shadow gives false.
		final boolean bbsexport = (profileshadow != null) ? ActionType.BBS_EXPORT.equals(profileshadow.get("shadowactiontype")) : false;
		
		Map temps = toPlaceholders(status);
		final boolean shadowuserstatus = (status != null) ? status.get("shadow") != null : false;
		temps.put("%shadowuserstatus%", Boolean.toString(shadowuserstatus));
		if (shadowuserstatus) {
			// String.valueOf turns a missing statustypeid into the literal text "null", not an
			// empty string.
			temps.put("%shadowuserstatustypeid%", String.valueOf(((Map) status.get("shadow")).get("statustypeid")));
		} else {
			temps.put("%shadowuserstatustypeid%", "");
		}

		// This placeholder carries the test-account flag of the ID shadow.
		temps.put("%shadowsecsignid%", Boolean.toString(istestaccount));

		mergePlaceholders(temps, idprofile);
		// Added last, so a config placeholder overrides an entry with the same key from status or
		// idprofile.
		temps.putAll(placeholders);
		
		temps.put("%isFromExternalSource%", ((Boolean) res.get("isFromExternalSource")).toString());
		
		final StringBuilder itemsProfile;
		// Profile data
		if (idProfileConf == null) {
			// Loaded from the session once and then kept in the field for later calls on this
			// instance.
			idProfileConf = getSessionContext().getIdProfileConf(getTenant());
		}
		
		if (!idProfileConf.getShowProfileData()) {
			itemsProfile = new StringBuilder();
		} else {
			
			if (idprofile == null) {
				itemsProfile = new StringBuilder();
			} else {
					Map tempsProfileData = toPlaceholders(idprofile);
					Boolean temp = (Boolean) idprofile.get("emailverified");
					final boolean emailverified = Boolean.TRUE.equals(temp);
					tempsProfileData.put("%emailverified%", Boolean.toString(emailverified));
					tempsProfileData.put("%shadowprofile%", Boolean.toString((idprofile.get("shadow") != null)));
					
					final Map tempsVisibility = new HashMap();
					final StringBuilder visibilityPattern = loadPattern("pattern/pattern_visibility_select.html");
					tempsVisibility.put("%visibilitypattern%", visibilityPattern.toString());
					
					// Only these two external ids are copied into the profile placeholders, not
					// the rest of extdata.
					final String[] attrNames = new String[] {"extpersonid", "extcustomerid"};
					final Map tempsExtPersonIdData; 

					tempsExtPersonIdData = selectPlaceholders(extdata, attrNames);

					tempsProfileData.putAll(tempsExtPersonIdData);
					
					itemsProfile = loadPattern("pattern/pattern_details_idprofile_dialog.html");
					itemsProfile.append(loadPattern("pattern/pattern_details_idprofile_item.html"));
					
					// The data placeholders are filled before the visibility select is inserted.
					// Otherwise the inserted select would go through the data pass too.
					StringUtil.replaceDelimitedPatterns(itemsProfile, tempsProfileData, null, null, true, false);
					StringUtil.replacePatternsFlagged(itemsProfile, tempsVisibility, false);

			}
		}

		final StringBuilder itemsProperty;

		//-------------- Main content   
		// Person data
		if (!idProfileConf.getShowPersonData()) {
			itemsProperty = new StringBuilder();
		} else {
			Map person = (Map) res.get("person");
			if (person == null) {
				itemsProperty = new StringBuilder();
			} else {
				itemsProperty = renderPerson(person, true, ContactType.typeIdTwo);
			}
		}

		final StringBuilder itemsDevices;
		if (!idProfileConf.getShowDevices()) {
			itemsDevices = new StringBuilder();
		} else {
			Map<String, Object> devices = (Map) res.get("devices");
			if (devices == null) {
				itemsDevices = new StringBuilder();
			} else {
				itemsDevices = devicesList(devices);
				
				final Map placeholder = new HashMap();
				placeholder.put("%block-mob-device-value%", Boolean.toString(blockMobDevice));
				placeholder.put("%unblock-mob-device-value%", Boolean.toString(canUnblockDevices));

				StringUtil.replacePatterns(itemsDevices, placeholder);
			}
		}
		
		
		final StringBuilder itemsUserContingnt;
		if (!userConfig.getEnableUserContngnt()) {
			itemsUserContingnt = new StringBuilder();
		} else {
			Map<String, Object> usercontingent = (Map) res.get("usercontingent");
			if (usercontingent == null) {
				itemsUserContingnt = new StringBuilder();
			} else {
				itemsUserContingnt = userContingentItem(usercontingent);
			}
		}
		
		final StringBuilder itemsPaymentUserInf;
		final Map paymentuserinf = (Map) res.get("paymentinf");
		// This section depends only on the contingent switch in UserConfig, not on IdProfileConf.
		if (userConfig.getEnableUserContngnt() && paymentuserinf != null) {
			itemsPaymentUserInf = loadPattern("pattern/pattern_details_paymentuserinfo.html");
			
			final Map array = new HashMap();
			array.put("%stripecustomerid%", (String) paymentuserinf.get("stripecustomerid"));

			Long selectedType = (Long) paymentuserinf.get("cntngntusertypeid");
			Map<Long, String> options = (Map) paymentuserinf.get("usertypeidtotitlemap");

			boolean typeEmpty = selectedType == null;

	        // A blank option always comes first and is selected when no type is stored. Example:
	        // selectedType 2 with options {1:"A", 2:"B"} gives blank, 1 and 2, with only 2
	        // selected. Option order follows the map's key iteration.
	        String cntngntopts = "<option value=\"\" " + (typeEmpty ? "selected" : "") + "></option>";
			
	        for (Long typeid : options.keySet()) {
				// When selectedType is null, equals is false for every id, so only the blank
				// option is selected.
				boolean sel = typeid.equals(selectedType);
	            cntngntopts += "<option value=\"" + typeid + "\" " + (sel ? "selected" : "") + ">" + options.get(typeid) + "</option>";
	        }
			
			array.put("%cntngntusertypeid%", cntngntopts);
			
			StringUtil
					.replacePatternsFlagged(itemsPaymentUserInf, array, false);

		} else {
			itemsPaymentUserInf = new StringBuilder();
		}
		
		final StringBuilder itemsHistory;
		if (!idProfileConf.getShowHistory()) {
			itemsHistory = new StringBuilder();
		} else {
			
			Map<String, Object> statistics = (Map) res.get("statistics");
			if (statistics == null) {
				itemsHistory = new StringBuilder();
			} else {
				itemsHistory = loadPattern("pattern/pattern_details_statistics_history.html");
				itemsHistory.append(loadPattern("pattern/pattern_details_statistics_item.html"));

				StringUtil.replaceDelimitedPatterns(itemsHistory, toPlaceholders(secsignidm), null, null, true, false);
				
				Map tempsStats = toPlaceholders(statistics);
				mergePlaceholders(tempsStats, status);
				
				StringUtil.replacePatterns(itemsHistory, tempsStats);
			}
		}

		final StringBuilder itemsRestoration;
		if (!idProfileConf.getShowRestoration()) {
			itemsRestoration = new StringBuilder();
		} else {

			Map<String, Object> restoration = (Map) res.get("restoration");
			if (restoration == null) {
				itemsRestoration = new StringBuilder();
			} else {
				itemsRestoration = loadPattern("pattern/pattern_details_restoration_item.html");

				Map tempsRestoration = toPlaceholders(restoration);
				mergePlaceholders(tempsRestoration, secsignidm);
				mergePlaceholders(tempsRestoration, idprofile);
				
				StringUtil.replaceDelimitedPatterns(itemsRestoration, tempsRestoration, null, null,
						true, false);

			}
		}

		final StringBuilder itemsRemSigAccnts;
		if (!idProfileConf.getShowRemSigAccnts()) {
			itemsRemSigAccnts = new StringBuilder();
		} else {
		
			Map<String, Object> permissions = (Map) res.get("remsigaccounts");
			if (permissions == null) {
				itemsRemSigAccnts = new StringBuilder();
			} else {
				itemsRemSigAccnts = remSigAccountsList(permissions);
				StringUtil.replaceDelimitedPatterns(itemsRemSigAccnts, toPlaceholders(secsignidm), null, null, true, false);
			}

		}
		
		final StringBuilder itemsUserGroups;
		if (!idProfileConf.getShowUserGroups()) {
			itemsUserGroups = new StringBuilder();
		} else {
			
		
			Map groupinfo = (Map) res.get("groups");
			if (groupinfo == null) {
				itemsUserGroups = new StringBuilder();
			} else {
				itemsUserGroups = DetailsRenderers.renderUserGroups(this, groupinfo);
			}
			
		}
		
		final StringBuilder itemsUserStatusBar;
		if (!idProfileConf.getShowUserStatusBar()) {
			itemsUserStatusBar = new StringBuilder();
		} else {
			itemsUserStatusBar = loadPattern("pattern/pattern_details_userstatusbar_item.html");
		}
		
		
		final StringBuilder itemsUserStatus;
		if (!idProfileConf.getShowUserStatus()) {
			itemsUserStatus = new StringBuilder();
		} else {
		
			if (status == null) {
				itemsUserStatus = new StringBuilder();
			} else {
				itemsUserStatus = renderStatusItem(status);
				StringUtil.replaceDelimitedPatterns(itemsUserStatus, toPlaceholders(secsignidm), null, null,
						true, false);
			}
		}

		
		
		
		final StringBuilder itemsPassword;
		// Hidden when the viewer lacks the password permission. It is also hidden when the viewer
		// manages a group or is an admin, unless the admin field is set.
		if (!idProfileConf.getShowPassword() || !hasPermission("password")
				|| ((currentUser.getManagedGroup() != null || currentUser.isAdmin()) && !admin)) {
			itemsPassword = new StringBuilder();
		} else {
			
			itemsPassword = loadPattern("pattern/pattern_details_password_item.html");
		
			Map tempsPassword = new HashMap();
	
			tempsPassword.put("%shadowpassword%", Boolean.toString(resetPassword));
			tempsPassword.put("%shadowbbsexport%", Boolean.toString(bbsexport));
			
			mergePlaceholders(tempsPassword, (Map) res.get("bbs"));
			mergePlaceholders(tempsPassword, (Map) res.get("password"));
			
			if (secsignidm != null) {
				Long useridid = (Long) secsignidm.get("useridid");
				Long curr = currentUser.getUserId().getId();
				mergePlaceholders(tempsPassword,
						Collections.singletonMap("admin-notice-for-pwdchange", admin && (!curr.equals(useridid))));
			}

				Map tempsSecSIdPass = toPlaceholders(secsignidm);
				mergePlaceholders(tempsSecSIdPass, idprofile);
				StringUtil.replaceDelimitedPatterns(itemsPassword, tempsSecSIdPass, null, null,
						true, false);


			// Plain patterns are replaced after the delimited pass, so the flags and the bbs and
			// password data fill whatever the delimited pass left.
			StringUtil.replacePatterns(itemsPassword, tempsPassword);
		}

		final StringBuilder itemsDltGracePerio;
		if (!idProfileConf.getShowDltGracePerio()) {
			itemsDltGracePerio = new StringBuilder();
		} else {

			Map<String, Object> dltgraceperiod = (Map) res.get("dltgraceperiod");
			if (dltgraceperiod == null) {
				itemsDltGracePerio = new StringBuilder();
			} else {
				itemsDltGracePerio = loadPattern("pattern/pattern_details_dltgraceperiod_item.html");
	
				Map tempsDltGracePerio = toPlaceholders(dltgraceperiod);
		
				// Flags whether the grace period entry has a pending shadow.
				tempsDltGracePerio.put("%shadowdltgraceperiod%", Boolean.toString((dltgraceperiod.get("shadow") != null)));
	
				StringUtil.replacePatterns(itemsDltGracePerio, tempsDltGracePerio);
				StringUtil.replaceDelimitedPatterns(itemsDltGracePerio, toPlaceholders(secsignidm), null, null,
						true, false);
	
			}
		}

		final StringBuilder itemsTOTP;
		if (!idProfileConf.getShowTOTPInDetails()) {
			itemsTOTP = new StringBuilder();
		} else {
		
			Map<String, Object> totp = (Map) res.get("totp");
			if (totp == null) {
				itemsTOTP = new StringBuilder();
			} else {
				itemsTOTP = loadPattern("pattern/pattern_details_totp_item.html");

				// First pass: plain patterns from totp alone. Second pass: delimited patterns from
				// totp merged with the secsignid data.
				Map tempsTOTP = toPlaceholders(totp);

				StringUtil.replacePatterns(itemsTOTP, tempsTOTP);

				tempsTOTP = mergePlaceholders(tempsTOTP, secsignidm);
	
				StringUtil.replaceDelimitedPatterns(itemsTOTP, tempsTOTP, null, null,
						true, false);

			}
		}

		final StringBuilder itemsFido;
		if (!idProfileConf.getShowFidoInDetails()) {
			itemsFido = new StringBuilder();
		} else {
			
			if (!hasPermission("fido")) {
				itemsFido = new StringBuilder();
			} else {
		
				itemsFido = loadPattern("pattern/pattern_details_fido_item.html");

				// FIDO, smartcard and timestamp-quota sections need only the ID itself, and only
				// when the matching permission is granted.
				StringUtil.replaceDelimitedPatterns(itemsFido, Collections.singletonMap("%secsignid%", secsignid), null, null,
						true, false);
			}
		}


		final StringBuilder itemsSmartcard;
		if (!idProfileConf.getShowSmartcard()) {
			itemsSmartcard = new StringBuilder();
		} else {

			if (!hasPermission("smartcard")) {
				itemsSmartcard = new StringBuilder();
			} else {
				
				itemsSmartcard = loadPattern("pattern/pattern_details_smartcard_item.html");
				StringUtil.replaceDelimitedPatterns(itemsSmartcard, Collections.singletonMap("%secsignid%", secsignid), null, null,
						true, false);
			
			}
		}

		final StringBuilder itemsSigImages;
		if (!idProfileConf.getShowSigImages()) {
			itemsSigImages = new StringBuilder();
		} else {
			if (!hasPermission("sigimages")) {
				itemsSigImages = new StringBuilder();
			} else {
		
				itemsSigImages = loadPattern("pattern/pattern_details_sig_annot_images_item.html");
			}
		}
		
		final StringBuilder itemsTSPQuota;
		if (!idProfileConf.getShowTSPQuota()) {
			itemsTSPQuota = new StringBuilder();
		} else {
			if (!hasPermission("timestampquota")) {
				itemsTSPQuota = new StringBuilder();
			} else {
		
				itemsTSPQuota = loadPattern("pattern/pattern_details_timestampquota_item.html");

				StringUtil.replaceDelimitedPatterns(itemsTSPQuota, Collections.singletonMap("%secsignid%", secsignid), null, null,
						true, false);
			}
		}

		final StringBuilder itemsExtPersonData;
		if (!idProfileConf.getShowExtPersonData()) {
			itemsExtPersonData = new StringBuilder();
		} else {
			
			if (extdata == null) {
				itemsExtPersonData = new StringBuilder();
			} else {
		
				itemsExtPersonData = loadPattern("pattern/pattern_details_externguid_item.html");
				// The keys of extPersonTypes decide which extdata values reach this section.
				String names[] = extPersonTypes.keySet().toArray(new String[0]);
				Map tempsExtGuids = selectPlaceholders(extdata, names);
				StringUtil.replacePatterns(itemsExtPersonData, tempsExtGuids);

				Map tempsExtGuidsMap = selectPlaceholders(extguidmap, new String[]{"extguids"});
				StringUtil.replacePatternsFlagged(itemsExtPersonData, tempsExtGuidsMap, false);
			}
		}
		
		
		final StringBuilder itemsExtendedData;
		if (!idProfileConf.getShowExtendedData()) {
			itemsExtendedData = new StringBuilder();
		} else {
			if (extdata == null) {
				itemsExtendedData = new StringBuilder();
			} else {
				Map extendedData = (Map) extdata.get("extpersondata");
				itemsExtendedData = extDataList(extendedData);
			}
		}
		
		final StringBuilder itemsCertificates;
		if (!idProfileConf.getShowCertificates()) {
			itemsCertificates = new StringBuilder();
		} else {

			// Rendered whenever enabled. The two certificate maps may be null here.
			itemsCertificates = DetailsRenderers.renderCertificates(this, (Map) res.get("softkeycertificates"), (Map) res
					.get("smartcardcertificates"));
		}
	
		// This local map hides the inherited field named result that was read at the top. From
		// here on, result means the rendered sections keyed by name.
		final Map< String, StringBuilder> result = new HashMap<>();
		result.put("profiledata", itemsProfile);
		result.put("persondata", itemsProperty);
		result.put("devices", itemsDevices);
		result.put("usercontingent", itemsUserContingnt);
		result.put("paymentinf", itemsPaymentUserInf);
		result.put("restoration", itemsRestoration);
		
		result.put("password", itemsPassword);
		result.put("totpindetails", itemsTOTP);
		result.put("fidoindetails", itemsFido);
		result.put("smartcard", itemsSmartcard);
		result.put("tspquota", itemsTSPQuota);
		result.put("extpersondata", itemsExtPersonData);
		result.put("extendeddata", itemsExtendedData);
		
		result.put("remsigaccnts", itemsRemSigAccnts);
		result.put("history", itemsHistory);
		result.put("userstatus", itemsUserStatus);
		result.put("userstatusbar", itemsUserStatusBar);
		result.put("usergroups", itemsUserGroups);
		result.put("certificates", itemsCertificates);
		result.put("sigimages", itemsSigImages);
		
		result.put("dltgraceperio", itemsDltGracePerio);
		
		// Append the rendered items in the order configured in the profile's index map
        idProfileConf.getIndexMap().entrySet().stream().sorted(Map.Entry.comparingByValue()).map(Map.Entry::getKey).forEach(s -> {
            StringBuilder sb = result.get(s);
            if (sb != null) {
                rv.append(sb);
            } else {
                Logger.logSevere("Did not find a rendered item for '" + s + "'.");
            }
        });
		
		// This runs only after every section is appended, so %...% tokens in any section pattern
		// can still be filled from temps. Moving it before the loop would leave those tokens raw.
		StringUtil.replaceDelimitedPatterns(rv, temps, null, null, true, false);

        RequestContext cx = RequestContext.current();

		final Map additional = toPlaceholders((Map) null);
		
		ServerConfig serverConfig = cx.getServerConfig();

		// Falls back to a fixed default address when no PMP URL is configured.
		if (serverConfig.getPmpUrl() != null) {
			additional.put("%pmpurl%", serverConfig.getPmpUrl());
		} else {
			additional.put("%pmpurl%", "http://pmp-p/");
		}
        
		additional.put("%extcassystem%", cx.getServerConfig().getExtCaSystem());

		// True only when extdata exists and holds a non-null extemployeeno.
		additional.put("%internuser%", Boolean.toString((extdata != null) && (extdata.get("extemployeeno") != null)));
		
		StringUtil.replacePatternsFlagged(rv, additional, false);

		return rv;
	}
	
	/**
	 * Header pattern, one rendered row per entry, then the closing pattern. The same shape is used
	 * for remote signature accounts and devices.
	 */
	private final StringBuilder extDataList(Map<String, Object> extData) {
		StringBuilder rv = loadPattern("pattern/pattern_details_extdata_list.html");
		rv.append(renderList(extData, "extdata", false));
		rv.append(loadPattern("pattern/pattern_details_extdata_list_end.html"));
		return rv;
	}
	
	private final StringBuilder remSigAccountsList(Map<String, Object> remsigaccnts) {
		StringBuilder rv = loadPattern("pattern/pattern_details_remsigaccounts_list.html");
		rv.append(renderList(remsigaccnts, "remsigaccounts_profile", false));
		rv.append(loadPattern("pattern/pattern_details_remsigaccounts_list_end.html"));
		return rv;
	}
	
	private final StringBuilder devicesList(Map<String, Object> devices) {
		StringBuilder rv = loadPattern("pattern/pattern_details_devices_list.html");
		rv.append(renderList(devices, "devices", false));
		rv.append(loadPattern("pattern/pattern_details_devices_list_end.html"));
		return rv;
	}

	/**
	 * The admin part is independent of the user part. For the user part, othercontingent takes
	 * precedence over invitationpending, which takes precedence over nocontingentassigned. When
	 * none is present, the placeholder is emptied.
	 */
	private final StringBuilder userContingentItem(Map<String, Object> usercontingent) {
		StringBuilder rv = loadPattern("pattern/pattern_details_usercontingent_item.html");
		
		Map result = new HashMap();
		
		if (usercontingent.containsKey("owncontingent")) {
			final StringBuilder adminsection = loadPattern("pattern/pattern_details_usercontingent_admin.html");

			Map<String, Object> ownContingent = (Map) usercontingent.get("owncontingent");
			StringBuilder packages = contingentPackages((List) ownContingent.get("packages"));
			
			Map tempsOwnCont = new HashMap();
			tempsOwnCont.put("%usercontingentpath%", (String) ownContingent.get("path"));
			tempsOwnCont.put("%usercontingentmanager%", (String) ownContingent.get("usercontingentmanager"));
			tempsOwnCont.put("%user-contingent-packages%", packages.toString());
			
			StringUtil.replacePatternsFlagged(adminsection, tempsOwnCont, false);
			
			result.put("%adminofcontingent%", adminsection.toString());
		} else {
			result.put("%adminofcontingent%", "");
		}

		if (usercontingent.containsKey("othercontingent")) {
			final StringBuilder usersection = loadPattern("pattern/pattern_details_usercontingent_invited.html");
			
			Map<String, Object> othersContingent = (Map) usercontingent.get("othercontingent");
			StringBuilder packages = contingentPackages((List) othersContingent.get("packages"));
			
			Map tempsOtherCont = new HashMap();
			tempsOtherCont.put("%usercontingentpath%", (String) othersContingent.get("path"));
			tempsOtherCont.put("%usercontingentmanager%", (String) othersContingent.get("usercontingentmanager"));
			tempsOtherCont.put("%user-contingent-packages%", packages.toString());
			
			StringUtil.replacePatternsFlagged(usersection, tempsOtherCont, false);
			
			result.put("%userofcontingent%", usersection.toString());
		} else if (usercontingent.containsKey("invitationpending")) {
			final StringBuilder usersection = loadPattern("pattern/pattern_details_usercontingent_notconfirmed_item.html");
			
			Map<String, Object> notinvitedContingent = (Map) usercontingent.get("invitationpending");
			
			Map tempsNotInvCont = new HashMap();
			tempsNotInvCont.put("%usercontingentpath%", (String) notinvitedContingent.get("path"));
			// The message text is a format string that takes the manager name as its single
			// argument.
			tempsNotInvCont.put("%usercontingentmanager%", String.format(getText("71000431"), (String) notinvitedContingent.get("usercontingentmanager")));

			StringUtil.replacePatternsFlagged(usersection, tempsNotInvCont, true);
			
			result.put("%userofcontingent%", usersection.toString());
		} else if (usercontingent.containsKey("nocontingentassigned")) {
			final StringBuilder usersection = loadPattern("pattern/pattern_details_usercontingent_notassigned_item.html");
			
			Map<String, Object> nocontingentussigned = (Map) usercontingent.get("nocontingentassigned");

			Map tempsNotAssCont = new HashMap();
			tempsNotAssCont.put("%usercontingentpath%", (String) nocontingentussigned.get("path"));
			tempsNotAssCont.put("%usercontingentmanager%", String.format(getText("71000432"), (String) nocontingentussigned.get("usercontingentmanager")));
			tempsNotAssCont.put("%visibility%", (String) nocontingentussigned.get("visibility"));
			
			StringUtil.replacePatternsFlagged(usersection, tempsNotAssCont, true);

			result.put("%userofcontingent%", usersection.toString());
		} else {
			result.put("%userofcontingent%", "");
		}
		
		
		StringUtil.replacePatternsFlagged(rv, result, false);
		
		return rv;
	}
  
	@NotNull
	private final StringBuilder contingentPackages(@NotNull List<Map<String, Object>> packages) {
		StringBuilder rv = new StringBuilder();
		Iterator sections = packages.iterator();
		
		while (sections.hasNext()) {
			Map section = (Map) sections.next();
			
			StringBuilder part = loadPattern("pattern/pattern_user_contingent_package_details.html");
			
			Map tempsUserCont = new HashMap();
			tempsUserCont.put("%simpleSig%", (String) section.get("simpleSig"));
			tempsUserCont.put("%advancedSig%", (String) section.get("advancedSig"));
			tempsUserCont.put("%advancedSeal%", (String) section.get("advancedSeal"));

			tempsUserCont.put("%qualifiedSealId%", (String) section.get("qualifiedSealId"));
			tempsUserCont.put("%qualifiedSig%", (String) section.get("qualifiedSig"));
			tempsUserCont.put("%qualifiedSeal%", (String) section.get("qualifiedSeal"));

			tempsUserCont.put("%simpleRmtSig%", (String) section.get("simpleRmtSig"));
			tempsUserCont.put("%advancedRmtSig%", (String) section.get("advancedRmtSig"));
			tempsUserCont.put("%qualifiedRmtSig%", (String) section.get("qualifiedRmtSig"));
			tempsUserCont.put("%qualifiedRmtSeal%", (String) section.get("qualifiedRmtSeal"));

			tempsUserCont.put("%identification%", (String) section.get("identification"));
			tempsUserCont.put("%sms%", (String) section.get("sms"));
			tempsUserCont.put("%name%", (String) section.get("name"));

			tempsUserCont.put("%notValidAfter%", (String) section.get("notValidAfter"));
			tempsUserCont.put("%notValidBefore%", (String) section.get("notValidBefore"));

			tempsUserCont.put("%type%", (String) section.get("type"));
			tempsUserCont.put("%deactivated%", (String) section.get("deactivated"));

			StringUtil.replacePatternsFlagged(part, tempsUserCont, true);
			
			rv.append(part);
		}
		return rv;
	}
	
	
	/**
	 * Returns the ids of the login methods allowed for the ID's user group in the DASHBOARD
	 * context, in the order they are returned. A null ID gives an empty array.
	 */
	private final Integer[] loadLoginMethods(String secsignidId, RequestContext rcx,
			Connection con) {

		Logger.logSevere("Login: looking up the allowed login methods for: " + secsignidId);
		List rv = new ArrayList();

		if (secsignidId != null) {
			try {
				final String userId = secsignidId;
				List<GrpLoginMethod> loginMethodsForUserGroup = UserGroupLoginUtils.getLoginMethods("DASHBOARD", userId,
						null, currentUser, getTenant(), con);
				Iterator<GrpLoginMethod> iter = loginMethodsForUserGroup.iterator();

				while (iter.hasNext()) {
					GrpLoginMethod logMeth = iter.next();
					rv.add(logMeth.getLoginMethodId().intValue());
				}
			} catch (ServiceException | SQLException e) {
				// After a failure the error is logged and the ids collected so far are still
				// returned.
				Logger.logStackTraceWithMessage(e,
						"Failed to get login methods for the user '" + secsignidId + "'");
			}
		}

		return (Integer[]) rv.toArray(new Integer[0]);
	}
	

	/**
	 * Does nothing if either argument is null. Otherwise every getter must return non-null, since
	 * each value is converted with toString.
	 */
	private static void putConfigPlaceholders(Map<String, String> placeholders,
			UserConfig userConfig) {

		if ((userConfig == null) || (placeholders == null)) {
			return;
		}

		placeholders.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
		placeholders.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
		placeholders.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
		placeholders.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
		placeholders.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
		placeholders.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
		placeholders.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
		placeholders.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
		placeholders.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
		placeholders.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
		placeholders.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
		placeholders.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
		placeholders.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
		placeholders.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
		placeholders.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
	}


}
