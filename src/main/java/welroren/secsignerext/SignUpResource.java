package welroren.secsignerext;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

import welroren.bo.OrgRestriction;
import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;
import welroren.user.bo.SignUpItem;

/**
 * REST resource for signup configurations, signup invites and signup requests.
 */
public class SignUpResource extends RestRequest {

  @Override
  protected void handleRequest(RequestContext requestContext, Connection db) throws SQLException, ServiceException, RestException {

    if (hasUrlParams()) {

      if (getParamAt(0).equalsIgnoreCase("invites")) {
        // list all active invitations and their invite address
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to view the signup invite list.", HttpServletResponse.SC_FORBIDDEN);
        }

        Map<String, Object> inviteMap = getActiveInvites(requestContext, db);
        this.result.put("activeinvites", inviteMap);
      } else if (getParamAt(0).equalsIgnoreCase("invite") && hasRequestParam("resend")) {
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to view the signup invite list.", HttpServletResponse.SC_FORBIDDEN);
        }

        // resend an invite for a user with the given signupinviteid
        this.resendInvite(Long.valueOf(getParamAt(1)), this.getOrgId(), requestContext, db);
      } else if (getParamAt(0).equalsIgnoreCase("requests")) {
        // list all active signup request for a tenant
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.getSignUpRequestList")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to view the signup request list.", HttpServletResponse.SC_FORBIDDEN);
        }

        Map<String, Object> requestsMap = getActiveRequests(requestContext, db);
        this.result.put("activerequests", requestsMap);
      } else if (getParamAt(0).equalsIgnoreCase("config")) {
        // Reading configs is checked with checkAuthorizedFor and the TENANT_ADMIN role, unlike the
        // other branches, which use hasDataRight alone.
        if (!checkAuthorizedFor("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", Collections.singletonList(DefaultUserRole.TENANT_ADMIN), requestContext)) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
        }

        // the format for the usecase entries will be <usecase, <(config-id OR "default"), configdata>>
        String minimalUsecase = SignUpConfigService.usecaseToString(0);
        // The result holds three entries: the configs of usecase 0 keyed by ID, the custom config
        // under usecase 1, and the org's default config under "default".
        this.result.put(minimalUsecase, getConfigsOfType(0, requestContext, db));

        String customUsecase = SignUpConfigService.usecaseToString(1);
        this.result.put(customUsecase, getConfigMap(requestContext, db));

        this.result.put("default", getDefaultConfigMap());
      } else {
        throw unknownParameter();
      }
    } else {
      throw unknownParameter();
    }
  }

  private final Map<String, Object> getConfigMap(RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
    SignUpConf  signUpConf;

    signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadExternalConfig(getOrgId());
    signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).mapUserGroupIdsToString(signUpConf);

    return toSignUpConfMap(signUpConf);
  }

  private final Map<String, Object> getConfigsOfType(int usecase, RequestContext requestContext, Connection con) throws SQLException, ServiceException, RestException {
    Map<String, Object> configMap = new HashMap<>();

    List<SignUpConf> signUpConfList = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadConfigs(usecase, getOrgId());

    for (SignUpConf signUpConf : signUpConfList) {
      signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).mapUserGroupIdsToString(signUpConf);
      Map<String, Object> signUpConfMap = toSignUpConfMap(signUpConf);
      // A config without an ID is keyed "default". Otherwise the key is its ID as a string.
      configMap.put(signUpConf.getId() == null ? "default" : signUpConf.getId().toString(), signUpConfMap);
    }

    return configMap;
  }

  private final Map<String, Object> getDefaultConfigMap() {
    SignUpConf config = SignUpConfigService.createDefaultConfig(this.getOrgId());

    return toSignUpConfMap(config);
  }

  private final Map<String, Object> getActiveInvites(RequestContext requestContext, Connection db) throws ServiceException {
    List<SignUpInvite> invites = new SignUpInviteDao(requestContext, this.getRequestContext()).findActiveInvites(getOrgId(), db);

    Map<String, Object> activeInvitesMap = new HashMap<>();

    // With no invites, an empty map is returned.
    if (invites.isEmpty()) {
      return activeInvitesMap;
    }

    for (SignUpInvite invite : invites) {
      Map<String, Object> inviteMap = BaseDao.toMap(invite);

      // formatting the creation date
      Date createTime = invite.getCreatedDate();
      if (createTime != null) {
        // A new SimpleDateFormat is created per entry because SimpleDateFormat is not thread safe
        // and must not be shared.
        SimpleDateFormat newDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String stringDate = newDate.format(createTime);
        inviteMap.put("datecreated", stringDate);
      }

      // adding the invite url
      final StringBuilder inviteURLBuilder = new StringBuilder(StringUtil.removeTrailing(getBaseUrl(), "/"))
              .append(SignUpPage.signupUrl)
              .append("?secret=")
              .append(StringUtil.urlEncode(invite.getOtp()));

      inviteMap.put("inviteurl", inviteURLBuilder.toString());

      // Invites are keyed by their XML-escaped email, so a later invite with the same key replaces
      // an earlier one.
      activeInvitesMap.put(StringUtil.escapeXmlUmlauts(invite.getEmailAddress()), inviteMap);
    }
    return activeInvitesMap;
  }

  private final Map<String, Object> getActiveRequests(RequestContext requestContext, Connection db) throws ServiceException {
    List<SignUpInvite> requests = new SignUpInviteDao(requestContext, this.getRequestContext()).findActiveRequests(getOrgId(), db);

    Map<String, Object> activeRequestsMap = new HashMap<>();

    if (requests.isEmpty()) {
      return activeRequestsMap;
    }

    for (SignUpInvite request : requests) {
      Map<String, Object> requestMap = BaseDao.toMap(request);

      // formatting the creation date
      Date createTime = request.getCreatedDate();
      if (createTime != null) {
        SimpleDateFormat newDate = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        String stringDate = newDate.format(createTime);
        requestMap.put("datecreated", stringDate);
      }


      // Requests are keyed by the raw email, unlike invites. Duplicate emails keep only the last
      // request.
      activeRequestsMap.put(request.getEmailAddress(), requestMap);
    }
    return activeRequestsMap;
  }


  /**
   * Handles an update: saves a signup config, approves signup requests or sends email invites.
   *
   * @param requestContext - of the rest request.
   * @param db - connection of the rest request.
   * @throws ServiceException if the signup config cannot be created/updated.
   */
  @Override
  protected void handleUpdate(RequestContext requestContext, Connection db) throws SQLException, ServiceException, RestException {

    if (hasUrlParams()) {

      // process signup configuration
      if (getParamAt(0).equalsIgnoreCase("config")) {
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to update signup configuration.", HttpServletResponse.SC_FORBIDDEN);
        }

        saveConfig(requestContext, db);
      } else if (getParamAt(0).equalsIgnoreCase("approverequest")) {
        // check access for approverequest
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to invite a user for signup.", HttpServletResponse.SC_FORBIDDEN);
        }

          // Without approvedrequests, or with an empty list, nothing is sent and no error is
          // raised.
          if (hasRequestParam("approvedrequests")) {
            List<Long> requestIds = getLongList("approvedrequests");
            // The signup configuration ID, can be null. If no ID was provided, the default configuration will be used.
            Long configId = ObjectUtils.toLong(getStringFirst("configid"));
            //send invites
            if (!requestIds.isEmpty()) {
              sendInvitesForRequests(requestIds, configId, requestContext, db);
            }
          }

      } else if (getParamAt(0).equalsIgnoreCase("emailinvite")) {
          //check access for emailinvite
          if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite")) {
            throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to invite a user for signup.", HttpServletResponse.SC_FORBIDDEN);
          }

          Long configId = getLongFirst("configid"); // optional, if no value is given, the default config is used

          // The single-address form takes precedence when all three parameters are present. CSV
          // data is only read otherwise.
          if (hasRequestParam("emailtoinvite") && hasRequestParam("givenname") && hasRequestParam("lastname")) {
            String email = getStringFirst("emailtoinvite");

            // A blank email is rejected like a missing parameter.
            if (!StringUtil.hasText(email)) {
              throw wrongParameterCount();
            }
            final AddressTO emailInviteAddressTO = new AddressTO(email, getStringFirst("givenname"), getStringFirst("lastname"), getStringFirst("title"));
            // send an invite for a single user.
            sendInvites(Collections.singletonList(emailInviteAddressTO), configId, getOrgId(), requestContext, db);
          } else if (hasRequestParam("emailattr")) {
            // check if CSV data is posted

            try {
              requireParams("emailattr", "fieldvalues", "givennameattr", "lastnameattr");

              // if successful, send invites
              Map<String, Object> fieldValues = (Map<String, Object>) this.getParameters().get("fieldvalues");
              String emailAttrName = getStringFirst("emailattr");
              String titleAttrName = getStringFirst("titleattr");

              String givennameAttrName = getStringFirst("givennameattr");
              String lastnameAttrName = getStringFirst("lastnameattr");

              final List<AddressTO> cksList = parseCsvInvites(fieldValues, emailAttrName, titleAttrName, givennameAttrName, lastnameAttrName);
              sendInvites(cksList, configId, getOrgId(), requestContext, db);

              result.put("success", true);
            } catch (ServiceException e) {
              throw new RestException("Cannot invite the user for the posted CSV formatted data.", HttpServletResponse.SC_BAD_REQUEST, e);
            }
          } else {
            throw wrongParameterCount();
          }

      }
    }
  }

  private final List<AddressTO> parseCsvInvites(@NotNull final Map<String, Object> fieldValues, @NotNull final String emailAttrName, final String titleAttrName, @NotNull final String givennameAttrName, @NotNull final String lastnameAttrName) throws ServiceException {
    final String errMsgPrefix = "Can't create signup invites from csv because ";
    // Missing arguments fail with a NullPointerException that carries the given message.
    Objects.requireNonNull(fieldValues,errMsgPrefix + "fieldValues is null");
    Objects.requireNonNull(emailAttrName ,errMsgPrefix + "emailAttrName is null");
    Objects.requireNonNull(givennameAttrName,errMsgPrefix + "givennameAttrName is null");
    Objects.requireNonNull(lastnameAttrName,errMsgPrefix + "lastnameAttrName is null");

    if (!StringUtil.hasText(lastnameAttrName) || !StringUtil.hasText(emailAttrName) || !StringUtil.hasText(givennameAttrName)) {
      throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Cannot create SignUp invites from CSV because not all required attribute names were provided.");
    }

    final String[] emails = ((Collection<String>) fieldValues.get(emailAttrName)).toArray(new String[0]);
    final String[] givenNames = ((Collection<String>) fieldValues.get(givennameAttrName)).toArray(new String[0]);
    final String[] lastNames = ((Collection<String>) fieldValues.get(lastnameAttrName)).toArray(new String[0]);
    // Without a title column, the titles array is filled with nulls and sized like emails so that
    // the length check below still passes. For example, 3 emails and no titles give new String[3].
    final String[] titles = fieldValues.get(titleAttrName) != null ? ((Collection<String>) fieldValues.get(titleAttrName)).toArray(new String[0]) : new String[emails.length]; // without a title column, all titles stay empty

    // All columns must have the same number of values, because rows are rebuilt by index. With 3
    // emails and 2 last names, the request is rejected with 400.
    if ((emails.length != givenNames.length) || (emails.length != lastNames.length)|| (emails.length != titles.length)) {
      throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "The CSV file was faulty and did not contain equal amount of entries for the required values for the invites.");
    }

    final List<AddressTO> cksList = new ArrayList<>(emails.length); // all csks that will be invited

    for (int i = 0; i < emails.length; i++) {
      // Adding at index i equals appending, since the list grows one entry per iteration.
      cksList.add(i, new AddressTO(emails[i], givenNames[i], lastNames[i], titles[i]));
    }
    return cksList;
  }

  private final void sendInvitesForRequests(final List<Long> requestIds, Long configId, RequestContext requestContext, Connection db) throws RestException, ServiceException, SQLException {
    SignUpInviteDao inviteDao = new SignUpInviteDao(requestContext, this.getRequestContext());
    Logger.logSevere("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");

    Long userId = null;
    if (this.serverSession != null) {
      userId = this.serverSession.getUserIdObject().getId();
    }
    // Without a configId, the org's default config is used. If there is none, invites are created
    // with a null config ID.
    if (configId == null) {
      SignUpConf SignUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadLoginSignupConfig(this.getOrgId());
      configId = SignUpConf != null ? SignUpConf.getId() : null;
    }

    final List<SignUpInvite> signUpInviteList = inviteDao.createInvitesForRequests(requestIds, 21, configId, userId, this.getOrgId(), db);
    Logger.logSevere("SignUp: Out of " + requestIds.size() + " requests " + signUpInviteList.size() + " were started.");

    final Set<String> mailAddressToErrorMap = new HashSet<>();

    final String language = this.getInviteLanguage(requestContext);

    Logger.logSevere("SignUp: Start sending invite emails in language '" + language + "'.");
    signUpInviteList.forEach((invite) -> {
      Logger.logSevere("Send new signup invite for email " + invite.getEmailAddress());

      try {
        sendInviteMail(toInviteAddress(invite), language, null, getOrgId(), requestContext, db);
      } catch (Exception ex) {
        Logger.logStackTraceWithMessage(ex, "SignUp: Failed to invite '" + invite.getEmailAddress() + "'");
        mailAddressToErrorMap.add(invite.getEmailAddress());
      }
    });

    final long noErrors = (long) (signUpInviteList.size() - mailAddressToErrorMap.size());
    Logger.logSevere("SignUp: " + noErrors + " invites were successfully send, " + mailAddressToErrorMap.size() + " invites couldn't be send.");
    this.result.put("sendinvites", noErrors);
    this.result.put("unsendinvites", (long) mailAddressToErrorMap.size());

  }

  private final boolean isUsernameUnique(String username, RequestContext requestContext, Connection db) {
    try {
      return OrgTenantUtils.isUsernameUsedAcrossOrgs(username, this.getOrgId(), false, db);
    } catch (RestException re) {
      Logger.logStackTraceWithMessage(re,"Failed to check if this username is unique.");
      return false;
    }

  }

  private final boolean isUsernameAllowed(String username, RequestContext requestContext, Connection db) {
    try {
      // check if it is allowed, if not, an exception will be thrown
      this.getAuthService().checkUsernameAllowed(username, this.getOrgId(), db);
      return true;
    } catch (final EmailPatternException epatex) {
      Logger.logSevere("SignUp: The username '"+username+"' is not allowed and no invite will be send. " + epatex.getMessage());
    }
    return false;
  }

  /**
   * Finds or creates a signup invite for each given address and sends an invite mail to it.
   * Addresses whose invite mail could not be sent are counted and logged.
   *
   * @param cksList The addresses to invite. The email is stored in {@code street}.
   * @param configId The {@link SignUpConf#getId()} to use when sending and creating the users.
   * @param orgId The ID of the org to invite the users for.
   * @param requestContext The {@link RequestContext} of the request.
   * @param db The connection to use for database operations.
   * @throws RestException if no invites or emails are given or a user limit of the tenant would be exceeded.
   */
  public void sendInvites(@NotNull final List<AddressTO> cksList, /* nullable */ Long configId, @NotNull final Long orgId, RequestContext requestContext, Connection db) throws RestException, SQLException, ServiceException {
    final String errMessagePrefix = "Can't create the signup invites because ";
    Objects.requireNonNull(orgId,errMessagePrefix + "orgid is null");

    // nothing given to invite
    if (CollectionUtils.isEmpty(cksList)) {
      throw new RestException("No invites given", HTTP_BAD_REQUEST);
    }

    Logger.logSevere("SignUp: " + cksList.size() + " entries provided to invite.");
    this.result.put("entriesprovided", (long) cksList.size());

    // trim and lowercase provided emails
    cksList.forEach((cks) -> cks.setStreet(cks.getStreet().trim().toLowerCase()));

    // map each email to its address, keeping the first one of duplicate emails
    final Map<String, AddressTO> nonDuplicateAddresses = cksList.stream()
            .filter((ck) -> StringUtil.hasText(ck.getStreet()))
            .collect(Collectors.toMap(AddressTO::getStreet, Function.identity(), (o, o2) -> o));

    if (nonDuplicateAddresses.isEmpty()) {
      throw new RestException("No emails given", HTTP_BAD_REQUEST);
    }


    SignUpConf signUpConf;
    if (configId == null) {
      signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).loadLoginSignupConfig(orgId);
      if (signUpConf == null) {
        signUpConf = SignUpConfigService.createDefaultConfig(orgId);
      }
    } else {
      signUpConf = ServiceLocator.getInstance().getService(SignUpConfigService.class).getConfig(configId, orgId);
    }

    if (ObjectUtils.isTrue(signUpConf.getEnableIdReuse())) {
      final String[] usernameAttributeNames = signUpConf.getValueNamesOfSignUpItemsForUsername();
      // if the username has to be the email and no other value, the email has to be unique and allowed to prevent duplicate SecSignIDs. Check if that is the case
      final boolean isEmailSingleValueUsername = usernameAttributeNames.length == 1 && "email".equalsIgnoreCase(usernameAttributeNames[0]);
      if (isEmailSingleValueUsername) {
        // if the username is not allowed or not unique, it won't be an SecSignID, so remove the entry from the map
        nonDuplicateAddresses.keySet().removeIf(email -> !isUsernameAllowed(email, requestContext, db) || !isUsernameUnique(email, requestContext, db));
      }
    }

    // This early return reports 0 sent invites and skips the limit checks and uniqueentries.
    if (nonDuplicateAddresses.isEmpty()) {
      Logger.logWarning("All provided emails were filtered out because they wouldn't be able to create a SecSignID with the current settings.");
      result.put("sendinvites", 0L);
      return;
    }

    // User limits are only checked for tenant orgs. Within a tenant, the overall maximum is only
    // enforced when one is set.
    if (OrgDao.isTenant(this.getOrgId(), db)) {
      final MaxUserNumberDao numberDao = DaoFactory.getDao(MaxUserNumberDao.class);
      final OrgRestriction number = numberDao.getOrgRestriction(this.getOrgId(), db);
      if (number.getMaxUserNumber() != null) {
        final SignUpInviteDao signUpInviteDao = DaoFactory.getDao(SignUpInviteDao.class);
        final long allPendingInvites = signUpInviteDao.countInvites(this.getOrgId(), db);
        final UserIdManager userIdManager = DaoFactory.getDao(UserIdManager.class);
        final long secSignIds = userIdManager.countActiveSecSignIds(this.getOrgId(), db);
        // The limit counts every provided entry in cksList, before deduplication and filtering.
        // For example, with a maximum of 100, 60 active SecSignIDs, 30 pending invites and 15
        // entries, 105 exceeds 100 and the whole request is rejected with 403.
        if (allPendingInvites + secSignIds + cksList.size() > number.getMaxUserNumber()) {
          String message = String.format(translateWith("71000576"),secSignIds);
          // The message variant depends on whether pending invites exist. The pending count is
          // only part of the text when it is above zero.
          if(allPendingInvites > 0L){
            message = String.format(translateWith("71000577"),secSignIds,allPendingInvites);
          }
          throw new RestException(message, HttpServletResponse.SC_FORBIDDEN);
        }
      }


      // the tenant may restrict the number of users per user type. If that is the case, check the limitations

      SignUpConfigService signUpConfigService = ServiceLocator.getInstance().getService(SignUpConfigService.class);
      Long cntctuserTypeId = signUpConf.getCntngntUserTypeId();
      TenantUserRestrictionRepository tenantUserRestrictionRepository = ServiceLocator.getInstance().getService(TenantUserRestrictionRepository.class);
      try {
        // The per-user-type limit only applies when the config names a user type and the tenant
        // has restrictions.
        if (cntctuserTypeId != null && tenantUserRestrictionRepository.hasRestriction(this.getOrgId())) {
          PaymentUserInfoDao paymentUserInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
          int limit = tenantUserRestrictionRepository.getRestrictionLevel(this.getOrgId(), cntctuserTypeId);
          int usedId = paymentUserInfoDao.countByUserAndOrg(this.getOrgId(), cntctuserTypeId);

          SignUpInviteDao inviteDao = DaoFactory.getDao(SignUpInviteDao.class);
          List<SignUpInvite> pendingInvites = inviteDao.findActiveInvites(this.getOrgId(), db);
          int pendingInvitesOfType = 0;
          for (SignUpInvite pendingInvite : pendingInvites) {
            // if the pending invite at all has a configuration
            if (pendingInvite.getCreatedBy() != null) {
              SignUpConf invitesConf = signUpConfigService.getConfig(pendingInvite.getCreatedBy(), this.getOrgId());
              Long inviteUserTypeId = invitesConf.getCntngntUserTypeId();
              if (inviteUserTypeId != null && inviteUserTypeId.equals(cntctuserTypeId)) {
                pendingInvitesOfType++;
              }
            }
          }

          // if the limit doesn't cover the existing plus requested users, abort
          if (limit < usedId + pendingInvitesOfType + cksList.size()) {
            String message = String.format(translateWith("71000752"), (long) limit, (long) usedId, (long) pendingInvitesOfType);
            throw new RestException(message, HttpServletResponse.SC_FORBIDDEN);
          }
        }
      } catch (DaoException ex) {
        throw new RestException("Can't check tenant user restiction", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
      }


    }

    Logger.logSevere("SignUp: " + nonDuplicateAddresses.size() + " unique entries were found.");
    this.result.put("uniqueentries", (long) nonDuplicateAddresses.size());

    SignUpInviteDao signUpInviteDao = DaoFactory.getDao(SignUpInviteDao.class);

    // then create invites for the users if none was found. Those referenced new entries will be used to send out invites
    Logger.logSevere("SignUp: Checking for pending SignUp invites for the provided emails. If no pending invite is found, a new invite will be created.");

    Long userId = null;
    if (this.serverSession != null && this.serverSession.getUserIdObject() != null) {
      userId = this.serverSession.getUserIdObject().getId();
    }

    final Collection<AddressTO> inviteDtosOfEmails = nonDuplicateAddresses.values();

    List<SignUpInvite> signUpInviteList = signUpInviteDao.findOrCreateInvites(inviteDtosOfEmails, 21, userId, signUpConf.getId(), orgId, db);

    Logger.logSevere("SignUp: Determined a SignUp invite for every provided email.");

    String language = this.getStringFirst("language");

    // The same fallback applies here: a language parameter that is not exactly two characters is
    // replaced by the default language or the request language.
    if (language == null || language.length() != 2) {
      language = ObjectUtils.defaultIfNullSupplied(RequestContext.current().getServerConfig().getLanguage(), () -> requestContext.getLocale().getLanguage()); // fall back to the default language or the language of the request
    }

    // without a signed in onboarding user, no redirect is added to the invite
    String onboardingTarget = null;

    // if some current user is being used and the setting allows it
    if (this.serverSession != null && signUpConf.getPubSignUpPath().intValue() == 2 && this.serverSession instanceof OnboardingHandler) {
      onboardingTarget = ((OnboardingHandler) this.serverSession).getRedirectPath();
    }

    final Set<String> mailAddressToErrorMap = new HashSet<>();

    Logger.logSevere("SignUp: Start sending invite emails in language '" + language + "'.");
    for (SignUpInvite signUpInvite : signUpInviteList) {
      String email = signUpInvite.getEmailAddress();
      Logger.logSevere("Send new signup invite for email " + email);

      try {

        AddressTO ck = toInviteAddress(signUpInvite);

        sendInviteMail(ck, language, onboardingTarget, orgId, requestContext, db);
      } catch (Exception ex) {
        Logger.logStackTraceWithMessage(ex, "SignUp: Failed to invite '" + email + "'");
        mailAddressToErrorMap.add(email);
      }
    }

    // The success count is derived from the unique addresses minus failed mails, not from the size
    // of the invite list. For example, 10 unique addresses and 2 failures report 8 sent and 2
    // unsent.
    Long noErrors = (long) (nonDuplicateAddresses.size() - mailAddressToErrorMap.size());
    Logger.logSevere("SignUp: " + noErrors  + " invites were successfully send, " + mailAddressToErrorMap.size() + " invites couldn't be send.");
    this.result.put("sendinvites", noErrors);
    this.result.put("unsendinvites", (long) mailAddressToErrorMap.size());
  }

  /** The invite in the address fields sendInviteMail reads (AddressTO has no setters named after the invite's fields). */
  private static AddressTO toInviteAddress(final SignUpInvite invite) {
    final AddressTO cks = new AddressTO(invite.getEmailAddress(), invite.getGivenName(), invite.getLastname(), invite.getTitle());
    cks.setLine1(invite.getOtp());
    return cks;
  }

  /**
   * Sends the invite mail with the signup link to the email of the given address.
   *
   * @param cks containing all the user data
   * @param language the language of the mail
   * @param onboardingTarget optional redirect path added to the signup link
   * @param configId the ID passed to the mail pattern builder
   * @param db for database operations
   * @throws RestException if the mail could not be sent
   */
  private final void sendInviteMail(final AddressTO cks, String language, final String onboardingTarget, final Long configId, RequestContext requestContext, Connection db) throws RestException, ServiceException {

    final InviteMailData inviteMailData = new InviteMailData();

    // AddressTO carries the invite data in address fields: street holds the email, zip the given
    // name, city the last name, country the title, and line1 the secret used in the signup link.
    final String email = cks.getStreet();
    inviteMailData.setEmailAddress(email);
    inviteMailData.setGivenName(cks.getZip());
    inviteMailData.setLastname(cks.getCity());
    inviteMailData.setTitle(cks.getCountry());

    Logger.logSevere("Sending new signup invite to email " + email);

    // create the link to the signup page, with an url encoded secret
    final StringBuilder inviteURLBuilder = new StringBuilder(StringUtil.removeTrailing(getBaseUrl(), "/")).append(SignUpPage.signupUrl)
            .append("?secret=")
            .append(StringUtil.urlEncode(cks.getLine1()));

    // append the onboarding redirect, if given
    if (StringUtil.hasText(onboardingTarget)) {
      // The redirect is only appended when there is text, and it is URL encoded like the secret.
      inviteURLBuilder.append("&redirect=").append(StringUtil.urlEncode(onboardingTarget));
    }
    String url = inviteURLBuilder.toString();
    Logger.logTrace("Created the invite URL for the email " + email);

    try {
      // A false return from send becomes a RestException with HTTP 500. An EmailPatternException
      // is wrapped as well. Callers that loop over invites catch both per address.
      final boolean successful = EmailPatternUtils.createBuilder(15, configId)
              .addPattern("EMAIL_ADDRESS", email)
              .addPattern("SIGNUP_LINK", url)
              .addRecipient(inviteMailData)
              .send(language, db);
      if (!successful) {
        throw new RestException("Can't invite for a signup because the email can't be sent", HTTP_INTERNAL_ERROR);
      }

    } catch (EmailPatternException eex) {
      // if the invite can't be sent, mark this as an error
      String message = "Failed to send the invite signup mail for the email '" + email + "'";
      Logger.logSevere(message);
      throw new RestException(message, eex);
    }
  }

  /**
   * Deletes the invite with the given signupinviteid and sends its invite mail again.
   *
   * @param usersignupinviteid the invite id
   * @param orgId              the ID of the org the invite belongs to.
   * @param requestContext     of the request
   * @param db                 for database operations
   * @throws SQLException on database errors
   * @throws ServiceException if the org or invite is invalid or the mail could not be sent
   */
  private final void resendInvite(@NotNull final Long usersignupinviteid, @NotNull final Long orgId, RequestContext requestContext, Connection db) throws SQLException, ServiceException {
    final String errMessagePrefix = "Can't resend the signup invite because ";
    Objects.requireNonNull(orgId,errMessagePrefix + "orgid is null");
    Objects.requireNonNull(usersignupinviteid,errMessagePrefix + "inviteId is null");
    // if the org and the one to be updated are different
    if (!this.getOrgId().equals(orgId)) {
      throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid orgId");
    }

    // check if such an invite exists
    SignUpInviteDao signUpInviteDao = DaoFactory.getDaoWithContext(SignUpInviteDao.class, this.getRequestContext());
    SignUpInvite signUpInvite = signUpInviteDao.findById(usersignupinviteid, db);

    // The invite must be one of the org's active invites, matched by its OTP. A missing, inactive
    // or foreign invite, or one without an OTP, is rejected with 400.
    if (signUpInvite == null || !isInviteOfOrg(signUpInvite, orgId, signUpInviteDao, db)) {
      throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "Invalid signUpInviteId");
    }

    // The invite is deleted before the mail is sent. An exception from sendInviteMail is therefore
    // raised after the invite is already gone.
    this.deleteInvite(usersignupinviteid, db);
    // after deleting the invite, send its invite mail again.
    final String language = getInviteLanguage(requestContext);

    Logger.logSevere("Send new signup invite for email " + signUpInvite.getEmailAddress());
    try {

      AddressTO cks = toInviteAddress(signUpInvite);

      sendInviteMail(cks, language, null, orgId, requestContext, db);
    } catch (Exception ex) {
      throw new ServiceException("SignUp: Failed to resend invite for: " + signUpInvite.getEmailAddress(), ex);
    }
  }

  private boolean isInviteOfOrg(final SignUpInvite signUpInvite, final Long orgId, final SignUpInviteDao signUpInviteDao, Connection db) throws ServiceException {
    final List<SignUpInvite> orgInvites = signUpInviteDao.findActiveInvites(orgId, db);
    return orgInvites != null && signUpInvite.getOtp() != null
            && orgInvites.stream().anyMatch(invite -> signUpInvite.getOtp().equals(invite.getOtp()));
  }

  /**
   * The language is taken from the request parameter when it has exactly two characters. Otherwise
   * the default language is used, and if that is null, the request locale is used.
   */
  private final String getInviteLanguage(RequestContext requestContext) {
    String language = this.getStringFirst("language");
    if (StringUtil.isNullOrEmpty(language) || language.length() != 2) {
      language = RequestContext.current().getServerConfig().getLanguage();
    }
    if (language == null) {
      // use browser language
      language = requestContext.getLocale().getLanguage();
    }
    return language;
  }

  private final void deleteInvite(Long usersignupinviteid, Connection db) throws SQLException, ServiceException {
    try {
      SignUpInviteDao signUpInviteDao = DaoFactory.getDaoWithContext(SignUpInviteDao.class, this.getRequestContext());
      signUpInviteDao.deleteById(usersignupinviteid,db);
    } catch (ServiceException ex) {
      // A failed delete is reported as 400, naming the ID that was not found in this org.
      throw new ServiceException(HttpURLConnection.HTTP_BAD_REQUEST, "No signup invite exists in this org with the provided id: " + usersignupinviteid, ex);
    }
  }

  private final void saveConfig(RequestContext requestContext, Connection db) throws ServiceException, SQLException, RestException {

    // check if the usecase is given, if not the configuration cannot be stored.
    if (!this.hasRequestParam("usecase")) {
      throw new ServiceException("The provided SignUp config is missing a usecase!");
    }

    String configName = this.getStringFirst("configname");

    // "default" or "new" as config ID means a new config
    final String configIdString = this.getStringFirst("configid");
    final Long configId;
    // A blank configid, or "default" or "new" in any case, means a new config. Any other value
    // must be numeric, or Long.valueOf throws NumberFormatException.
    if (StringUtil.hasText(configIdString) && !StringUtil.equalsIgnoreCaseNullable("default", configIdString) && !StringUtil.equalsIgnoreCaseNullable("new", configIdString)) {
      configId = Long.valueOf(configIdString);
    } else {
      configId = null; // the ID is new
    }

    Long usecase = (long) SignUpConfigService.parseUsecase(this.getStringFirst("usecase"));

    Long orgId = this.getOrgId();

    String groupTemplateIds = this.getStringFirst("usergroupIDs");

    // These will not be comma seperated values but multiple rows with one field.
    List<Long> loginTypeList = this.getLongList("logintypeids");
    String loginTypeIds = null;

    // Long.valueOf throws NumberFormatException when inviteduration is missing or not numeric, so
    // this parameter is required in effect. The same applies to pubsignuppath.
    Long inviteDuration = Long.valueOf(this.getStringFirst("inviteduration"));

    Long pubSignUpPath = Long.valueOf(this.getStringFirst("pubsignuppath"));

    // Boolean.valueOf gives true only for "true", ignoring case. A missing or any other value
    // gives false. The same holds for the two flags below.
    Boolean enableIdReuse = Boolean.valueOf(this.getStringFirst("enableidreuse"));

    final Boolean enableDiffMail = Boolean.valueOf(this.getStringFirst("enabledifferingmail"));

    final Boolean eIdIdentActive = Boolean.valueOf(this.getStringFirst("eididentactive"));

    String signupLanguage = this.getStringFirst("signuplanguage");

    Long userIdId = this.serverSession.getUserId();

    Long visibility = this.getLongFirst("visibility");

    Long cntngntUserTypeId = this.getLongFirst("cntngntusertypeid");

    if (loginTypeList != null) {
      loginTypeIds = loginTypeList.stream().map(Object::toString).collect(Collectors.joining(","));
    }

    // ----- creating signup items
    // this list of maps is a defined result of the datatable representing the fields of signup configuration
    List<Map<String, Object>> dataTableSignUpItems = MapUtils.getMapList(this.getParameters(), "signupitems");

    // the new signup item values that will be saved to db
    List<SignUpItem> signUpItems = new ArrayList<SignUpItem>();

    for (int index = 0; index < dataTableSignUpItems.size(); index++) {
      Map<String, Object> dataTableField = dataTableSignUpItems.get(index);

      // get the hidden 'field' field in the row
      Map<String, Object> field = (Map) dataTableField.get("field");

      SignUpItem signUpItem = new SignUpItem();
      String name = (String) field.get("name");
      String alias = (String) field.get("alias");
      Boolean mandatory = (Boolean) field.get("mandatory");
      Boolean isUserNameField = (Boolean) field.get("username");

      // if the user selected custom field, it has to be manually added with an auto generated name
      if ("ext_custom".equals(name)) {
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(requestContext, this.getRequestContext());
        Long pdataTypeId = personDataTypeDao.getOrCreateId(db, alias, orgId, true);
        if (pdataTypeId == null) {
          throw serverError("Failed to create a personDataType for the new custom value!");
        }
        // A custom field is stored under the generated name "ext_<id>" of its person data type.
        // Its alias is cleared, because the alias was used to name that type.
        name = "ext_" + pdataTypeId;
        alias = "";
      }

      // fields used for the username are always mandatory
      if (isUserNameField) {
        mandatory = true;
      }

      // The column index is the row's position in the submitted table, so row order defines the
      // column order of the config.
      signUpItem.setColumnIndex(index);
      signUpItem.setColumnName(name);
      signUpItem.setColumnAlias(alias);
      signUpItem.setMandatoryColumn(mandatory);
      signUpItem.setForUserName(isUserNameField);
      signUpItems.add(signUpItem);
    }
    // ----- End -----

    List<Long> groupTemplateIdList = new LinkedList<>();
    List<Long> userGroupIdList = new LinkedList<>();

    // IDs are comma separated. Blank parts are skipped, and a "gt_" prefix marks a group template.
    // For example, "gt_5, 7,,gt_9" gives templates [5, 9] and groups [7]. A non-numeric part
    // throws NumberFormatException.
    String[] userGroupIdStrings = StringUtil.nullToEmpty(groupTemplateIds).split(",");

    for (String groupId : userGroupIdStrings) {
      String trimmedId = groupId.trim();

      if (StringUtil.isNullOrEmpty(trimmedId)) {
        continue; // because we want to skip the 'falsy' values
      }

      // a group ID prefixed with gt_ is a group template ID
      if (trimmedId.startsWith("gt_")) {
        groupTemplateIdList.add(Long.valueOf(trimmedId.substring("gt_".length())));
      } else {
        userGroupIdList.add(Long.valueOf(trimmedId));
      }

    }

    SignUpConf signUpConf = new SignUpConf();
    signUpConf.setName(configName);
    signUpConf.setUsecase(usecase);
    signUpConf.setPubSignUpPath(pubSignUpPath);
    signUpConf.setUserGroupIdList(userGroupIdList);
    signUpConf.setGroupTemplateIdList(groupTemplateIdList);
    signUpConf.setLoginTypeIds(loginTypeIds);
    signUpConf.setInviteDuration(inviteDuration);
    signUpConf.setModifiedBy(userIdId);
    signUpConf.setEnableIdReuse(enableIdReuse);
    signUpConf.setEnableDiffMail(enableDiffMail);
    signUpConf.seteIdIdentActive(eIdIdentActive);
    signUpConf.setLanguageCode(signupLanguage);
    signUpConf.setVisibility(visibility);
    signUpConf.setCntngntUserTypeId(cntngntUserTypeId);

    // Only when no user type is given is cntngntUserTypeId listed as a null attribute to update.
    if (cntngntUserTypeId == null) {
      signUpConf.setUpdateNullAttributes(new String[]{"cntngntUserTypeId"});
    }

    //write the gathered data for the config to the db.
    ServiceLocator.getInstance().getService(SignUpConfigService.class).updateConfig(configId, signUpConf, signUpItems, orgId);
  }

  @Override
  protected void handleDelete(RequestContext requestContext, Connection db) throws RestException, SQLException, ServiceException {
    if (hasUrlParams()) {
      // process signup configuration
      if (getParamAt(0).equalsIgnoreCase("config")) {
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
        }

        Long[] configIds = getLongArrayParam(1);
        // Configs are deleted one by one. An exception stops the loop at that ID.
        for (final Long configId : configIds) {
          deleteConfig(configId, requestContext, db);
        }
        this.result.put("msg", "Configs " + Arrays.toString(configIds) + " were deleted.");
      } else if (getParamAt(0).equalsIgnoreCase("invite")) {
        if (!hasDataRight("welroren.secsignid.rest.v1.SignUp.deleteSignUpConfiguration")) {
          throw new RestException("User '" + this.serverSession.getUserName() + "' is not allowed to get signup configuration.", HttpServletResponse.SC_FORBIDDEN);
        }

        Long inviteId = Long.valueOf(getParamAt(1));
        SignUpInviteDao signUpInviteDao = DaoFactory.getDaoWithContext(SignUpInviteDao.class, this.getRequestContext());
        // The delete is restricted to invites of the current org.
        signUpInviteDao.deleteByIdAndOrg(inviteId, this.getOrgId(), db);
      } else {
        throw unknownParameter();
      }
    } else {
      throw unknownParameter();
    }
  }

  private final void deleteConfig(Long configId, RequestContext requestContext, Connection db) throws SQLException, ServiceException, RestException {
    // delete the given signUpConfig of the org
    ServiceLocator.getInstance().getService(SignUpConfigService.class).deleteConfig(configId, this.getOrgId());
    Logger.logSevere("The signUpConf with the ID '" + configId + "' was successfully deleted!");
  }

  private static final Set<Integer> allowedMethods = ALL_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return allowedMethods;
  }

  @Override
  public HtmlPage createHandler(Connection db) {
    // This resource has no UI, so no page handler is created.
    return null; // No UI for this resource
  }

}
