/*
 * Serves the OpenID Connect identity-broker endpoints. handleBrokerRequest opens one database
 * connection and dispatchRequest picks a handler from the request path; the work is then
 * committed, or rolled back with an error page, before the connection is released. The
 * authorization path redirects the browser to the provider, and the login callback trades the
 * returned code for tokens, checks the username and groups, finds or auto-onboards a SecSignID,
 * refreshes its profile and calls completeLogin. Other paths finish onboarding, link an external
 * user, attach a session or log out. Helpers share per-request state through fields that earlier
 * steps must set.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.bo.ExtUserTGroup;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.OidcAutoGroup;
import welroren.mobile.bo.OidcAutoType;
import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDUse;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserGroupAttribute;
import welroren.user.bo.UserStatus;

/** Handler User Authorization Flow for OIDC Identity Brokers (IDBs).
 *  Supports Azure and Generic IdPs. Azure handling is referred as G(raph) odule. 
 */
final class OidcIdentityBrokerHandler extends SecSignIdWebServerRequest
{
  //-- Members ------------------------------------------------------------------------
  private Connection dbConnection;
  
  /**
   * Set from RequestContext.current() at the start of handleBrokerRequest; every helper uses it
   * for commit, rollback, release, server configuration, licence and HTTP client settings.
   */
  private RequestContext serverContext;
  
  /** 
   * SecSignID to be checked in 
   */
  private SecSignID secSignId;
  
  /** 
   * OIDC Request to be created in 
   */
  private OidcRequest oidcRequest;
  
  /**
   * Assigned from the OidcRequest after the token exchange in handleLoginCallback, and again in
   * checkGroupMembership for Graph checks; checkUserActive, buildAzureProfile and onboardUser read
   * it, so they only work after that assignment.
   */
  private OidcIdentityProv identityProvider;
  
  /**
   * Assigned in dispatchRequest before any handler runs; the handlers read the code, error and
   * secsign-target-path parameters from it.
   */
  private IncomingHttpRequest requestParams;
  
  /** property for later reference */
  private String username;
  
  /**
   * Onboarding session to resume, loaded from the onboarding session token in startAuthorization
   * or from a losp_ state value in the login callback; when it is non-null, completeLogin hands
   * the login to it and takes its redirect target.
   */
  private OnboardingHandler onboardingSession;
  
  /**
   * the TokenResponse to be passed to {@link GraphApiClient}
   */
  private OidcTokenResponse tokenResponse;
  
  //-- Functions ----------------------------------------------------------------------
  /**
   * class constructor using superclass
   * @param connection
   * @param httpRequest
   * @param requestPath
   * @param orgId
   * @param session
   */
  OidcIdentityBrokerHandler(
          WebServerConnection connection,
          IncomingHttpRequest        httpRequest,
          RequestPath         requestPath,
          Long                orgId,
          ServerSession       session)
  {
    // Request state is not filled here; the handlers set the fields lazily while a request is
    // processed.
    super(connection, httpRequest, requestPath, orgId, session);
  }
  
  /**
   * Overrides the request hook and routes every path through handleBrokerRequest, so all of them
   * share one connection, one transaction and one error handling.
   */
  @Override
  protected void dispatch()
  {
    this.handleBrokerRequest();
  } // dispatch()
  
  //-- Handle Function ---------------------------------------------------------------

  /**
   * SecSignID specific function to handle the Request.
   */
  private final void handleBrokerRequest()
  {
    // Fetched before the try block so that the catch and finally blocks can always use the
    // context.
    this.serverContext = RequestContext.current();
    
    try
    {
      // The connection is kept in a field that every helper uses, so all their reads and writes
      // join the one transaction that is committed or rolled back in this method.
      this.dbConnection = this.openConnection(this.serverContext);
      
      this.dispatchRequest();
      // Reached only when dispatchRequest returns normally; handlers that send an error page and
      // then return still commit whatever they wrote before.
      this.serverContext.commit(this.dbConnection);
    }
    catch (IOException|SQLException
        |ParseException
        |AuthenticationException
        |ServiceException
        |RestException
        |IdentityBrokerException caughtException)
    {
      // Any of the listed checked exceptions from any handler rolls back all database work of the
      // request before the generic error page is sent. Unchecked exceptions are not caught here,
      // but they still pass through finally.
      this.serverContext.rollbackWithError(this.dbConnection,
          "Open ID Connect Identity Broker request failed", caughtException);
      this.sendInternalError(ErrorCatalog.getErrorMessage(70000005),
          caughtException, this.dbConnection);
    }
    
    finally
    {
      // Runs after success, failure and early return alike, so the connection is released on every
      // path.
      this.serverContext.release(this.dbConnection);
    }
  }
  
  /**
   * Creating the Authorization request to the Identity Provider
   * 
   * @throws IdentityBrokerException
   */
  private final void startAuthorization()
      throws IdentityBrokerException
  {
    Logger.logSevere("Process Open ID Identity Broker Authorization Call");
    
    // The provider name is whatever follows the fixed path prefix. For example,
    // OpenIDIdentityBrokerAuthorization/corp yields corp, and a path equal to the prefix yields an
    // empty name.
    String identityProviderName = this.requestPath.getPath().substring(
        "OpenIDIdentityBrokerAuthorization/".length());
    this.oidcRequest = new OidcRequest(identityProviderName, this.getOrgId3());
    
    // A live onboarding session is carried through the provider round trip: its id goes into
    // buildAuthorizationUrl, and the login callback reloads the session from a state value with
    // the same prefix.
    String tmpSessionId = this.getSessionToken("secsign-server-login-onboarding");
    this.onboardingSession =
        (OnboardingHandler) this.loadActiveSession(tmpSessionId, true);
    if (this.onboardingSession != null)
    {
      // The prefix marks the value as an onboarding session id. For example, id abc becomes
      // losp_abc, and handleLoginCallback strips the five prefix characters again.
      tmpSessionId = "losp_" + tmpSessionId;
    }
    else
    {
      // Without a live session, no id is passed on, so an unknown or expired token never reaches
      // the provider.
      tmpSessionId = null;
    }
    
    String url;
    try
    {
      url = this.oidcRequest.buildAuthorizationUrl(tmpSessionId, this.dbConnection);
    }
    catch (OidcAuthUrlException caughtException)
    {
      // Wrapped so that handleBrokerRequest rolls back and sends its generic error page, keeping
      // the URL failure as the cause.
      throw new IdentityBrokerException(caughtException.getMessage(), 6, caughtException);
    }
    
    // A null URL means the named provider could not be resolved. An error page is sent instead of
    // throwing, so this request still commits.
    if (url == null)
    {
      Logger.logError("Can't resolve OIDC authorization URL for identityProviderName=\""
          + identityProviderName + "\"");
      this.sendInternalError(
          ErrorCatalog.withCode(ErrorCatalog.getError(getLanguageCode()), 70000004),
          null,
          this.dbConnection);
    }
    else
    {
      // A 303 status makes the browser follow the provider's authorization URL with a GET request.
      this.redirect(url, 303, null);
    }
  }
  
  /**
   * Check if the user who is trying to log in is activated.
   * If the user is not activated, an error page is sent to the client.
   * @return true if the user is not activated and the error page has been sent
   * @throws IdentityBrokerException
   */
  private final boolean checkUserActive()
      throws IdentityBrokerException
  {
    try
    {
      UserStatusService userStatusService =
          new UserStatusService(this.serverContext, this.getRequestContext());
      
      // Reads the status of the user behind the SecSignID found earlier; secSignId must be set
      // before this call, and it is set in handleLoginCallback.
      UserStatus userStatus =
          userStatusService.getStatusForUser(this.dbConnection, this.secSignId.getUserIdId());
      
      // Only ACTIVE lets the login continue; every other status type ends the request with the
      // translated error page.
      if (userStatus.getUserStatusTypeId().longValue() == UserStatus.ACTIVE)
      {
        return false;
      }
      
      // The error text theme is chosen by the identity provider's id, so identityProvider must
      // already be set, as it is in handleLoginCallback before this runs.
      OrgTheme errorFactory = OrgThemeService.getOrgTheme(this.identityProvider.getId());
      String errorMessage = errorFactory.translate(
          "30000301", this.getLanguageCode());
      Logger.logWarning("Can't login user by OIDC, as the internal user '" + this.secSignId
          + "' is deactivated (userStatusType=" + userStatus.getUserStatusTypeId() + ").");
      // finish by sending HTML for information to the client
      this.sendInternalError(errorMessage, null, this.dbConnection);
      // True tells the caller that the response has been sent and it must stop without creating a
      // session.
      return true;
    }
    catch (SQLException caughtException)
    {
      // A database failure here becomes IdentityBrokerException, so the whole request is rolled
      // back rather than the user being treated as inactive.
      Logger.logStackTrace(caughtException);
      String errorMessage = "Can't check state for OIDC Login of internal user '"
          + this.secSignId.getName() + "'.";
      Logger.logError(errorMessage);
      throw new IdentityBrokerException(errorMessage, 6);
    }
  }
  
  /**
   * Building the {@link IdProfile} for a Azure Login with {@link GraphApiClient}
   * @return {@link IdProfile}
   */
  private final IdProfile buildAzureProfile() throws ServiceException, ParseException
  {
    //-- reset attributes used for e-mail, SMS and identification data based on configuration
    IdProfileConf idProfileConf = null;
    try
    {
      // Loads the organisation's profile configuration, whose per-attribute flags decide which
      // values may be taken from the provider. Any lookup failure becomes a ServiceException whose
      // message starts with the cause's class name.
      IdProfileConfigService configService = ServiceLocator.getInstance().getService(IdProfileConfigService.class);
      idProfileConf = configService.getIdProfileConf(this.getOrgId3());
    }
    catch (ServiceException | RestException | SQLException e)
    {
      throw new ServiceException(
          e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
    }

    // Server setting handed to GraphApiClient; it decides whether the client uses the JDK URL
    // connection.
    boolean useUrlConnection = serverContext.getServerConfig().isUseJdkUrlConnection();

    // Get Azure profile of user
    IdProfile idProfile = new GraphApiClient(
        this.identityProvider.getTenantId(),
        this.serverContext.getHttpClientConfig(),
        this.identityProvider.getClientId(),
        this.identityProvider.getClientSecret(),
        this.identityProvider.getAuthScope(), this.tokenResponse, useUrlConnection)
        .findUserProfile(this.oidcRequest.getClaim("username"));

    // Collects the names of attributes that are allowed but came back empty; the list is stored on
    // the profile through setUpdateNullAttributes for the update in updateProfile.
    List<String> updateNullFields = new ArrayList<>();

    // Build attributes for update in database from IDP configuration

    if (Boolean.FALSE.equals(idProfileConf.getEmailAddressFEx()))
    {
      // Only an explicit FALSE in the configuration drops the provider's value. A null or TRUE
      // flag keeps it, so an unset flag still takes the attribute from the directory.
      idProfile.setEmailAddress(null);
    }
    else
    {
      // An allowed but empty attribute is listed. For example, an emailAddress of "" adds
      // emailAddress to the list, while a non-empty value stays and is not listed. The same
      // pattern repeats for the other eleven attributes below.
      if (StringUtil.isNullOrEmpty(idProfile.getEmailAddress()))
      {
        updateNullFields.add("emailAddress");
      }
    }

    //lastName
    if (Boolean.FALSE.equals(idProfileConf.getLastNameFEx()))
    {
      idProfile.setLastName(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getLastName()))
      {
        updateNullFields.add("lastName");
      }
    }

    //firstName
    if (Boolean.FALSE.equals(idProfileConf.getFirstNameFEx()))
    {
      idProfile.setFirstName(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getFirstName()))
      {
        updateNullFields.add("firstName");
      }
    }

    //companyName
    if (Boolean.FALSE.equals(idProfileConf.getCompanyNameFEx()))
    {
      idProfile.setCompanyName(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getCompanyName()))
      {
        updateNullFields.add("companyName");
      }
    }

    //department
    if (Boolean.FALSE.equals(idProfileConf.getDepartmentFEx()))
    {
      idProfile.setDepartment(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getDepartment()))
      {
        updateNullFields.add("department");
      }
    }

    //language
    if (Boolean.FALSE.equals(idProfileConf.getLanguageFEx()))
    {
      idProfile.setLanguage(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getLanguage()))
      {
        updateNullFields.add("language");
      }
    }

    // mobilPhoneNr
    if (Boolean.FALSE.equals(idProfileConf.getMobilPhoneNrFEx()))
    {
      idProfile.setMobilPhoneNr(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getMobilPhoneNr())) {
        updateNullFields.add("mobilPhoneNr");
      }
    }

    // city
    if (Boolean.FALSE.equals(idProfileConf.getCityFEx()))
    {
      idProfile.setCity(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getCity()))
      {
        updateNullFields.add("city");
      }
    }

    // country
    if (Boolean.FALSE.equals(idProfileConf.getCountryFEx()))
    {
      idProfile.setCountry(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getCountry()))
      {
        updateNullFields.add("country");
      }
    }

    // zipCode
    if (Boolean.FALSE.equals(idProfileConf.getZipCodeFEx()))
    {
      idProfile.setZipCode(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getZipCode()))
      {
        updateNullFields.add("zipCode");
      }
    }

    // state
    if (Boolean.FALSE.equals(idProfileConf.getStateFEx()))
    {
      idProfile.setState(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getState()))
      {
        updateNullFields.add("state");
      }
    }

    // address1
    if (Boolean.FALSE.equals(idProfileConf.getAddress1FEx()))
    {
      idProfile.setAddress1(null);
    }
    else
    {
      if (StringUtil.isNullOrEmpty(idProfile.getAddress1()))
      {
        updateNullFields.add("address1");
      }
    }

    // Converted once all twelve attributes have been checked. An empty array means every allowed
    // attribute had a value or was excluded by configuration.
    idProfile.setUpdateNullAttributes(updateNullFields.toArray(new String[0]));

    String email = idProfile.getEmailAddress();
    // The verified flags follow the filtered value, so an email that the configuration dropped or
    // the directory left empty is marked unverified, and any text marks it verified.
    if (StringUtil.hasText(email))
      idProfile.setEmailAddressVerifd(Boolean.TRUE);
    else
      idProfile.setEmailAddressVerifd(Boolean.FALSE);
    // Same rule for the mobile number; a number excluded by configuration is never marked
    // verified.
    String mobileNr = idProfile.getMobilPhoneNr();
    if (StringUtil.hasText(mobileNr))
      idProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
    else
      idProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
    return idProfile;
  }
  
  /**
   * Build a {@link IdProfile} from the OIDC Claims of the user that we did receive.
   * @return {@link IdProfile}
   * @throws {@link ServiceException}
   */
  private final IdProfile buildClaimsProfile()
      throws ServiceException
  {
    //-- reset attributes used for e-mail, SMS and identification data based on configuration
    IdProfileConf idProfileConf = null;
    // Same configuration lookup and error wrapping as in buildAzureProfile; both messages carry
    // identical text.
    try
    {
      IdProfileConfigService configService = ServiceLocator.getInstance().getService(IdProfileConfigService.class);
      idProfileConf = configService.getIdProfileConf(this.getOrgId3());
    }
    catch (ServiceException | RestException | SQLException e)
    {
      throw new ServiceException(
          e.getClass().getSimpleName() + " on getProfileConfiguration for Azure AD attributes overwrite", e);
    }
    
    // Starts from an empty profile, so attributes without a matching claim stay unset.
    IdProfile idProfile = new IdProfile();

    // Only these five claims are read. given_name, family_name and email are standard OIDC claim
    // names, while department and upn depend on what the provider emits.
    String givenName = this.oidcRequest.getClaim("given_name");
    String familyName = this.oidcRequest.getClaim("family_name");
    String department = this.oidcRequest.getClaim("department");
    String email = this.oidcRequest.getClaim("email");
    String upn = this.oidcRequest.getClaim("upn");

    List<String> updateNullFields = new ArrayList<>();

    // Unlike the Azure path, the claim value is copied in only when the flag allows it. A FALSE
    // flag leaves the field null and does not list it.
    if (Boolean.FALSE.equals(idProfileConf.getFirstNameFEx()))
    {
      idProfile.setFirstName(null);
    }
    else
    {
      idProfile.setFirstName(givenName);
      if (StringUtil.isNullOrEmpty(givenName))
      {
        updateNullFields.add("firstName");
      }
    }

    if (Boolean.FALSE.equals(idProfileConf.getLastNameFEx()))
    {
      idProfile.setLastName(null);
    }
    else
    {
      idProfile.setLastName(familyName);
      if (StringUtil.isNullOrEmpty(familyName))
      {
        updateNullFields.add("lastName");
      }
    }

    if (Boolean.FALSE.equals(idProfileConf.getDepartmentFEx()))
    {
      idProfile.setDepartment(null);
    }
    else
    {
      idProfile.setDepartment(department);
      if (StringUtil.isNullOrEmpty(department))
      {
        updateNullFields.add("department");
      }
    }

    if (Boolean.FALSE.equals(idProfileConf.getEmailAddressFEx()))
    {
      idProfile.setEmailAddress(null);
    }
    else
    {
      idProfile.setEmailAddress(email);
      if (StringUtil.isNullOrEmpty(email))
      {
        updateNullFields.add("emailAddress");
      }
    }


    // The user principal name ignores the configuration flags; it is always set from the upn claim
    // and is listed whenever that claim is missing or empty.
    idProfile.setUserPrincipalName(upn);
    if (StringUtil.isNullOrEmpty(idProfile.getUserPrincipalName()))
    {
      updateNullFields.add("userPrincipalName");
    }


    // None of the attributes from here on are set by this method, so each is listed unless the
    // newly created profile already holds a value for it.
    if (StringUtil.isNullOrEmpty(idProfile.getCompanyName()))
    {
      updateNullFields.add("companyName");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getLanguage()))
    {
      updateNullFields.add("language");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getMobilPhoneNr())) {
      updateNullFields.add("mobilPhoneNr");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getCity()))
    {
      updateNullFields.add("city");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getCountry()))
    {
      updateNullFields.add("country");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getZipCode()))
    {
      updateNullFields.add("zipCode");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getState()))
    {
      updateNullFields.add("state");
    }

    if (StringUtil.isNullOrEmpty(idProfile.getAddress1()))
    {
      updateNullFields.add("address1");
    }

    idProfile.setUpdateNullAttributes(updateNullFields.toArray(new String[0]));

    return idProfile;
  }
  
  /**
   * Executes a update of the IdProfile with the data obtained from the identity
   * provider.
   * @param idProfile profile with attributes to be updated
   * @throws IdentityBrokerException 
   */
  private final void updateProfile(IdProfile idProfile) throws IdentityBrokerException
  {
    IdProfileDao idProfileDao =
        new IdProfileDao(this.serverContext, this.getRequestContext());
    
    // The filter object only carries the user id of the current SecSignID, so that id is the sole
    // criterion for the rows to update.
    IdProfile idProfileFilter = new IdProfile();
    idProfileFilter.setUserIdId(this.secSignId.getUserIdId());
    
    long executedUpdates;
    try
    {
      // Writes the attributes of idProfile to the rows matching the filter; the returned count is
      // checked below.
      executedUpdates =
          idProfileDao.update(idProfile, idProfileFilter, this.dbConnection);
    }
    catch (DatabaseException | ServiceException | SQLException caughtException)
    {
      String errorMessage = "Could not update the IdProfile of '"
          + "'" + this.secSignId.getUserName() + "' with the claims delivered by "
          + "the identity provider: " + caughtException.getMessage();
      throw new IdentityBrokerException(
          errorMessage, 6);
    }
    
    // Exactly one profile row must change. A count of 0 or 2 throws, and the exception makes
    // handleBrokerRequest roll back this update together with the rest of the request.
    if (1L != executedUpdates)
    {
      throw new IdentityBrokerException("The update of the IdProfile of '"
          + "'" + this.secSignId.getUserName() + "' with the claims delivered by "
          + "the identity provider updated " + executedUpdates + " rows instead of 1.",
          6);
    }
    
    Logger.logSevere("Updated the profile of '"
        + "'" + this.secSignId.getUserName() + "' with the claims delivered by "
        + "the identity provider: " + " first name = '" + idProfile.getFirstName()
        + "', last name = '" + idProfile.getLastName()
        + "', department = '" + idProfile.getDepartment() + "'.");
  }
  
  /** Build the Redirection path after a successful login.
   * 
   * @return Redirection Path
   * @throws IdentityBrokerException
   */
  private final String resolveTargetUrl() 
      throws ServiceException, IdentityBrokerException
  {
    String targetUrl = "/";  // default
    // The target counts as set unless it is null, a single space or "/". For example, "/portal" is
    // used as given, while "/" falls through to the provider and group defaults.
    String tmpTargetPath = this.requestParams.getStringParam("secsign-target-path");
    
    boolean isSecSignTargetSet = tmpTargetPath == null || " ".equals(tmpTargetPath) || "/".equals(tmpTargetPath) ? false : true;
    // The organisation's base URL, which is put in front of a group's relative UrlAfterLogin
    // value.
    String baseUrl = AppUrls.getBaseUrlByOrgId(this.getOrgId3());
    
    if (isSecSignTargetSet)
    {
      targetUrl = tmpTargetPath;
    }
    else
    {
      // A provider logout URL with text replaces "/" as the fallback target.
      if (this.identityProvider != null)
      {
        if (StringUtil.hasText(this.identityProvider.getLogoutUrl()))
        {
          targetUrl = this.identityProvider.getLogoutUrl();
        }
      }
      
      UserGroupAttributeDao userGroupAttributeDao = new UserGroupAttributeDao(
          this.serverContext, 
          this.getRequestContext());
      
      try
      {
        // Looks up the UrlAfterLogin attribute across the user's groups; a usable group value
        // overrides the logout URL fallback.
        List<UserGroupAttribute> userGroupAttributes = 
          userGroupAttributeDao.findAttributeValues(secSignId.getUserIdId(), "UrlAfterLogin", this.dbConnection);
        
        // Used only when exactly one value exists; none or several values keep the earlier
        // fallback. For example, base URL B and value /home give B followed by /home.
        if (userGroupAttributes.size() == 1)
        {
          String urlAfterLogin = userGroupAttributes.get(0).getAttributeValue();
          if (!StringUtil.isNullOrEmpty(urlAfterLogin))
          {
            targetUrl = baseUrl + urlAfterLogin + "";
          }
        }
      }
      catch(SQLException caughtException)
      {
        // The message names the provider through oidcRequest, which the login callback sets before
        // calling this method.
        String errorMessage = 
            "Could not fetch usergroup url during an identity broker login attempt. "
            + "conflicted identity broker: '" + this.oidcRequest.getIdentityProvider().getName() 
            + "' with the configured client_id " + this.oidcRequest.getIdentityProvider().getClientId()
            + "'. Error message: " + caughtException.getMessage();
        Logger.logError(errorMessage );
        throw new IdentityBrokerException(errorMessage, 6);
      }
    }
    
    return targetUrl;
  }

  /**
   * Handles a authorization token callback and creates an logged-in session,
   * if a SecSignID can be found for the user.
   * @throws ParseException
   * @throws IOException
   * @throws IdentityBrokerException
   * @throws AuthenticationException
   * @throws ServiceException
   * @throws RestException 
   */
  private final void handleLoginCallback()
      throws ParseException, IOException, IdentityBrokerException, 
             AuthenticationException, ServiceException, RestException
  {
    //-- 1. Report
    Long manualTlsAuthId = this.getOrgId3();
    // Same path-suffix rule as in startAuthorization, but with the login prefix.
    String identityProviderName = this.requestPath.getPath().substring(
        "OpenIDIdentityBrokerLogin/".length());
    Logger.logSevere("Process Open ID Identity Broker Login Call with "
        + "the Identity Provider '" + identityProviderName + "'");
    
    //-- 2. Check authorization 
    if (this.requestParams.getStringParam("error") != null)
    {
      // The provider reports a refused or failed authorization through the error parameter. The
      // error page names the provider, and the method returns, so the request still commits.
      Logger.logSevere("Open ID Identity Broker Login Call encountered an error: '"
          + this.requestParams.getStringParam("error") + "'. Abort Login call");
      this.sendInternalError(
          ErrorCatalog.withCode(
              ErrorCatalog.getError(getLanguageCode()), 
              70000003, 
              identityProviderName),
          null, 
          this.dbConnection);
      return;
    }
    
    //-- 3. Check authentication code
    if (this.requestParams.getStringParam("code") == null)
    {
      // Without a code there is nothing to exchange for tokens, so the request ends with an error
      // page.
      this.sendInternalError(
          ErrorCatalog.withCode(ErrorCatalog.getError(getLanguageCode()), 70000005),
          null, 
          this.dbConnection);
      return;
    }
    
    //-- 4. Request the token
    this.oidcRequest = new OidcRequest(identityProviderName, manualTlsAuthId);
    // Exchanges the code for tokens. The response is kept in a field because every later
    // GraphApiClient is built with it.
    this.tokenResponse = this.oidcRequest.requestToken(
        this.requestParams.getStringParam("code"), this.dbConnection);
    // The provider is known only after the exchange, so it is read back here; the null check
    // guards every later use of identityProvider.
    this.identityProvider = this.oidcRequest.getIdentityProvider();
    if (this.identityProvider == null)
    {
      throw new IdentityBrokerException("Identity Provider has not been sent a token "
          + "Request yet or failed to do so.", 6);
    }
    
    //-- 5. Validate the token
    if (OidcRequest.isTokenInvalid(this.tokenResponse.getAccessToken()))
    {
      // An access token that fails the check ends with an error page rather than an exception.
      this.sendInternalError(
          ErrorCatalog.withCode(
              ErrorCatalog.getError(getLanguageCode()), 
              70000001),
          null, 
          this.dbConnection);
      return;
    }
    
    //-- 6. Check if the claim for username is valid
    this.username = this.oidcRequest.getClaim("username");
    // username is needed for the group check, the account lookup and onboarding. A missing claim
    // aborts with an exception, which rolls back the request.
    if (this.username == null)
    {
      throw new IdentityBrokerException("Login aborted. No claim for "
          + "username given. Claim '" + identityProvider.getClaimIdentity()
              + "' is null.",
          7);
    }
    
    //-- 6'. Check if the (Azure) user is member of a specified group if so specified
    if (!this.checkGroupMembership())
    {
      // A user outside the required groups gets an error page; checkGroupMembership returns true
      // when the provider configures no groups claim.
      this.sendInternalError(
          ErrorCatalog.withCode(
              ErrorCatalog.getError(getLanguageCode()), 
              70000000),
          null, 
          this.dbConnection);
      return;
    }
    
    //-- 7. Check if the state contains an SecSign Onboarding-state
    if (this.hasRequestParam("state"))
    {
      String state = getRequestParam("state");
      // Only a state with the losp_ prefix names an onboarding session. For example, losp_abc
      // loads session abc, while any other state leaves onboardingSession unchanged.
      if (StringUtil.hasText(state) && state.startsWith("losp_"))
      {
        this.onboardingSession = (OnboardingHandler) this.loadActiveSession(
            state.substring("losp_".length()), true);
      }
    }
    
    //-- 8. Check for SecSignID
    this.secSignId = this.findSecSignId();
    // When no account was found, the request is refused with ServiceException unless the provider
    // enables auto onboarding, in which case the user is created.
    if (this.secSignId == null)
    {
      Logger.logSevere("no SecSign ID for Identity Broker Login found. Process Onboarding.");
      if (!ObjectUtils.isTrue(this.oidcRequest.getIdentityProvider().getAutoOnboarding()))
      {
        Logger.logSevere("Process an interactive Identity Broker OnBoarding call");
        throw new ServiceException("There is no user account for you. "
            + "Please contact the administrator for further help.");
      }
      
      // New users skip the status check and the profile update, because onboardUser builds the
      // profile and sets the status itself.
      this.secSignId = this.onboardUser();
      String targetUrl = this.resolveTargetUrl();
      this.completeLogin(targetUrl);
    }
    else
    {
      // Runs before the profile update, so a deactivated user is not changed. On true the error
      // page has already been sent.
      if (this.checkUserActive())  //check always for all users
      {
        return;
      }
      
      Logger.logSevere("User '" + this.secSignId.getUserName() + "' found for "
          + "Azure user '" + this.oidcRequest.getClaim("username") + "'. Create normal server session.");
      
      // The profile refresh needs a user id; a SecSignID without one logs in with no update.
      if (null != this.secSignId.getUserIdId())
      {
        IdProfile idProfile;
        
        // Azure providers read the profile through GraphApiClient with the token response; other
        // providers build it from the claims held by oidcRequest.
        if (this.oidcRequest.getIdentityProvider().isAzure())
        {
          idProfile = this.buildAzureProfile();
        }
        else
        {
          idProfile = this.buildClaimsProfile();
        }
        
        this.updateProfile(idProfile);
      }
      
      String targetUrl = this.resolveTargetUrl();
      this.completeLogin(targetUrl);
    }
  }
  
  /** Creates a authenticated Assertion Consumer Service Session after the User Authorization
   *  has been completed.
   * @param targetRedirectionPath where the user should be redirected to
   * @throws IdentityBrokerException if no valid login can be obtained.
   */
  @SuppressWarnings("boxing")
  private final void completeLogin(String targetRedirectionPath) 
      throws IdentityBrokerException
  {
    ExternalUserContext sessionState = null;
    try
    {
      // Opens a new session for the external username; the cast to ExternalUserContext relies on
      // the session type code that is passed.
      sessionState =
          (ExternalUserContext) this.openSession(null, this.username, 11, false); // code 11 makes the ExternalUserContext, 7 an OidcSession
      sessionState.setIdentityProvider(this.oidcRequest.getIdentityProvider());
      sessionState.setExternUserName(username);
      // attach stores the session through the shared connection and returns the login time, which
      // is reused as the creation date of the history record.
      Date loginDate = sessionState.attach(this.dbConnection);
      
      //-- SAVE LOGIN
      SecSignIdUseDao secSignIdUseDao = new SecSignIdUseDao(this.serverContext,
          this.getRequestContext());
      // Recording the login history is best effort: a failure is only logged and the login goes
      // on.
      try
      {
        SecSignIDUse use = new SecSignIDUse();
        use.setSecSignIdId(this.secSignId.getId());
        use.setSecSignIDUseTypeId(Long.valueOf(28L));
        use.setServiceStatedAddr(this.oidcRequest.getIdentityProvider().getServiceAddress());
        use.setServiceType("OIDC");
        use.setPluginName(this.oidcRequest.getIdentityProvider().getProviderName());
        use.setBrowserIpAddr(this.getClientAddress().getHostAddress());
        use.setBrowserUserAgent(this.getRequest().getUserAgent());
        use.setCreatedDate(loginDate);
        secSignIdUseDao.insert(use, this.dbConnection);
      }
      catch (DatabaseException | ServiceException | SQLException caughtException)
      {
        Logger.logErrorWithCause(caughtException,
            "Can't set login history for OIDC login of '" + this.secSignId + "'.");
      }
      
      // set session cookie for next request
      List<SessionCookie> createdCookies = new LinkedList<SessionCookie>();
      // The new session's cookie is sent with the redirect so that the next request is recognised.
      createdCookies.add(sessionState.createSessionCookie());
      
      // perform the on-boarding if an on-boarding session is attached
      String targetPath = targetRedirectionPath;
      // With an onboarding session, the login is handed to it: begin runs only while the
      // onboarding is not completed, and then the sendredirect entry that process returns replaces
      // the computed target.
      if (this.onboardingSession != null)
      {
        if (!this.onboardingSession.isCompleted())
        {
          this.onboardingSession.begin(this.secSignId, this, this.serverContext, this.dbConnection);
        }
        targetPath = (String) onboardingSession.process(targetPath, this.dbConnection).get("sendredirect");
      }
      
      // The login handler is attached to the session after the redirect is issued; both happen
      // before handleBrokerRequest commits.
      this.redirect(targetPath, 303, createdCookies);
      if (this.oidcRequest.isGraphGroupCheck() && this.oidcRequest.getIdentityProvider().isAzure())
      {
        boolean useUrlConnection = serverContext.getServerConfig().isUseJdkUrlConnection();
        
        GraphApiClient graphApiClient = new GraphApiClient(
            this.oidcRequest.getIdentityProvider().getTenantId(),
            this.serverContext.getHttpClientConfig(),
            this.oidcRequest.getIdentityProvider().getClientId(),
            this.oidcRequest.getIdentityProvider().getClientSecret(),
            this.oidcRequest.getIdentityProvider().getAuthScope(), 
            this.tokenResponse,
            useUrlConnection);
        
        // Stores on the session a GraphApiClient built from this login's token response, only when
        // Graph group checks are on for an Azure provider.
        sessionState.setLoginHandler(graphApiClient);
      }
    }
    catch (RestException caughtException)
    {
      // Only a RestException from opening or attaching the session is handled; it becomes
      // IdentityBrokerException and keeps the cause.
      String errorMessage =
          "Could not create a identity broker session to log in a user during an identity broker login attempt. "
          + "conflicted identity broker: '" + this.oidcRequest.getIdentityProvider().getName() 
          + "' with the configured client_id " + this.oidcRequest.getIdentityProvider().getClientId()
          + "'. Error message: " + caughtException.getMessage();
      Logger.logError(errorMessage);
      throw new IdentityBrokerException(errorMessage, 6, caughtException);
    }
  }

  /**
   * OnBoarding the user in case automatic onboarding is enabled for the identity provider
   * @return {@link SecSignID} of the user who has been created or fetched from the database.
   * @throws ParseException when the profile cannot be built.
   * @throws ServiceException 
   */
  private final SecSignID onboardUser() throws ServiceException, ParseException, IdentityBrokerException, RestException
  {
    Logger.logSevere("Process an automatic Identity Broker OnBoarding call");
    // Checked again here because both creating the user and looking it up by name depend on
    // username.
    if (null == this.username)
    {
      throw new IdentityBrokerException("The automatic identity broker onboarding cannot proceed "
          + "since the username claim is null." , 6);
    }
    boolean useUrlConnection = serverContext.getServerConfig().isUseJdkUrlConnection();
    IdProfile idProfile;
    if (this.oidcRequest.getIdentityProvider().isAzure())
    {
      idProfile = this.buildAzureProfile();
    }
    else
    {
      idProfile = this.buildClaimsProfile();
    }
    
    // The provider's id serves as the organisation that the user is created in and is also the
    // scope of the lookup that follows.
    Long orgIdOfIdP = this.identityProvider.getId();
    
    try
    {
      // the user is created automatically and without user credentials
      final boolean autoCreate = true;
      // Label built from the provider name and service address; for example, name P and address A
      // give "P (A)".
      final NamedNumber onBoardingMobile =
          new NamedNumber(4, this.identityProvider.getProviderName()
              + " (" + this.identityProvider.getServiceAddress() + ")");

      // Creates the user without credentials; username is passed both as the new name and again in
      // a later argument.
      new UserIdManager(this.serverContext, this.getRequestContext()).createSecSignIdUser(this.username,
          null,
          orgIdOfIdP, // IdP where the user shall be onboarded
          idProfile, // input data for user onboarding
          autoCreate,
          null,
          this.username,
          onBoardingMobile,
          this.dbConnection);
      
      // find the user
      this.secSignId = new PasswordService(this.serverContext, this.getRequestContext())
          .findByUsername(this.username, orgIdOfIdP, true, this.dbConnection);

      // set status to active if creation succeeded
      UserStatusService userStatusService = new UserStatusService(this.serverContext, this.getRequestContext());
      try
      {
        // set status to active
        UserStatus userStatus = userStatusService.getStatusForUser(this.dbConnection, this.secSignId.getUserIdId());
        // An activation failure is only logged, so onboarding still returns the user even if its
        // status is unchanged.
        userStatusService.applyStatus(this.dbConnection, userStatus, 1L,
            "SecSign ID Create/SAML Login", this.secSignId.getUserIdId(), null);
      }
      catch (SQLException | ServiceException | DatabaseException caughtException)
      {
        Logger.logStackTrace(caughtException);
        Logger.logError("Can't set user to active for first OIDC login of '" + this.secSignId + "'.");
      }

      // check if parent OrgUnit exists
      boolean parentOrgUnitExists = OrgDao.hasParentOrg(this.identityProvider.getId());
      // With a parent organisation, access is granted through user types (contingents); without
      // one, through group roles taken from the configured auto groups.
      if (parentOrgUnitExists)
      {
        try
        {
          // Graph mapping comes first. For the first configured Azure group that the user belongs
          // to and that has mapped user types, one type is assigned and the method returns at
          // once, skipping the auto types below.
          if (this.oidcRequest.isGraphGroupCheck()
              && this.oidcRequest.getIdentityProvider().isAzure())
          {
            GraphApiClient graphApiClient = new GraphApiClient(this.identityProvider.getTenantId(),
                this.serverContext.getHttpClientConfig(), this.identityProvider.getClientId(),
                this.identityProvider.getClientSecret(), this.identityProvider.getAuthScope(),
                this.tokenResponse, useUrlConnection);

            ExternalUserGroupDao externalUserGroupDao = DaoFactory.getDao(ExternalUserGroupDao.class);
            List<ExtUserTGroup> azureGroups =
                externalUserGroupDao.listAzureGroups(this.identityProvider.getOrgId(), this.dbConnection);
            for (ExtUserTGroup azureGroup : azureGroups)
            {
              List<String> memberGroups = Arrays.asList(graphApiClient.getMemberGroupNames(this.username));
              for (String memberGroup : memberGroups)
              {
                if (azureGroup.getName().equals(memberGroup))
                {
                  List<CntngntUserType2> userTypes = DaoFactory.getDao(UserTypeGroupMappingService.class)
                      .listByGroup(azureGroup.getId(), this.dbConnection);
                  // Only the first mapped user type is assigned; for example, a group mapped to
                  // types T1 and T2 gives T1.
                  if (!userTypes.isEmpty()) // entry exists so user goes into group
                  {
                    // enable contingent
                    UserContingentManager contingentService = ServiceLocator.getInstance().getService(UserContingentManager.class);
                    contingentService.assignUserType(this.secSignId.getUserIdId(), this.secSignId,
                        userTypes.get(0).getId(), new Date(), this.getOrgId3());
                    return this.secSignId;
                  }
                }
              }
            }
          }
          
          // Reached when Graph checks are off or no group matched; every configured auto type is
          // then assigned in turn.
          OidcAutoTypeDao oidcAutoTypeDao =
              new OidcAutoTypeDao(this.serverContext, getRequestContext());
          List<OidcAutoType> findAutoTypes =
              oidcAutoTypeDao.findAutoTypes(this.identityProvider.getOrgId(), this.getOrgId3(), this.dbConnection);
          for (OidcAutoType type : findAutoTypes)
          {
            ServiceLocator.getInstance().getService(UserContingentManager.class)
                .assignUserType(this.secSignId.getUserIdId(), this.secSignId,
                    type.getId(), new Date(), this.getOrgId3());
          }
        }
        catch (SignerActionException caughtException)
        {
          // no contingent
          throw new RestException("The contingents are exhausted. Please contact your administrator");
        }
        catch (SQLException | ParseException | ServiceException caughtException)
        {
          // Other failures while assigning types are only logged, and the user stays created
          // without them.
          Logger.logErrorWithCause(caughtException, "Error updating auto types for OIDC IdP");
        }
      }
      else
      {
        try
        {
          String[] assignedGroups; // group of users to be assigned
          OidcAutoGroupDao oidcAutoGroupDao =
              new OidcAutoGroupDao(this.serverContext, this.getRequestContext());
          List<OidcAutoGroup> oidcAutoGroups =
              oidcAutoGroupDao.findAutoGroups(this.identityProvider.getOrgId(), this.getOrgId3(), this.dbConnection);
          assignedGroups = new String[oidcAutoGroups.size()];
          // enter the group names in assignedGroups
          int groupIndex = 0;
          // Each auto group must resolve to a group whose name is not Anonymous, ignoring case. A
          // single such group aborts with RestException, so the array is completely filled once
          // the loop ends.
          for (OidcAutoGroup oidcAutoGroup : oidcAutoGroups)
          {
            GenericUserGroupDao genericUserGroupDao = new GenericUserGroupDao(this.serverContext,
                this.getRequestContext());
            try
            {
              GenericUserGroup genericUserGroup =
                  genericUserGroupDao.findById(oidcAutoGroup.getGenericUserGroupId(), this.dbConnection);
              if (!genericUserGroup.getName().equalsIgnoreCase("Anonymous"))
              {
                assignedGroups[groupIndex] = genericUserGroup.getName();
                groupIndex++;
              }
              else
              {
                throw new RestException("Cannot update users of usergroup 'Anonymous'"
                    + " since this group represents users that are anonymous.", 403);
              }
            }
            catch (SQLException caughtException)
            {
              throw new RestException(
                  "User groups of SecSign ID cannot be updated: " + caughtException.getMessage(),
                  500, caughtException);
            }
          }
          // add the SecSignID into UserRole
          PasswordService secSignIdBl = new PasswordService(this.serverContext, getRequestContext());
          UserRoleDao userRoleDao = new UserRoleDao(this.serverContext,
              this.getRequestContext());
          try
          {
            // Looks up the user id again by name within the request's organisation, then saves the
            // collected group names as the user's roles.
            long userId = secSignIdBl.getUserIdIdByName(this.secSignId.getUserName(), this.getOrgId3(),
                this.dbConnection);
            UserRoleRequest userRoleRequest = new UserRoleRequest();

            userRoleRequest.setUserIdId(userId);
            userRoleRequest.setGroupNames(assignedGroups);

            try
            {
              userRoleDao.save(this.dbConnection, userRoleRequest);
            }
            catch (SQLException | MaxLengthException | ServiceException caughtException)
            {
              throw new RestException(
                  "User groups of SecSign id cannot be updated: " + caughtException.getMessage(),
                  500, caughtException);
            }
          }
          catch (SQLException | ServiceException caughtException)
          {
            throw new RestException(
                "User groups of SecSign id cannot be updated: " + caughtException.getMessage(),
                500, caughtException);
          }
        }
        catch (SQLException | DatabaseException caughtException)
        {
          // Database errors while listing the auto groups are only logged, so the user stays
          // created without roles.
          Logger.logErrorWithCause(caughtException, "Error updating auto groups for OIDC IdP");
        }
      }
    }
    catch (DatabaseException | SQLException caughtException)
    {
      // Database errors during creation or lookup abort onboarding; handleBrokerRequest then rolls
      // back the user creation.
      throw new IdentityBrokerException( "Could not find the authenticated "
          + "SecSign ID in the database for IdP initiated OIDC Identity Broker: "
          + caughtException.getMessage(), 6);
    }

    return this.secSignId;
  }
  
  /**
   * Finds the SecSignID for this.username, first by external person data within the request's
   * organisation, then by plain user name. The result is stored in the secSignId field and
   * returned, and it is null when neither lookup matches. Database failures in the name lookup
   * become IdentityBrokerException.
   */
  private final SecSignID findSecSignId()
      throws IdentityBrokerException, ServiceException
  {
    PasswordService secSignIdBl = new PasswordService(this.serverContext,
        this.getRequestContext());
    
    SecSignID[] secSignIds = null;
    // The external-data lookup is skipped when username has no text.
    if (StringUtil.hasText(this.username))
    {
      secSignIds = secSignIdBl
          .findByExtPersonData(this.username, 11, 
                 this.getOrgId3(), this.dbConnection);
    }
    
    if (secSignIds != null)
    {
      // When an array is returned, its first element is taken.
      this.secSignId = secSignIds[0];
    }
    
    if (this.secSignId == null)
    {
      Logger.logSevere("No SecSign ID with external GUID '" + this.username + "' found. Will look for "
          + "a SecSign ID with this name.");
      
      // The fallback service is built with a null request context, unlike the one above.
      secSignIdBl = new PasswordService(serverContext, null);
      try
      {
        this.secSignId = secSignIdBl.findByUsername(
            this.username,
            this.getOrgId3(),
            false,
            this.dbConnection);
      }
      catch (SQLException | ServiceException caughtException)
      {
        String errorMessage =
            "Could not create a identity broker session during an identity "
            + "broker interactive onboarding attempt. "
            + "Could not check in the database whether a SecSign ID '"
            + this.username + "' exists: "
            + caughtException.getMessage();
        Logger.logErrorWithCause(caughtException, errorMessage);
        throw new IdentityBrokerException(errorMessage, 6);
      }
    }
    return this.secSignId;
  }
  
  /**
   * Decides whether the user may log in by group. It returns true when the provider configures no
   * groups claim. For Azure providers with Graph checks it asks GraphApiClient, and non-Azure
   * providers with Graph checks are accepted. Otherwise the comma-separated required groups are
   * matched against the groups claim. Graph failures become AuthenticationException.
   */
  private final boolean checkGroupMembership()
      throws AuthenticationException
  {
    // Check fragment for the non-empty "groupsClaim" parameter
    if (this.oidcRequest.getIdentityProvider().getGroupsClaim() == null)
    {
      return true; // groups are not limited
    }
    
    // Look for the groups this user belongs to
    String requiredGroup = this.oidcRequest.getIdentityProvider().getGroupsClaim();
    
    if (StringUtil.hasText(this.username))
    {
      Logger.logInfo("Found username '" + this.username
          + "' in identity broker claims.");
    }
    else
    {
      Logger.logWarning("Did not find field 'username' in identity broker claims: "
          + this.oidcRequest.getClaims());
    }
    
    boolean useUrlConnection = serverContext.getServerConfig().isUseJdkUrlConnection();
    
    boolean memberOfGroup = false;
    if (this.oidcRequest.isGraphGroupCheck())
    {
      if (this.oidcRequest.getIdentityProvider().isAzure())
      {
        // This path also sets the identityProvider field, which the client settings below are read
        // from.
        this.identityProvider = this.oidcRequest.getIdentityProvider();
        
        GraphApiClient graphApiClient = new GraphApiClient(this.identityProvider.getTenantId(),
            this.serverContext.getHttpClientConfig(),
            this.identityProvider.getClientId(), this.identityProvider.getClientSecret(),
            this.identityProvider.getAuthScope(), this.tokenResponse, useUrlConnection);
        
        try
        {
          // The group name is resolved to an id first, because membership is checked by id.
          String groupId = graphApiClient.getGroupIdByName(requiredGroup);
          memberOfGroup = graphApiClient.isUserMemberOfGroup(this.username, groupId);
        }
        catch (ParseException|AuthenticationException|ServiceException caughtException)
        {
          String errorMessage = "Could not check if the user '" + this.username 
              + "' is member of the group '" + requiredGroup + " in Azure: "
              + caughtException.getMessage();
          throw new AuthenticationException(
              errorMessage,
              1,
              caughtException);
        }
      }
      else
      {
        // When Graph checks are on but the provider is not Azure, every user is accepted.
        memberOfGroup = true;
      }
    }
    else
    {
  
      String groups = this.oidcRequest.getClaim("groups");
      
      // Any one required group is enough. For example, required "a,b" and a groups claim of "c,b"
      // match on b. Comparison is exact with no trimming, so "c, b" does not match, and a missing
      // groups claim never matches.
      String[] requiredGroups = requiredGroup.split(",");
      
      // Loop through group list
      if (groups != null)
      {
        for (String strRequiredGroup : requiredGroups)
        {
          String[] membershipsData = groups.split(",");
          
          for (String membership : membershipsData)
          {
            if (membership.equals(strRequiredGroup))
            {
              memberOfGroup = true;
              // break leaves only the inner loop; the outer loop goes on, but memberOfGroup stays
              // true.
              break;
            }
          }
        }
      }
    }
    
    if (memberOfGroup)
    {
      Logger.logNotice("The user '" + this.username
          + "' is member of the group '" + requiredGroup
          + " in Azure required for login.");
      return true;
    }
    else
    {
      Logger.logError("The user '" + this.username
          + "' is NOT member of the group '" + requiredGroup
          + " in Azure required for login.");
      return false;
    }
  }
  
  /**
   * Finishes onboarding. It loads the session named by the secsign-sessionid token, opens a fresh
   * login session for its external user name, attaches it, ends the old session, and redirects
   * with the new cookie to secsign-target-path. A missing session or a RestException becomes
   * IdentityBrokerException.
   */
  private final void handleOnboardingDone()
      throws IdentityBrokerException
  {
    Logger.logSevere("Processing an OpenID-IdentityBroker-Onboarding-Done call.");
    
    // take session id
    String token = this.getSessionToken("secsign-sessionid");
    
    // checks whether the session is valid
    ServerSession serverSession = this.loadActiveSession(token, true);
    if (serverSession == null)
    {
      throw new IdentityBrokerException(
          "OpenID Connect Identity Broker onboarding done "
          + "request did not find the session.",
          6);
    }
    
    // Cast without a check, so the loaded session must be an ExternalUserContext.
    ExternalUserContext idpContext = (ExternalUserContext) serverSession;
    String externalUserName = idpContext.getExternUserName();
    
    try
    {
      ServerSession loginSession = this.openSession(
          null,
          externalUserName, 
          11, // as in completeLogin
          false);
      
      // The new session is attached before the old one is ended, so the user always holds at least
      // one live session.
      loginSession.attach(this.dbConnection);
      
      //finally terminate the IDP session completely
      idpContext.endSession(); 
      
      // The target comes straight from the parameter, with none of the fallbacks that
      // resolveTargetUrl applies.
      this.redirect(
          this.requestParams.getStringParam("secsign-target-path"), 
          303, 
          CollectionUtils.toList(new SessionCookie[]{loginSession.createSessionCookie()}));
      
      return;
    }
    catch (RestException caughtException)
    {
      String errorMessage = "Open ID Identity Broker OnBoarding Done Call "
          + "encountered an error: "+ caughtException.getMessage();
      Logger.logError(errorMessage);
      throw new IdentityBrokerException(
          errorMessage, 2);
    }
  }

  /**
   * Links the current external session to the SecSignID named by the secsignid parameter. It opens
   * a session for that name carrying the external user name, creates a login session and calls
   * completeLogin. A failed lookup or session creation ends the current session and adds a new
   * session id cookie before throwing; an unknown name ends with ServiceException.
   */
  private final void handleEnrollment()
          throws IdentityBrokerException, ServiceException
  {
    Logger.logSevere("Processing an IdentityBroker-Enrollment call.");

    PasswordService secSignIdBl = new PasswordService(this.serverContext, null);

    ServerSession serverSession = getCurrentSession();
    if (serverSession == null)
    {
      throw new IdentityBrokerException(
              "OpenID Connect Identity Broker onboarding done "
                      + "request did not find the session.",
              6);
    }
    ExternalUserContext idpContext = (ExternalUserContext) serverSession;
    String externalUserName = idpContext.getExternUserName();
    // A missing parameter becomes an empty name, so the lookup still runs with it.
    String secSignIdName = this.getRequestParam("secsignid");
    if (secSignIdName == null)
    {
      secSignIdName = "";
    }

    SecSignID secSignID;
    try
    {
      secSignID = secSignIdBl.findByUsername(
              secSignIdName,
              this.getOrgId3(),
              false,
              this.dbConnection);
    }
    catch (SQLException | ServiceException caughtException)
    {
      Logger.logStackTrace(caughtException);
      // On a database failure the current session is ended and a cookie from createSessionIdCookie
      // is added before the exception propagates.
      serverSession.endSession();
      this.addCookie(ServerSession.createSessionIdCookie());
      throw new IdentityBrokerException("Could not connect to database to find SecSign ID user."
              , 6);
    }

    if (secSignID != null)
    {
      Logger.logSevere("Creating an authentication session for "
              + "SecSign ID '" + secSignIdName + "' in an Identity Broker"
              + " authorization request call.");

      ExternalUserContext sessionState;
      try
      {
        // Passes true as the last argument, where completeLogin and handleOnboardingDone pass
        // false.
        sessionState = (ExternalUserContext) this.openSession(
                null,
                secSignIdName, 11, // as in completeLogin
                true);
        sessionState.setExternUserName(externalUserName);
        serverSession = this.createLoginSession(sessionState, secSignIdName, "SecSign ID Server",
                AppUrls.getBaseUrlByOrgId(this.getOrgId3()), "SecSign ID IdentityBroker", "SecSign ID Server", true,
                true, this.dbConnection);

      }
      catch (RestException restException)
      {
        Logger.logStackTrace(restException);
        Logger.logError("OpenID Connect Identity Broker request "
                + "failed to create a log-in session for "
                + "SecSign ID=" + "'" + secSignIdName + "'"
                + ": " + restException.getMessage());
        serverSession.endSession();
        this.addCookie(ServerSession.createSessionIdCookie());
        throw new IdentityBrokerException(
                "Could not link the extern user '" + externalUserName
                        + "' to the SecSignId '" + secSignIdName + "'."
                , 6);
      }

      this.completeLogin(new LoginErrorPage(this, this.dbConnection).render().toString());

      return;
    }
    else
    {
      Logger.logSevere("SecSign ID '" + secSignIdName + "' does not exists.");
      throw new ServiceException("There is no user account for you. "
              + "Please contact the administrator for further help.");
    }
  }
  
  /**
   * Attaches the current external session through the shared connection and redirects to
   * secsign-target-path with that session's cookie. No session, or a RestException, ends in
   * IdentityBrokerException.
   */
  private final void handleAuthorizeDone()
          throws IdentityBrokerException
  {
    Logger.logSevere("Processing an IdentityBrokerAuthorize Done call.");
    
    ServerSession serverSession = getCurrentSession();
    if (serverSession == null)
    {
      throw new IdentityBrokerException(
              "OpenID Connect Identity Broker Authorize done "
                      + "request did not find the session.",
              6);
    }
    ExternalUserContext idpContext = (ExternalUserContext) serverSession;
    try
    {
      idpContext.attach(this.dbConnection);
      
      this.redirect(
          this.requestParams.getStringParam("secsign-target-path"), 
          303, 
          CollectionUtils.toList(new SessionCookie[]{idpContext.createSessionCookie()}));
      
      return;
    }
    catch (RestException restException)
    {
      Logger.logStackTrace(restException);
      Logger.logError("OpenID Connect Identity Broker request "
              + "failed to create a log-in session for "
              + "SecSign ID=" + "'" + idpContext.getLoginIdentifier() + "'"
              + ": " + restException.getMessage());
      throw new IdentityBrokerException( 
              "Could not Log in User '"+ idpContext.getLoginIdentifier() + "' "
              + "during OpenID Connect Identity Broker Authorize done "
              + "request.", 6);
    }
  }
  
  /**
   * Logs out a provider session. When the session id token resolves to an ExternalUserContext, it
   * ends that session and redirects to the provider's logout URL, or to "/" when there is none.
   * Any other or missing session is redirected to the organisation's base URL without ending
   * anything.
   */
  private final void handleLogout()
      throws IdentityBrokerException
  {
    Logger.logSevere("Processing an IdentityBroker Logout call.");
    
    // take session id
    String token = 
        this.getSessionToken("secsign-server-session-id");
        
    ServerSession serverSession = this.loadActiveSession(token, false);
    
    // first check if there was a Login with that session first
    if (serverSession instanceof ExternalUserContext)
    {
      Long manualTlsAuthId = this.getOrgId3();
      Logger.logSevere("Session in IdentityBroker Logout Call is IdentityBrokerSession");
      
      String fragments = this.requestPath.getPath().substring(
          "OpenIDIdentityBrokerLogout/".length());
      this.oidcRequest = new OidcRequest(fragments, manualTlsAuthId);
      
      // Falls back to "/" when the provider has no logout URL.
      String logoutUrl = StringUtil.defaultIfNull(this.oidcRequest.getLogoutUrl(this.dbConnection), "/");
      
      // The session is ended only after the logout URL has been resolved, and the redirect
      // follows.
      serverSession.endSession();
      
      this.redirect(logoutUrl, 303, null);
      
      return;
    }
    
    this.redirect(
        AppUrls.getBaseUrlByOrgId(this.getOrgId3()), 
        303, null);
    
    // Logged after the redirect has been issued, so the browser lands on the base URL either way.
    Logger.logWarning(
        "Abort Logout process due to having no active "
        + "Identity broker Session.");
  }
  
  /**
   * Routes to one handler by request path after checking the licence. Without the OIDC IdP licence
   * it only logs and returns, so no handler runs and the request commits. A path that matches none
   * of the checks is also ignored.
   */
  private final void dispatchRequest() 
      throws ServiceException, 
             IdentityBrokerException, 
             AuthenticationException, 
             ParseException, IOException, 
             RestException
  {
    if (!this.serverContext.getLicence().isOidcIdpEnabled())
    {
       Logger.logError("Using an OIDC IdP is not enabled in the license file.");
       return;
    }
    // Must be set before the handlers that read parameters from it.
    this.requestParams = this.getRequest();
    // The first matching path check wins, so the order matters only when a path satisfies more
    // than one check.
    if (this.requestPath.isOpenIdBrokerAuthorization())
    {
      this.startAuthorization();
    }
    else if (this.requestPath.isOpenIdBrokerLogin())
    {
      this.handleLoginCallback();
    }
    else if (this.requestPath.isOpenIdBrokerOnBoardingDone())
    {
      this.handleOnboardingDone();
    }
    else if (this.requestPath.isIdentityBrokerEnrollment())
    {
      this.handleEnrollment();
    }
    else if (this.requestPath.isIdentityBrokerAuthorizeDone())
    {
      this.handleAuthorizeDone();
    }
    else if (this.requestPath.isOpenIdBrokerLogout())
    {
      this.handleLogout();
    }
  }
  
}
