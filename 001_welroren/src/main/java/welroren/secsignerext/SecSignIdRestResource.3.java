package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * REST resource for SecSign ID details. The details call builds a map of the sections the caller
 * asked for and may see. It also leaves per-request state in the fields below: the device block
 * and unblock flags and the adjusted profile display config.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SecSignIdRestResource extends UserResource {

    private boolean detailsFlag;
    private boolean blockMobileDevice;
    private boolean unblockMobileDevice;
    private IdProfileConf idProfileConf;
    private UserConfig userConfig;

    // Returns a single-entry map from the ID's user name to its details. Each section is added
    // only when its info parameter is present and the caller holds the matching right. An
    // unauthorized section throws 403 only when it is the sole info parameter; otherwise it is
    // silently left out.
    private final Map<String, Object> getUserDetails(
            SecSignID id, RequestContext requestContext, Connection connection)
                    throws SQLException, RestException, ServiceException {

        boolean isDetailsAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
        boolean isOwnSecsignId = id.getUserName().equalsIgnoreCase(currentUser.getUserName());

        UserStatus us = new UserStatusService(
                requestContext, getRequestContext()).getLastUserStatus(
                        connection, id.getUserIdId());
        // Despite its name, this flag does not compare user names. It holds when the caller has
        // the ident service worker role and the target's last user status type is 7.
        boolean isIdentWorkerForOwnSecsignId = checkAuthorized(
                Collections.singletonList(UserRoleType.IDENT_SERVICE_WORKER),
                requestContext) && Long.valueOf(7).equals(us.getUserStatusTypeId());

        boolean isGetUserDetailsAllowed =
                isDetailsAllowed || isOwnSecsignId;

        // Entry gate: the general details right or owning the ID passes. Otherwise the caller
        // needs any of the user-details method rights and the ident-worker condition above.
        // Section-specific data rights alone never pass this gate.
        if(!isGetUserDetailsAllowed && !(hasAnyRight(ApiMethodNames.USER_DETAILS_METHODS) &&  isIdentWorkerForOwnSecsignId)) {
            throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                  + "to get any details of this SecSign ID.", 403);
        }

        Map<String, Object> userDetailsMap = new HashMap<>();

        Map<String, Object> resultMap = new HashMap<>();

        // The base ID data needs both the parameter and the general permission. Without the
        // permission it is skipped without an error, even if it is the only parameter.
        if(hasParam("secsignid") && isGetUserDetailsAllowed) {
            Map<String, Object> sid = toSecSignIdMap(id);
            // The pending shadow record is attached only for callers allowed to reset the password
            // or migrate the ID.
            if(
              checkSecSignId("welroren.secsignid.rest.v1.SecSignId.resetUserPassword",requestContext,
                             connection) ||
              checkSecSignId("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId",requestContext,
                             connection)) {
                SecSignIdShadowDao ssisd =
                        new SecSignIdShadowDao(requestContext, getRequestContext());
                try {
                    SecSignIDShadow shadow = ssisd.loadShadow(id.getId(), connection);
                    if(shadow != null) {
                        Map<String, Object> shadowMap = toBaseMap(shadow);
                        shadowMap.put("shadowactiontype", shadow.getShadowActionType());
                        sid.put("shadow", shadowMap);
                    }
                } catch (ServiceException e) {
                    // a missing shadow is not an error
                    if(e.getErrorCode() != 2) {
                        throw e;
                    }
                }

            }
            Integer[] loginMethods = loadLoginMethods(id.getUserName(), requestContext, connection);
            // Example: login methods {1, 5} become "[1, 5]" from Arrays.toString and then "1, 5"
            // once the brackets are stripped. An empty array gives an empty string.
            sid.put("loginmethodids", StringUtil.stripBoundaries(Arrays.toString(loginMethods),
                                                                 '[', ']'));

            String[] lmNames = new String[loginMethods.length];
            for(int i = 0; i < loginMethods.length; ++i) {
                lmNames[i] = LoginType.getName(loginMethods[i]);
            }
            sid.put("loginmethodsnames", String.join(", ", lmNames));

            userDetailsMap.put("secsignid", sid);
        }

        if(hasParam("password")) {
            // Uses isDetailsAllowed rather than isGetUserDetailsAllowed, so owning the ID is not
            // enough here without the dedicated right. The restoration, payment, person and
            // shipping address sections follow the same rule.
            if(isDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword"))) {
                Map<String, Object> passwordMap = new HashMap<>();
                passwordMap.put("ldaplogin", currentUser.isLdapLogin());
                passwordMap.put("oidclogin", ServerSession.isOidcLogin(currentUser));
                passwordMap.put("iscurrentsecsignid", isOwnSecsignId);
                userDetailsMap.put("password", passwordMap);
            } else if(isSingleInfoParam("password")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get password details of secsign id user.", 403);
            }
        }

        if(hasParam("restoration")) {
            if(isDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration"))) {
                // The device access token is checked before any restoration data is loaded into
                // the result.
                DeviceTokenHelper.verifyAccessToken(id, "SecSignIdDevice", getRequestParam(new String[]{ "accesstoken" }),
                                                    currentUser, connection);
                userDetailsMap.put("restoration",
                                   getRestorationInfo(id, requestContext, connection));
            } else if(isSingleInfoParam("restoration")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get restoration details of secsign id user.", 403);
            }
        }

        if(hasParam("totp")) {
            if(isGetUserDetailsAllowed || (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp"))) {
                userDetailsMap.put("totp",
                                   TotpDetailsBuilder.build(id, requestContext, connection));

            } else if(isSingleInfoParam("totp")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get TOTP details of secsign id user.", 403);
            }
        }

        // Both "groups" and "usergroups" select this section, and the output key is always
        // "groups". The single-parameter 403 check looks only at "groups".
        boolean isUserGroups = hasParam("groups") || hasParam("usergroups");
        if(isUserGroups) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups"))) {
                userDetailsMap.put("groups",
                                   getUserGroups(id, requestContext, connection));
            } else if(isSingleInfoParam("groups")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get usergroups details of secsign id user.", 403);
            }
        }

        if(hasParam("devices")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices"))) {
                userDetailsMap.put("devices",
                                   getMobileDevices(id, requestContext, connection));

            } else if(isSingleInfoParam("devices")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get devices details of secsign id user.", 403);
            }

            // The block and unblock flags are evaluated whenever devices are requested, even when
            // the device list itself was refused. The update right grants both.
            boolean updateAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices");
            boolean blockAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
            boolean unblockAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");

            // Stored in instance fields, so the values stay on this resource object after the call
            // returns.
            blockMobileDevice = updateAllowed || blockAllowed;
            unblockMobileDevice = updateAllowed || unblockAllowed;
        }

        // When the user contingent feature is disabled, this section is skipped entirely and never
        // raises 403. The payment info section below depends on the same switch.
        if(hasParam("usercontingent")
           && userConfig.getEnableUserContngnt()) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v2.UserContingent.getUserContingent"))) {
                userDetailsMap.put("usercontingent",
                                   getUserContingentInfo(id, requestContext, connection));

            } else if(isSingleInfoParam("usercontingent")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get user contingent details of secsign id user.", 403);
            }
        }

        if(hasParam("paymentinf")
           && userConfig.getEnableUserContngnt()) {
            if(isDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v2.UserContingent.getUserContingentType"))) {
                userDetailsMap.put("paymentinf",
                                   getPaymentUserInfo(id, requestContext, connection));

            } else if(isSingleInfoParam("paymentinf")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get payment user info details of secsign id user.", 403);
            }
        }

        if(hasParam("person")) {
            // Besides the two rights, the ident-worker condition also unlocks person data. The
            // profile, status and external data sections work the same way.
            if(
              isDetailsAllowed ||
              (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact")) ||
              (isIdentWorkerForOwnSecsignId)) {
                userDetailsMap.put("person",
                                   getContactAndPersonTable(id, requestContext, connection));

            } else if(isSingleInfoParam("person")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get person data of secsign id user.", 403);
            }
        }

        if(hasParam("idprofile")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")) ||
               (isIdentWorkerForOwnSecsignId)) {
                Map<String, Object> idenMap = getIdentDetails(id, requestContext, connection);
                idenMap.put("ldapprofile", currentUser.isLdapLogin());
                idenMap.put("oidcprofile", ServerSession.isOidcLogin(currentUser));
                idenMap.put("iscurrentsecsignid", isOwnSecsignId);
                userDetailsMap.put("idprofile", idenMap);
            } else if(isSingleInfoParam("idprofile")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get idprofile data of secsign id user.", 403);
            }
        }

        if(hasParam("shippingaddress")) {
            if(isDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserShippingAddress"))) {
                userDetailsMap.put(
                        "shippingaddress",
                        getAuthService().getShippingAddress(id, (IdProfile) null, connection));
            } else if(isSingleInfoParam("shippingaddress")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get shippding address data of secsign id user.", 403);
            }
        }

        if(hasParam("status")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus")) ||
               (isIdentWorkerForOwnSecsignId)) {
                Map<String, Object> statusMap = getUserStatus(id, requestContext, connection);
                // Tells the client whether access came through the ident-worker condition.
                statusMap.put("ident", isIdentWorkerForOwnSecsignId);
                userDetailsMap.put("status", statusMap);
            } else if(isSingleInfoParam("status")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get status of secsign id user.", 403);
            }
        }

        if(hasParam("extdata")) {
            boolean isGetExtDataAllowed = isGetUserDetailsAllowed ||
                                           (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername"));

            // Any of the extended detail method rights is enough for external data.
            boolean isExtDetailMethods =
                    isGetExtDataAllowed ||
                    hasAnyRight(userDetailsExtMethods);

            if(isExtDetailMethods || isIdentWorkerForOwnSecsignId) {
                ValuePair extData = getExtPersonData(id, requestContext, connection);
                // The first element of the pair is the external data map. The second is a GUID
                // string, exposed under "extguidmap" as "extguids".
                userDetailsMap.put("extdata", (Map) extData.getFirst());
                Map<String, String> extDataGuidMap = new HashMap<>();
                extDataGuidMap.put("extguids", (String) extData.getSecond());
                userDetailsMap.put("extguidmap", extDataGuidMap);
            } else if(isSingleInfoParam("extdata")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get details of external person data id user.", 403);
            }
        }

        if(hasParam("remsigaccounts")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts"))) {
                userDetailsMap.put("remsigaccounts",
                                   getRemoteSignatureAccounts(id, requestContext, connection));
            } else if(isSingleInfoParam("remsigaccounts")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get details of remote signature accounts of user.", 403);
            }
        }

        if(hasParam("certificate")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates"))) {
                ValuePair pair =
                        getUserCertificates(id.getUserIdId(), requestContext, connection);
                // The first element holds soft key certificates and the second holds smartcard
                // certificates.
                userDetailsMap.put("softkeycertificates", pair.getFirst());
                userDetailsMap.put("smartcardcertificates", pair.getSecond());
            } else if(isSingleInfoParam("certificate")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get details of certificates of user.", 403);
            }
        }

        if(hasParam("bbs")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport"))) {
                userDetailsMap.put("bbs", getBbsExportData(id, requestContext, connection));
            } else if(isSingleInfoParam("bbs")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get details bbs dates of user.", 403);
            }
        }

        if(hasParam("statistics")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics"))) {
                userDetailsMap.put("statistics",
                                   getUserStatistics(id, requestContext, connection));
            } else if(isSingleInfoParam("statistics")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get statistics of user.", 403);
            }
        }

        // This section and history are selected through isInfoParam, not hasParam.
        if(isInfoParam("pwdstatistics")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics"))) {
                userDetailsMap.put("pwdstatistics",
                                   getPasswordStatistics(id, requestContext, connection));
            } else if(isSingleInfoParam("pwdstatistics")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get password statistics of user.", 403);
            }
        }

        if(isInfoParam("history")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getHistory"))) {
                userDetailsMap.put("history", getUserHistory(id, requestContext, connection));
            } else if(isSingleInfoParam("history")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get history of user.", 403);
            }
        }

        if(hasParam("sigimages")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages"))) {
                // The output key "sigimglist" differs from the request parameter "sigimages".
                userDetailsMap.put("sigimglist", buildUserIdQuery(id.getUserIdId(), requestContext, connection));
            } else if(isSingleInfoParam("sigimages")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get details of signature images of user.", 403);
            }
        }

        if(hasParam("dltgraceperiod")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod"))) {
                userDetailsMap.put("dltgraceperiod",
                                   getDeletionGracePeriod(id, requestContext, connection));
            } else if(isSingleInfoParam("dltgraceperiod")) {
                throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                      + "to get deletion grace period details of secsign id user.", 403);
            }
        }

        // Final 403 applies only when nothing was collected, the general permission is missing, no
        // info parameters were given, and the ID is not accessible to the caller as RA admin.
        if(MapUtils.isEmpty(userDetailsMap)
           && !isGetUserDetailsAllowed
           && !hasInfoParams()
           && !isAccessibleByRaAdmin(id, connection)) {
            throw new RestException("User '" + currentUser.getDisplayName() + "' is not allowed "
                                  + "to get details of secsign id user.", 403);
        }

        // Terms-of-service versions 2, 3 and 4 mark the ID as coming from an external source. The
        // flag is always set after the empty check above.
        if(Long.valueOf(3).equals(id.getTosVersion())
           || Long.valueOf(2).equals(id.getTosVersion())
           || Long.valueOf(4).equals(id.getTosVersion())) {
            userDetailsMap.put("isFromExternalSource", Boolean.TRUE);
        } else {
            userDetailsMap.put("isFromExternalSource", Boolean.FALSE);
        }

        resultMap.put(id.getUserName(), userDetailsMap);

        // This local variable shadows the field. It holds the organisation's session config, while
        // the field receives a per-request copy.
        IdProfileConf idProfileConf = getSessionContext()
                .getIdProfileConf(getOrgId3());

        // The field starts from defaults and takes over only the index values and the status bar
        // flag. Every other display flag keeps its default unless changed below.
        this.idProfileConf = new IdProfileConf();
        this.idProfileConf.setAllFieldsToDefaults();
        this.idProfileConf.copyIndexValues(idProfileConf);
        this.idProfileConf.setShowUserStatusBar(idProfileConf.getShowUserStatusBar());

        boolean isSelf = false;
        // With hide-for-admin set, the organisation config is copied over unchanged and the
        // self-view adjustments are skipped.
        if (ObjectUtils.isTrue(idProfileConf.getHideElemsForAdmin())) {
            BaseDao.copyAttributes(idProfileConf, this.idProfileConf, (String) null);
        } else {
            // Self view is decided by the first path parameter. ObjectUtils.isEqual is used here,
            // while the ownership check at the top ignores case.
            if (getParamCount() >= 1
                && ObjectUtils.isEqual(currentUser.getUserName(),
                                              getParamAt(0))) {
                isSelf = true;
            }
            // For self view, a section is hidden only when the organisation config hides it and
            // the caller lacks the matching right. In every other case the default value stays.
            if (isSelf) {
                if (!idProfileConf.getShowCertificates()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates")) {
                    this.idProfileConf.setShowCertificates(Boolean.FALSE);
                }
                if (!idProfileConf.getShowSigImages()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages")) {
                    this.idProfileConf.setShowSigImages(Boolean.FALSE);
                }
                if (!idProfileConf.getShowTOTPInDetails()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp")) {
                    this.idProfileConf.setShowTOTPInDetails(Boolean.FALSE);
                }
                if (!idProfileConf.getShowFidoInDetails()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices")) {
                    this.idProfileConf.setShowFidoInDetails(Boolean.FALSE);
                }
                if (!idProfileConf.getShowSmartcard()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards")) {
                    this.idProfileConf.setShowSmartcard(Boolean.FALSE);
                }
                if (!idProfileConf.getShowUserContgnt()
                    && !hasDataRight("welroren.secsignid.rest.v2.UserContingent.getUserContingent")) {
                    this.idProfileConf.setShowUserContgnt(Boolean.FALSE);
                }
                if (!idProfileConf.getShowTSPQuota()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas")) {
                    this.idProfileConf.setShowTSPQuota(Boolean.FALSE);
                }
                if (!idProfileConf.getShowRemSigAccnts()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts")) {
                    this.idProfileConf.setShowRemSigAccnts(Boolean.FALSE);
                }
                if (!idProfileConf.getShowDevices()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices")) {
                    this.idProfileConf.setShowDevices(Boolean.FALSE);
                }
                if (!idProfileConf.getShowUserGroups()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups")) {
                    this.idProfileConf.setShowUserGroups(Boolean.FALSE);
                }
                if (!idProfileConf.getShowExtPersonData()
                    && !hasAnyRight(
                    userDetailsExtIdentifierMethods)) {
                    this.idProfileConf.setShowExtPersonData(Boolean.FALSE);
                }
                if (!idProfileConf.getShowExtendedData()
                    && !hasAnyRight(
                    userDetailsExtMethods)) {
                    this.idProfileConf.setShowExtendedData(Boolean.FALSE);
                }
                if (!idProfileConf.getShowUserStatus()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus")) {
                    this.idProfileConf.setShowUserStatus(Boolean.FALSE);
                }
                // History stays visible if the caller holds either the history right or the
                // statistics right.
                if (!idProfileConf.getShowHistory()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getHistory")
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics")) {
                    this.idProfileConf.setShowHistory(Boolean.FALSE);
                }
                if (!idProfileConf.getShowPassword()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword")) {
                    this.idProfileConf.setShowPassword(Boolean.FALSE);
                }
                if (!idProfileConf.getShowRestoration()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration")) {
                    this.idProfileConf.setShowRestoration(Boolean.FALSE);
                }
                if (!idProfileConf.getShowProfileData()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")) {
                    this.idProfileConf.setShowProfileData(Boolean.FALSE);
                }
                if (!idProfileConf.getShowPersonData()
                    && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPersonAndContact")) {
                    this.idProfileConf.setShowPersonData(Boolean.FALSE);
                }
            }
        }
        return resultMap;
    }

    // Returns accounts keyed by account id string, in the order the DAO lists them. No accounts
    // gives an empty map.
    private final Map<String, Object> getRemoteSignatureAccounts(
            SecSignID id,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException {

        Logger.logInfo("Get remote signature accounts of secsign id '" + id + "'");

        RemSigProvAccntDao rspad =
                new RemSigProvAccntDao(requestContext, getRequestContext());
        List<RemSigProvAccnt> rspal = rspad.listByUser(
                id.getUserIdId(), getOrgId3(), connection);

        Map<String, Object> retVal = new LinkedHashMap<>();

        for(RemSigProvAccnt rspa : rspal) {
            Map<String, Object> rspam = toBaseMap(rspa);

            rspam.put("remsigprovidername",
                      RemSigProvTypeDao.getProviderName(rspa.getProviderTypeId()));

            retVal.put(rspa.getId().toString(), rspam);
        }
        return retVal;
    }

    // Collects freeze, block, activation, login, transaction and denial dates together with
    // counters for the ID. Throws 500 when no current user status exists.
    private final Map<String, Object> getUserStatistics(
            SecSignID id,
            RequestContext requestContext,
            Connection connection) throws ServiceException, SQLException, RestException {

        Logger.logInfo("Get user statistics of secsign id '" + id + "'");

        Map<String, Object> retVal = new HashMap<>();

        long startTime = System.currentTimeMillis();

        StatusHistoryDao usHistDao =
                new StatusHistoryDao(requestContext, getRequestContext());

        boolean unfrozen = false;

        UserStatusService userStatusService =
                new UserStatusService(requestContext, getRequestContext());

        Date lastFreeze = id.getLastFreezeDate();

        retVal.put("lastfrozendate", lastFreeze);

        // An ID that was never frozen reports null for the unfreeze date.
        if(lastFreeze == null) {
            retVal.put("lastunfrozen", null);
        } else {
            try {
                // Looks for the first type 1 status after the last freeze. If none exists, the
                // unfreeze date is taken later from the last activation date, which may itself be
                // null.
                UserStatus us = usHistDao.getFirstUserStatusOfTypeAfter(1, lastFreeze,
                                                                                         connection, id.getUserIdId());
                if(us == null) {
                    unfrozen = true;
                } else {
                    retVal.put("lastunfrozen", us.getStatusChangeDate());
                }
            } catch(Exception e) {
                Logger.logStackTrace(e);
                // On failure, "lastunfrozen" carries the exception message. The value can
                // therefore be a Date, null or a String.
                retVal.put("lastunfrozen", e.getMessage());
            }
        }

        UserStatus lastUS = userStatusService.getLastUserStatus(connection, id.getUserIdId());

        if(lastUS == null) {
            throw new RestException("Could not get last user status. "
                                  + "Last user status is null", 500);
        }

        retVal.put("pwdfailedcount", lastUS.getPinErrorCount());

        UserStatusHistory ush = new UserStatusHistory();
        ush.setUserIdId(id.getUserIdId());
        ush.setUserStatusTypeId(4L);

        long freezecount = usHistDao.countEntries(ush, connection);

        // The current status is added on top of the history count when it is type 4. Example: 2
        // history entries plus a current type 4 status gives 3.
        if(4 ==
           lastUS.getUserStatusTypeId().intValue()) {
            ++freezecount;
        }

        retVal.put("frozencount", freezecount);

        ush = new UserStatusHistory();
        ush.setUserIdId(id.getUserIdId());
        ush.setUserStatusTypeId(2L);

        long blockcount = usHistDao.countEntries(ush,
                                                              connection);

        Date lastblockdate = null;

        // The block count works the same way for type 2. The last block date comes from the
        // current status when it is type 2, otherwise from the latest type 2 history entry.
        if(2 ==
           lastUS.getUserStatusTypeId().intValue()) {

            ++blockcount;
            lastblockdate = lastUS.getStatusChangeDate();
        } else {
            UserStatus uhBlock =
                    usHistDao.getLastUserStatusOfType(
                            2,
                            connection, id.getUserIdId());
            if(uhBlock != null) {
                lastblockdate = uhBlock.getStatusChangeDate();
            }
        }

        retVal.put("blockcount", blockcount);
        retVal.put("lastblockdate", lastblockdate);

        Date lastactivatedate = null;
        if(1 ==
           lastUS.getUserStatusTypeId().intValue()) {

            lastactivatedate = lastUS.getStatusChangeDate();
        } else {
            UserStatus uhActivate =
                    usHistDao.getLastUserStatusOfType(
                            1,
                            connection, id.getUserIdId());
            if(uhActivate != null) {
                lastactivatedate = uhActivate.getStatusChangeDate();
            }
        }
        retVal.put("lastactivatedate", lastactivatedate);

        if(unfrozen) {
            retVal.put("lastunfrozen", lastactivatedate);
        }

        SecSignIdUseDao ssiudao =
                new SecSignIdUseDao(requestContext, getRequestContext());
        String locationURI = null;
        // Only an ident worker looking at their own ID restricts the last-login lookup to the
        // organisation's base URL. Everyone else passes null.
        if(
          isIdentWorker() &&
          id.getUserName().equalsIgnoreCase(currentUser.getUserName())) {
            // ident accesses own secsign id
            locationURI = AppUrls.getBaseUrlByOrgId(getOrgId3());
        }
        SecSignIDUse lastLoginUse =
                ssiudao.getLastLogin(id.getId(), locationURI,
                                             connection);

        Map<String, Object> lastLoginMap = new HashMap<>();
        if(lastLoginUse != null) {
            lastLoginMap.put("lastlogin", lastLoginUse.getCreatedDate());

            String uri = lastLoginUse.getLocationUri();

            if(StringUtil.hasText(uri) &&
               !uri.startsWith("http://") &&
               !uri.startsWith("https://")) {
                uri = "https://" + uri;
            }

            lastLoginMap.put("lastloginaddr", uri);

            lastLoginMap.put("lastloginplugin", lastLoginUse.getPluginName());

            lastLoginMap.put("lastloginservice", lastLoginUse.getServiceName());
        } else {
            // The keys are always present, with null values when no login exists, so clients see a
            // stable set of fields.
            lastLoginMap.put("lastlogin", null);
            lastLoginMap.put("lastloginaddr", null);
            lastLoginMap.put("lastloginplugin", null);
            lastLoginMap.put("lastloginservice", null);
        }
        retVal.putAll(lastLoginMap);

        TransRelHstryDao tda = new TransRelHstryDao(
                requestContext, getRequestContext());
        TransRelHstry lastTrans = tda.getLast(id.getUserIdId(), connection);

        if(lastTrans != null) {
            retVal.put("lasttransactiondate", lastTrans.getCreatedDate());
        } else {
            retVal.put("lasttransactiondate", null);
        }

        // The last use with status 4 is what this method reports as "lastdenieddate".
        SecSignIDUse denyUse = ssiudao.getLastUseWithStatus(id.getId(),
                                                             4, connection);
        if(denyUse != null) {
            retVal.put("lastdenieddate", denyUse.getCreatedDate());
        } else {
            retVal.put("lastdenieddate", null);
        }


        long endTime = System.currentTimeMillis();

        // The elapsed time is logged at severe level on every call.
        Logger.logSevere("User statistics for '" + id.getUserName()
            + "' took " + (endTime - startTime) + "ms.");

        return retVal;
    }

    // Resolves the ID from the user name and then delegates to getPasswordStatistics.
    protected Map<String, Object> getPasswordStatisticsByUserName(
            String userName,
            RequestContext requestContext,
            Connection connection)
            throws ServiceException, SQLException, RestException {

        return getPasswordStatistics(loadSecSignId(userName, requestContext, connection),
                                     requestContext, connection);
    }

}
