package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;
import java.net.HttpURLConnection;
import java.sql.SQLIntegrityConstraintViolationException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.jetbrains.annotations.NotNull;
import welroren.bo.Contact;
import welroren.bo.ContactType;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.mobile.bo.LoginType;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.MobileDeviceType;
import welroren.mobile.bo.PaymentUserInfo;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.mobile.bo.SecSignIDUse;
import welroren.mobile.bo.TransRelHstry;
import welroren.pintan.bo.PinTanAdmin;
import welroren.secpki.bo.IdentifiedUser;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.ExtPersDatShadow;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.IdProfile;
import welroren.user.bo.IdProfileShadow;
import welroren.user.bo.Person;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserContingent;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserId;
import welroren.user.bo.UserRole;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;
import welroren.user.bo.UserStatusShadow;
import welroren.user.bo.UsrCntngntAssign;
import welroren.user.bo.VisibilityType;

/**
 * REST resource for SecSign IDs below <em>/rest/v1/SecSignId</em>: reading user details and the list of
 * SecSign IDs, updating SecSign IDs and deleting SecSign IDs, soft keys and certificates.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class SecSignIdRestResource extends UserResource
{
	
	/**
	 * The path to access this resource relative to the application context.
	 */
	public static String resourcePath = "/rest/v1/SecSignId";
	
	
	// names of the sub resources
	private static final String[] subResourceNames2 =
    { "secsignid", "restoration", "groups", "usergroups", "fido", "smartcard", "password", "devices", "person", "idprofile", "shippingaddress", "extdata", "status", "statistics", "history", "pwdstatistics", "bbs", "totp", "password", "certificate", "signunits", "sigimages", "usercontingent", "dltgraceperiod", "paymentinf" };
	private boolean admin;
	
   private boolean blockMobDevice;
   private boolean canUnblockDevices;
   private IdProfileConf idProfileConf;

   private static final String[] userDetailsExtIdentifierMethods = {"welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber"};
   private static final String[] userDetailsExtMethods = ArrayUtils.combine(userDetailsExtIdentifierMethods, new String[] {
      "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData"});
   private UserConfig userConfig;

   // rights for reading the external user details, including the personal data
   private static String[] extUserDetailsRights = { "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber" };

   // rights for reading the external user details without the personal data
   private static String[] extUserDetailsRightsWithoutPersonalData = { "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN",
         "welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber" };

   /**
    * Returns the path of the given sub resource of this resource in lower case.
    */
   public static String getSubResourcePath(final Object subResource)
   {
      // A null sub resource gives the resource path with a trailing slash. For example, "Status"
      // gives "/rest/v1/SecSignId/status".
      return resourcePath + "/" + Objects.toString(subResource, "").toLowerCase();
   }
	
	/**
	 * Registration requests of a new user and requests with info parameters need no login as long as no
	 * SecSign ID exists yet.
	 */
	@Override public boolean requiresLogin(final Connection conn)
	{
		// A registration has no URL parameters, while an activation of an existing user has both
		// info and URL parameters. The counts are only queried for these two cases.
		final boolean unknownNewUser = isUpdateRequest() && !hasUrlParams();
		final boolean existingUserActivation = hasInfoParams() && hasUrlParams();

		if(unknownNewUser || existingUserActivation)
		{
			final long totalUserCount = countSecSignIds(conn);
			final long activeUserCount;
			try
			{
				activeUserCount = countActiveSecSignIds(conn);
			}
			catch (final RestException e)
			{
				// The count cannot be read, so the login stays required.
				Logger.logStackTrace(e);
				return loginRequired;
			}

			// Login is dropped only while neither a SecSign ID nor an active one exists.
			if(totalUserCount < 1 && activeUserCount < 1)
			{
				// With no IDs yet, an activation asking for a QR code, or any request asking for
				// exist or totpallowed, needs no login.
				if((existingUserActivation && hasRequestParam("createqrcode")) || hasRequestParam("exist") || hasRequestParam("totpallowed"))
				{
					loginRequired = false;
				}
				else if(unknownNewUser)
				{
					loginRequired = false;
				}
			}
			else if(existingUserActivation && hasRequestParam("totpallowed"))
			{
				loginRequired = false;
			}
		}

		// If no branch cleared it, the inherited flag is returned unchanged.
		return loginRequired;
	}

	@Override public boolean isSessionActive()
	{
		// Without a current user, no session counts as active.
		if (serverSession != null)
		{
			return serverSession.isActive();
		}
		else
		{
			return false;
		}
	}

	@Override protected String[] getInfoParamNames()
	{
		return subResourceNames2;
	}

	
	
	/**
	 * Handles all GET requests for this resource.<br>
	 * Calls getSecSignIdInfo(username, context, conn) to get status information of a SecSign ID.
	 * 
	 */
	@Override protected void handleRequest(final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException
	{
		// The admin flag and user config are refreshed on every request before any branch runs.
		this.admin = UserRoleUpdater.isSysAdminMember(serverSession, conn);
      userConfig = loadUserConfig(getOrgId3(), context);
		// Two parameters are an external key type (guid, eppn or extpersonid, in any case) and its
		// value.
		if( getParamCount() == 2 )	// get the userdetails by guid, eppn or extpersonid
		{
			//get username to this param
			SecSignID[] secsignids;
			final PasswordService secSignIdBl = new PasswordService(context, getRequestContext());

			if (getParamAt(0).equalsIgnoreCase("guid"))
			{
				secsignids = secSignIdBl.findByExtGuid(getParamAt(1), this.getOrgId3(), conn);
			}
			else if(getParamAt(0).equalsIgnoreCase("eppn"))
			{
				secsignids = secSignIdBl.findByExtEppnShibboleth(getParamAt(1), this.getOrgId3(), conn); 
			}
         else if (getParamAt(0).equalsIgnoreCase("extpersonid"))
         {
            secsignids = secSignIdBl.findByExtPersonId(getParamAt(1), this.getOrgId3(), conn);
         }
			else
			{
				throw unknownParameter();
			}

			// No match gives 404.
			if (secsignids == null || secsignids.length < 1)
			{
				throw new RestException("A SecSign ID could not be found via " + getParamAt(0) + " with value " + getParamAt(1) + ".", 404);
			}
			SecSignID secSignId;
			// Several IDs can share one external key. The active one is chosen, and if none is
			// active the request fails with 409 instead of picking one at random.
			if (secsignids.length > 1)
			{

				final SecSignID activeId = new UserStatusService(context, getRequestContext()).findActiveSecSignId(secsignids, conn);
            if( activeId == null )
            {
               throw new RestException("Found " + secsignids.length + " SecSign IDs via " + getParamAt(0) + " with value " + getParamAt(1) + ".", 409);
            }
            else
            {
               secSignId = activeId;
            }
			}
			else
			{
				secSignId = secsignids[0];
			}


			Logger.logSevere("Getting User Details for SecSign ID " + secSignId.getUserName());

			
			result = getUserDetails(secSignId, context, conn );	// add return map to body
		}
		else if ( getParamCount() == 1 )
		{
			// One parameter is the user name, and no parameters return the list.
			result = getSecSignIdInfo( getParamAt(0), context, conn );	// add return map to body
		}
		else if ( getParamCount() == 0 )
		{
			result = getSecSignIdList( context, conn);
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	/**
	 * Handles all update requests for this resource.<br>
	 * If no SecSign ID exists yet, the first SecSign ID is created. Otherwise the following paths are supported:
	 * <ul>
	 * <li>.../SecSignId/USERNAME?update=ACTION: Update the SecSign ID according to the given action.</li>
	 * <li>.../SecSignId/guid/GUID?lock=true: Unlock the SecSign ID with the given guid.</li>
	 * <li>.../SecSignId/extpersonid/PERSONID?update=ACTION: Update the SecSign ID with the given external person id.</li>
	 * <li>.../SecSignId/USERNAME/status: Update the status of the SecSign ID.</li>
	 * <li>.../SecSignId/USERNAME/password[/reset|/update]: Reset or update the password of the SecSign ID.</li>
	 * <li>.../SecSignId/USERNAME/extguid: Update the external GUID of the SecSign ID.</li>
	 * <li>.../SecSignId/USERNAME/extpersonid: Update the external person id of the SecSign ID.</li>
    * <li>.../SecSignId/USERNAME/extcustomerid: Update the external customer id of the SecSign ID.</li>
	 * <li>.../SecSignId/USERNAME/extdata: Update the external data of the SecSign ID.</li>
	 * </ul>
	 * Without URL parameters the request parameters <em>sbduser</em>, <em>usergroup</em> and <em>org</em> are evaluated.
	 * 
	 */
	@Override protected void handleUpdate(final RequestContext context, final Connection conn) throws SQLException,
			ServiceException, RestException
	{
		// While no SecSign ID exists at all, any update creates the first one. This happens before
		// the session check, so no current user is needed, and URL parameters are rejected.
		final boolean certificateUserRegistration =  countActiveSecSignIds(conn) < 1 && countSecSignIds(conn) < 1;
		if (certificateUserRegistration)
		{
			if (hasUrlParams())
			{
				throw wrongParameterCount();
			}
			else
			{
				result = createFirstUserSecSignId(context, conn);
				return;
			}
		}

		// Without a session, only a log entry is written. The admin flag is not updated on this
		// path.
		if (serverSession == null)
		{
			Logger.logError("Session is null in processPost of SecSign ID REST request.");
		}
		else
		{
			this.admin = UserRoleUpdater.isSysAdminMember(serverSession, conn);
		}

		if (hasUrlParams())
		{
			if (getParamCount() == 2 || getParamCount() == 3 || getParamCount() == 4 )
			{
				if (getParamAt(0).equalsIgnoreCase("guid"))
				{
					// The GUID path only unlocks. A missing lock parameter parses as false, so
					// anything but lock=true is rejected.
					final String lock = getRequestParam(new String[] { "lock" });
					if (!Boolean.parseBoolean(lock))
					{
						throw unknownPostedValue("lock");
					}

					updateStatusByGuid(getParamAt(1), context, conn);
				}
				else if (getParamAt(0).equalsIgnoreCase("extpersonid"))
			    {
				   final String value = getParamAt(1);

			      final SecSignID[] secsignids = new PasswordService(context, getRequestContext()).findByExtPersonId(value, this.getOrgId3(), conn);

	            if (secsignids == null || secsignids.length < 1)
	            {
	               throw new RestException("A SecSign ID could not be found via " + getParamAt(0) + " with value " + value + ".", 404);
	            }

	             SecSignID secSignId;

	            // This uses the same resolution rule as GET: a single match is used directly,
	            // otherwise the active match, otherwise 409.
	            if (secsignids.length > 1)
	            {
	               final SecSignID activeId = new UserStatusService(context, getRequestContext()).findActiveSecSignId(secsignids, conn);
                  if( activeId == null )
                  {
                     throw new RestException("Found " + secsignids.length + " SecSign IDs via " + getParamAt(0) + " with value " + value + ".", 409);
                  }
                  else
                  {
                     secSignId = activeId;
                  }
	            }
	            else
	            {
	               secSignId = secsignids[0];
	            }
	            
	            this.updateUser(secSignId.getUserName(), context, conn);
				}
				else
				{
					// All three path parts are lowered, so user names and method names match
					// case-insensitively.
					final String username = getParamAt(0).toLowerCase();
					final String methodName = getParamAt(1).toLowerCase();
					final String actionName = getParamCount()  == 3 ? getParamAt(2).toLowerCase() : null;

					switch (methodName)
					{
						case "status":
							updateStatus(username, context, conn);
							break;

						case "password":
							if (actionName == null)
							{
								result = updatePassword(username, context, conn);
							}
							else if ("reset".equals(actionName))
							{
								// Only type=otp, in any case, gives a temporary reset. Any other
								// type, or none, is a normal reset.
								if("otp".equalsIgnoreCase(getRequestParam(new String[] { "type" })))
								{
									result = resetPasswordTemporary(username, context, conn);
								}
								else
								{
									result = resetPassword(username, context, conn);
								}
							}
							// An action other than reset or update leaves the body unchanged.
							if ("update".equals(actionName))
							{
								result = updatePassword(username, context, conn);
							}
							break;

						case "extguid":
							updateExtGuid(username, context, conn);
							break;

						case "extpersonid":
							updateExtPersonId(username, context, conn);
							break;

                  case "extcustomerid":
                     updateExtCustomerId(username, context, conn);
                     break;

						case "extdata":
							updateExtData(username, context, conn);
							break;
						default:
							throw unknownParameter();
					}
   			}
			}
			else
			{
				// With one parameter, or more than four, the first one is taken as the user name
				// and the action comes from the update parameter.
				updateUser(getParamAt(0), context, conn);
      }
		}
		else
		{
			// check if nothing was passed as url param and only request params were set.
			if(hasRequestParam("sbduser"))
			{
				// create sbd user
				this.result = createSbdUser(context, conn);
			}
			else if(hasRequestParam("usergroup") || hasRequestParam("org"))
			{
				Long usrGrpId = null;
				final String usrGrpIdStr = getRequestParam(new String[] { "usergroup" });
				if(StringUtil.hasText(usrGrpIdStr))
				{
					// parse value
					try
					{
						// A non-numeric value is rejected with 400 rather than ignored.
						usrGrpId = Long.valueOf(usrGrpIdStr);
					}
					catch(final NumberFormatException e)
					{
						throw new RestException("No valid usergroup id specified: " + e.getMessage(), 400, e);
					}
				}
				
				Long orgId = null;
				final String orgIdStr = getRequestParam(new String[] { "org" });
				if(StringUtil.hasText(orgIdStr))
				{
					// parse value
					try
					{
						orgId = Long.valueOf(orgIdStr);
					}
					catch(final NumberFormatException e)
					{
						throw new RestException("No valid org id specified: " + e.getMessage(), 400, e);
					}
				}
				
				// One of the two ids is enough. For example, usergroup=12 without org gives
				// usrGrpId 12 and orgId null.
				if(usrGrpId == null && orgId == null)
				{
					throw new RestException("Neither org id nor usergroup specified for admin/internal user", 400);
				}
				
				this.result = createAdminSecSignId(orgId, usrGrpId, context, conn);
			}
			else
			{
				// With neither URL parameters nor special request parameters, a new SecSign ID is
				// created.
				this.result = getUserList(context, conn);
			}
		}
	}
	
	private final void updateUser(final String userName, final RequestContext context, final Connection conn) throws RestException, ServiceException, SQLException
	{
		// Without an update parameter there is no action, and the request is rejected.
		final String updateAction = getRequestParam(new String[] { "update" });
		if (updateAction == null)
		{
			throw unknownPostedValue("update");
		}

		// Actions are matched in lower case, so "PwdReset" and "pwdreset" are equal.
		switch (updateAction.toLowerCase())
		{
			case "migration":
				this.result = migrateSecSignId(userName, context, conn);
				break;
			case "status":
				updateStatus(userName, context, conn);
				break;
			case "restoration":
				this.result = enableRestoration(userName, context, conn);
				break;
			case "groups":
				updateUserGroups(loadSecSignId(userName, context, conn).getUserIdId(), context, conn);
				break;
			case "cntngntusertypeid":
				updateContingentType(userName, context, conn);
				break;
			case "idprofile":
				updateIdProfile(userName, context, conn);
				break;
			case "sendconfirmmail":
				sendMailConfirmation(userName, context, conn);
				break;
			case "confirmmail":
				// The flag order is mail, mobile phone number, landline number, and exactly one is
				// set per action.
				setVerifiedFlags(userName, true, false, false, context, conn);
				break;
			case "sendconfirmsms":
				sendSmsConfirmation(userName, context, conn);
				break;
			case "confirmmobilephonenr":
				setVerifiedFlags(userName, false, true, false, context, conn);
				break;
			// A voice call confirmation is always rejected, in the same way as an unknown action.
			case "voicecallconfirm":
				throw unknownPostedValue("update");
			case "confirmlandlinenr":
				setVerifiedFlags(userName, false, false, true, context, conn);
				break;
			case "pwd":
				this.result = updatePassword(userName, context, conn);
				break;
			case "pwdreset":
				this.result = resetPassword(userName, context, conn);
				break;
			case "logintype":
				checkAndUpdateLoginType(userName, context, conn);
				break;
			case "loginmethod":
				checkAndUpdateLoginMethods(userName, context, conn);
				break;
			case "totpsecret":
				updateTotpSecretIfAllowed(userName, context, conn);
				break;
			case "extdata":
				updateExtData(userName, context, conn);
				break;
			case "extguid":
				updateExtGuid(userName, context, conn);
				break;
			// Both action names are aliases for the same update.
			case "extloginname":
			case "extusername":
				updateExtLoginName(userName, context, conn);
				break;
			case "extpersonid":
				updateExtPersonId(userName, context, conn);
				break;
			case "extcustomerid":
				updateExtCustomerId(userName, context, conn);
				break;
			case "exteppnshibboleth":
				updateExtEppn(userName, context, conn);
				break;
			case "extemployeeno":
				updateExtEmployeeNumber(userName, context, conn);
				break;
			case "bbs":
				updateBbsExportData(userName, context, conn);
            break;
         case "softkey":
            updateSoftKey(userName, context, conn);
            break;
         case "dltgraceperiod":
         {
            updateDeletionGracePeriod(userName, context, conn);
            break;
         }
			default:
				throw unknownPostedValue("update");
		}
	}

	private final void updateContingentType(final String userName, final RequestContext context, final Connection conn)
                                         throws RestException
   {
	   // This needs the v2 user contingent right, not a v1 SecSign ID right.
	   if (!hasDataRight("welroren.secsignid.rest.v2.UserContingent.updateUserContingentType"))
      {
         throw new RestException("User is not allowed to update cntngntUserTypeId", 403);
      }
      
	   final SecSignID secSignId = findSecSignIdInOrg(userName, true, context, conn);
	   final Long newContingentTypeId = getLongFirst(new String[] {
           "cntngntUserTypeId"
	   });
	   // The new access rights are only set when setaccessrights is true.
	   final boolean setNewAccessRights = getBooleanFirst(new String[] { "setaccessrights" });
	   
	   ServiceLocator.getInstance().getService(UserContingentManager.class).setUserType(secSignId, newContingentTypeId, setNewAccessRights);
	   
   }

   /**
	 * Handles all DELETE for this resource. The resourcePath is .../SecSignId/* and the parameters are<br>
	 * ".../USERNAMES" --> deletes the given SecSign IDs<br>
	 * ".../USERNAME/softkey" --> deletes the soft key of the SecSign ID<br>
	 * ".../guid/guid" --> deletes SecSign ID for given guid<br>
	 * three parameters --> deletes the certificate of the SecSign ID
	 * 
	 */
	@Override protected void handleDelete(final RequestContext context, final Connection conn)
			throws SQLException, ServiceException, RestException
	{
		this.admin = UserRoleUpdater.isSysAdminMember(serverSession, conn);
		// Three parameters delete a certificate. Its ID and number come from the named parameters,
		// and if either is missing the request is rejected.
		if (getParamCount() == 3)
		{
			// delete cert
			final String signIdName = getStringParam("SecSignId");
			final Long certId = getLongParamByName("Certificate");
			if (signIdName == null || certId == null)
			{
				throw unknownParameter();
			}

			deleteCertificate(signIdName, certId, context, conn);
		}
		else if (getParamCount() == 2)
		{
			// A guid lookup is checked before the soft key suffix, so a first parameter of "guid"
			// always deletes by GUID, even when the second parameter is "softkey".
			if (getParamAt(0).equalsIgnoreCase("guid"))
			{
				deleteSecSignIdByGuid(getParamAt(1), context, conn);
			}
			else if (getParamAt(1).equalsIgnoreCase("softkey"))
			{
			   deleteSoftKey(getParamAt(0), context, conn);
			}
			else
			{
				throw unknownParameter();
			}
		}
		else if (getParamCount() == 1)
		{
			final String[] secSignIdNames = getSplitParam(0);

			boolean dashboardCall = false;
			String logMsg = null;

			// A logged-in user with a name marks a dashboard call, which makes the deletion follow
			// the user config and record who deleted.
			if(serverSession != null && serverSession.getUserName() != null)
			{
				Logger.logInfo("DELETE SecSign ID REST request was called by SecSign ID " + serverSession.getUserName() + " in the dashboard, so we use the UserConfig behavior.");
				dashboardCall = true;
			}

			// If the parameter cannot be split into names, nothing is deleted and no error is
			// raised.
			if (secSignIdNames != null)
			{
				if(dashboardCall)
				{
					logMsg = "Deleted in dashboard by user " + serverSession.getUserName();
				}

				this.bytesDone = 0;
				this.bytesTotal = secSignIdNames.length;

				for (final String secSignId : secSignIdNames)
				{
					// The count is raised before the cancel check. A cancel seen at the third of
					// five names reports 3 processed, and the first two deletions have already
					// run.
					this.bytesDone++;
					this.label = "Deleting user '" + secSignId + "'";

					// A cancel stops the loop with 422 at the next name. Names after it are not
					// deleted.
					if (stopRequested)
					{
						throw new RestException(
								"Deletion of " + secSignId + " was canceled.", 422);
					}
					deleteUser(secSignId, dashboardCall, logMsg, context, conn);

				}
			}
		}
		else
		{
			throw wrongParameterCount();
		}
	}

	
	/**
	 * Sends a mail with a mail address confirmation code to the given SecSign ID.
	 */
	private final void sendMailConfirmation( String username, final RequestContext context, final java.sql.Connection conn ) throws RestException {
		// Users may send to their own ID without the right. For any other ID the idprofile update
		// right is needed. The current user must not be null here.
		if(!username.equalsIgnoreCase(serverSession.getUserName()) && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData"))
		{
			throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed to update idprofile data.",
					403);
		}
		try {
			if (!getAuthService().sendMailConfirmation(username, getOrgId3(), null, conn)){
				throw new RestException("Could not sent mail with mail address confirmation code to SecSign ID "+ username,500);
			}
			return; // OK
		} catch (EmailPatternException au){
			// Error 17 is mapped to its own code with the user name as argument. All other errors
			// become 500.
			if(au.getErrorCode() == 17){
				throw new RestException("Cannot send mail with mail address confirmation code to SecSign ID: "+au.getMessage(), 6500000, new String[]{ username }, au);
			} else {
				throw new RestException("Cannot send mail with mail address confirmation code to SecSign ID: "+au.getMessage(),500, au);
			}
		}
	}
	
	private final void sendSmsConfirmation(final String username, final RequestContext context, final java.sql.Connection conn) throws RestException {
		try
		{
			final InetAddress clientAddress = getClientAddress();
			// The remote IP stays null when the client address is unknown.
			final String remoteIP = (clientAddress != null) ? clientAddress.getHostAddress() : null;
			final String locale = getLanguageCode();
			Logger.logInfo("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID '" + username + "'.");
			final SecSignID secSignId = loadSecSignId(username, context, conn);
			// Users may send to their own ID without the right, as for the confirmation mail.
			if(!username.equalsIgnoreCase(serverSession.getUserName()) && !java.util.Objects.equals(secSignId.getUserIdId(), serverSession.getUserId())
					&& !hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData"))
			{
				throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed to update idprofile data.",
						403);
			}
			getAuthService().sendOtpSms(secSignId, true, null, remoteIP, locale, getOrgId3(), Integer.valueOf(57), conn);
			return; // OK
		}
		catch (final EmailPatternException au)
		{
			// Error 39 means that no mobile phone number is known, and it is mapped to its own
			// code. All other errors become 500.
			if (au.getErrorCode() == 39)
			{
				throw new RestException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + username + " since no mobile phone number is known for it: " + au.getMessage(), 6500002, new String[] { username }, au);
			}
			throw new RestException("Cannot send an SMS with a mobile phone number confirmation code to SecSign ID " + username + ": " + au.getMessage(), 500, au);
		}
	}

	private final void deleteSecSignIdByGuid(final String guid, final RequestContext context, final java.sql.Connection conn)
			throws RestException
	{
		
		if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignIdForExtGUID"))
		{
			throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
		}
		
		
		final PasswordService secSignIdBl = new PasswordService(context, getRequestContext());
		try
		{
			final SecSignID[] secsignids = secSignIdBl.findByExtGuid(guid, this.getOrgId3(), conn);

			if (secsignids == null || secsignids.length < 1)
			{
				throw new RestException("Did not find a SecSign ID for given GUID", 404);
			}
			else if( secsignids.length > 1)
			{
				// Unlike the GET lookup, several matches are never resolved to the active ID here.
				// Deleting by GUID needs exactly one match.
				throw new RestException("Found " + secsignids.length + " SecSign IDs via GUID with value " + guid + ".", 409);

			}
			else
			{
				final String deleteSecSignId = secsignids[0].getUserName();
				Logger.logInfo("Delete secsign id  '" + deleteSecSignId + "' assigned to GUID '" + guid + "'.");

				DaoFactory.getDao(PasswordService.class).deleteSecSignId(deleteSecSignId, this.getOrgId3(), false, null, conn);
			}
		}
		catch (final Exception e)
		{
			throw new RestException("SecSignID cannot be deleted via guid: " + e.getMessage(), 500, e);
		}
		
	}
	
	private final void deleteUser(String username, boolean useUserConfig, String logMsg, RequestContext context, java.sql.Connection conn)
			throws RestException
	{
		if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId"))
		{
			throw new RestException(
					"User '" + serverSession.getDisplayName() + "' is not allowed to delete a SecSign ID.",
					403);
		}
		// The comparison ignores case, so a user cannot delete their own ID under a differently
		// cased name.
		if (username.equalsIgnoreCase(serverSession.getUserName()))
		{
			throw new RestException(
					"User '" + serverSession.getDisplayName() + "' cannot delete herself or himself.",
					403);
		}

		Logger.logInfo("Deleting SecSignID  '" + username + "'...");
		try
		{
			DaoFactory.getDao(PasswordService.class).deleteSecSignId(username, this.getOrgId3(), useUserConfig, logMsg, conn);

		}
		catch (SQLException | ServiceException | DatabaseException e)
		{
			throw new RestException("Could not delete SecSignID with username '" + username + "'.", e);
		}
	}
	
	
	//############# processGET #################################################################
		
		private final Map<String, Object> getSecSignIdList(
		      final RequestContext context, final Connection conn) throws SQLException, RestException, ServiceException
		{

			boolean privilegedUser = false;
			// The full list right wins. Without it, the registration authority admin right gives a
			// restricted list, and privilegedUser is true only in that case.
			if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserList"))
			{
				// without the right for the full list the right of a registration authority admin is needed
				if(hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin"))
				{
					privilegedUser = true;
				}
				else
				{
					throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed to get the list of SecSign IDs.", 403);
				}
			}

			return getUserList(privilegedUser, context, conn);
		}

    /*
     * The REST resource for SecSign ID users.<br>
     */

  /** Whether the session user may get the full list of SecSign IDs, not only those of a registration authority. */
  private final boolean canManageUsers() {
    return hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserList");
  }

  /**
   * Return a list of all SecSign IDs which match the filter parameters of the request.<br>
   * The (user) name filter must be urlencoded if it contains non-alphanumeric characters.<br>
   *
   * @param raRestricted
   *     - whether to return only those secsignids from the ldap directories which the session user can see in
   *     his registration authority.
   * @return A JSON object with all the requested data of requested SecSign IDs.
   * @throws RestException
   *     - if anything unexpected happens, where the message will be returned to the client.
   */
  private final Map<String, Object> getUserList( boolean raRestricted, RequestContext a_session,
      Connection a_connection )
          throws SQLException, RestException, ServiceException
  {
    final long longStart = System.currentTimeMillis();
    Logger.logInfo( "Get list of all SecSign ID users." );
    final Map<String, Object> resultList = new LinkedHashMap<String, Object>();
    Long startIndex = getResultListStart();
    Long maxLength = getResultListMaxLen();

    final String sortColumn = getSortColumn( "DateCreated" );
    final boolean sortIsAscending = isSortAsc( false );
    StringBuilder filterInfo = new StringBuilder();

    // The status parameter is decoded to a long as used in the query, and its value gets appended to the filter info.
    Long statusFilter = null;
    String parameter = StringUtil.trimToNull( getRequestParam( new String[]{ "status" } ) );
    if (null != parameter) {
      statusFilter = Long.decode( parameter );
      filterInfo.append( "'" ).append( "status" ).append( "=" ).append( statusFilter ).append( "'" );
    }

    String nameFilter = StringUtil.trimToNull( getRequestParam( new String[]{ "name" } ) );
    if (null != nameFilter) {
      nameFilter = StringUtil.urlDecode( nameFilter ).toLowerCase();
      filterInfo.append( "'" ).append( "name" ).append( "=" ).append( nameFilter ).append( "'" );
    }

    Boolean mobilePhoneNrSet = null;
    parameter = StringUtil.trimToNull( getRequestParam( new String[]{ "mobilephonenrset" } ) );
    if (null != parameter) {
      mobilePhoneNrSet = Boolean.valueOf( parameter );
      filterInfo.append( "'" ).append( "mobilephonenrset" ).append( "=" ).append( mobilePhoneNrSet ).append(
          "'" );
    }

    Long sigImagesSet = null;
    parameter = StringUtil.trimToNull( getRequestParam( new String[]{ "sigimagesset" } ) );
    if (null != parameter) {
      sigImagesSet = Long.decode( parameter );
      filterInfo.append( "'" ).append( "sigimagesset" ).append( "=" ).append( sigImagesSet ).append( "'" );
    }

    Long orgId = getOrgId3();
    AllSecSignIdUseDao dao = new AllSecSignIdUseDao( a_session, getRequestContext() );
    AllSecSignIDUse filter = new AllSecSignIDUse();
    filter.setOrgId( orgId );
    // The data to determine whether the SecSign ID of one of the found SecSign ID users is a member in one of the
    // usergroups which the session user's admin user group may see results for.
    List<GenericUserGroup> adminGroups;
    Map<Long, DirectoryGroup> allGroupsByGUid;

    if (raRestricted) {
      // Change the filter to only those secsignids from the ldap directories which the session user can see in his
      // registration authority.
      restrictToRaLdapDirectories( filter, a_connection );

      // Determine the generic user groups which the session user can see, abort if it cannot be done.
      RegistAuthDao raDao = new RegistAuthDao( a_session, null );
      try {
        adminGroups = raDao.findAdminUserGroups( serverSession, a_connection );
      } catch (Exception exc) {
        throw new RestException("Could not look up the usergroups for whose members the session user"
            + " is allowed to issue certificates: " + exc.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR,
            exc);
      }
      Logger.logNotice( "The session user is allowed to find members of the usergroups: " + adminGroups );

      // Find all LDAP groups for which a SecSignID found later can be a member.
      Set<DirectoryGroup> allGroups;
      try {
        allGroups = DirectoryServices.forSession( serverSession ).refresh().getAllGroups(a_connection,true);
      } catch (ServiceException exc) {
        throw new RestException("Could not instantiate the directory services to check"
            + " if found SecSign IDs are members of a user group to which the registration authority has access"
            + " to whose admin group the current user belongs: " + exc.getMessage(),
            HttpURLConnection.HTTP_INTERNAL_ERROR, exc);
      }
      allGroupsByGUid = new HashMap<Long, DirectoryGroup>();
      for (DirectoryGroup directoryGroup : allGroups)
        directoryGroup.getGenericId().ifPresent(groupId -> allGroupsByGUid.put(groupId, directoryGroup));
    } else {
      adminGroups = null;
      allGroupsByGUid = null;
    }

    if (null != statusFilter) {
      filter.setUserStatusTypeId( statusFilter );
    }

    try {
      if (null != nameFilter) {
        AllSecSignIdUseDao.applyNameFilter( nameFilter, UserSearch.ADDRESSBOOK_SEARCH_FIELDS, filter );
      }
      if (null != mobilePhoneNrSet) {
        int condition = 1;
        if (mobilePhoneNrSet.booleanValue()) {
          condition = 2;
        }
        filter.addNullCondition( "mobilPhoneNr", condition );
      }
      if (null != sigImagesSet) {
        SigImg sigImg = new SigImg();
        sigImg.setUserId( Long.valueOf( 1L ) );
        SigImg subSigImg = new SigImg();
        subSigImg.setSelectPattern( sigImg );
        subSigImg.setTableName( "SigImg" );
        switch (sigImagesSet.intValue()) {
          default:
          case 0:
            break;
          case 1:
            filter.addCondition( "userIdId", 13, subSigImg );
            break;
          case 2:
            // The sub-select already reads SigImg; IN (...) ignores repeated ids, so no DISTINCT is needed.
            filter.addCondition( "userIdId", 13, subSigImg );
            break;
          case 3:
            filter.addCondition( "userIdId", 12, subSigImg );
            break;
          case 4:
            // The sub-select already reads SigImg; IN (...) ignores repeated ids, so no DISTINCT is needed.
            filter.addCondition( "userIdId", 12, subSigImg );
            break;
        }
      }
    } catch (Exception exc) {
      throw new RestException(
          "Could not create filter pattern for secsign id list: " + exc.getMessage(),
          HttpURLConnection.HTTP_INTERNAL_ERROR, exc );
    }
    filter.setOrderBy( sortColumn.trim() + " " + (sortIsAscending ? "ASC" : "DESC") );
    if (null != maxLength) {
      // Limit the query to the rows up to the end of the requested page.
      long maxBoNr = maxLength.longValue();
      if (null != startIndex) {
        maxBoNr += startIndex.longValue();
      }
      filter.setMaxBoNr( maxBoNr );
      bytesTotal = maxBoNr;
    } else {
      bytesTotal = 100;
    }
    bytesDone = 0;
    label = "Query database for matching SecSign IDs";
    final long start2 = System.currentTimeMillis();
    // boList is the result of the request with max length resultListMaxLen and page length offset
    List<AllSecSignIDUse> boList = dao.findMatching( filter, a_connection );
    Logger.logSevere( "Found " + boList.size() + " SecSignIDs in database with filter " + filterInfo + " in "
        + (System.currentTimeMillis() - start2) + "ms." );
    if (boList.isEmpty()) {
      return resultList; // Return simply an empty list.
    }
    bytesTotal = boList.size();
    label = "Query database for number of matching SecSign IDs";
    long totalCount = boList.size();
    if (null != maxLength && maxLength.longValue() <= boList.size()) {
      filter.setMaxBoNr( 0L );
      filter.setOrderBy( null );
      try {
        totalCount = dao.countMatching( filter, a_connection );
      } catch (Exception exc) {
        Logger.logStackTrace( exc );
        // Fall back to the number of loaded rows.
      }
      // This Log-Entry shall inform the administrator that there might be more matches.
      Logger.logSevere(
          "The query for SecSignIDs has " + totalCount + " results but only the first " + maxLength
              + " will be returned." );
    }
    long firstIndex = 0;
    long matchCounter = 0;
    if (null != startIndex) {
      if (startIndex.longValue() > totalCount) {
        long pageLength = (maxLength == null) ? defaultResultListMaxLen : maxLength.longValue();
        startIndex = new Long( (totalCount / pageLength) * pageLength );
      } else if (startIndex.longValue() < 0) {
        startIndex = new Long( 0 );
      }
      firstIndex = startIndex.longValue();
    }
    long allCounter = 0;
    for (AllSecSignIDUse userData : boList) {
      if (allCounter >= firstIndex) {// skip users before first index on this page.
        final String userName = userData.getUserName();
        bytesDone++;
        boolean isAccessible = false;
        if (raRestricted) {
          // Check whether the SecSignID is member of one of the session user's admins group's member groups.
          for (GenericUserGroup adminGroup : adminGroups) {
            DirectoryGroup directoryGroup = allGroupsByGUid.get(adminGroup.getId());
            if (null == directoryGroup) {
              throw new RestException("Could not check if the matching local user '" + userName + "', '"
                  + userData.getEmailAddress() + " is member of the generic user group "
                  + adminGroup.getId() + " since there is no directory service group for it.",
                  HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
            if (directoryGroup.isMember( userName, null, a_connection )) {
              isAccessible = true;
              break;
            }
          }
        }
        if (isAccessible || !raRestricted) {
          // Build the response entry for the found SecSign ID.
          label = "Create response for " + userName;
          Map<String, Object> userEntry = new HashMap<String, Object>();
          userEntry.put( "name", userName );
          UserStatus status = new UserStatus();
          status.setUserStatusTypeId( userData.getUserStatusTypeId() );
          userEntry.put( "status", toUserStatusMap( status, a_session, a_connection, false ) );
          Map<String, Object> userIdProfileEntry = new HashMap<String, Object>();
          userIdProfileEntry.put( "firstname", userData.getFirstName() );
          userIdProfileEntry.put( "lastname", userData.getLastName() );
          userIdProfileEntry.put( "emailaddress", userData.getEmailAddress() );
          userIdProfileEntry.put( "mobilphonenr", userData.getMobilPhoneNr() );
          userIdProfileEntry.put( "datecreated", userData.getDateCreated() );
          userIdProfileEntry.put( "lastlogindate", userData.getLastLoginDate() );
          userIdProfileEntry.put( "useridid", userData.getUserIdId() );
          if (userData.getLastLoginDate() != null) {
            userIdProfileEntry.put( "lastlogindatetime", userData.getLastLoginDate().getTime() );
          } else {
            userIdProfileEntry.put( "lastlogindatetime", 0 );
          }
          userEntry.put( "idprofile", userIdProfileEntry );

          resultList.put( userName.toLowerCase(), userEntry );
          matchCounter++;
        } else {
          Logger.logSevere("The matching local user '" + userName + "', '"
              + userData.getEmailAddress() + "' is not member of any user group which the session user's"
                  + " registration authority admin group can access and will not be presented to him.");
        }
      }
      allCounter++;
      if (0 == (allCounter % 200)) {
        Logger.logSevere( "So far " + matchCounter + " SecSignIDs search results match the query." );
      }
    }

    // //// Add shadow users ///////////////////////////////////////////////
    if (hasDataRight(ApiMethodNames.READ_SHADOWS)){
      UserStatusShadowDao userStatusShadowDao=new UserStatusShadowDao(a_session,getRequestContext());
      List<UserStatusShadow>usList=userStatusShadowDao.getShadowsByOrgId(orgId,a_connection);
      for (UserStatusShadow userStatusShadow : usList){
        SecSignID id=userStatusShadow.getAffectedSecSignId();
        if(id!=null){
          Map<String, Object> user=(Map<String, Object>)resultList.get(id.getUserName().toLowerCase());

          if (user!=null){
            ((Map<String, Object>)user.get("status")).put("shadow",
                toUserStatusMap(userStatusShadow,a_session,a_connection,false));
          }
        }
      }
      //Read SecSignIDShadow
      SecSignIdShadowDao secSignIdShadowDao=new SecSignIdShadowDao(a_session,getRequestContext());
      List<SecSignIDShadow> sucList=secSignIdShadowDao.getShadowsByOrgId(orgId,a_connection);
      for(SecSignIDShadow s:sucList){
        String suName=s.getUserName();
        if(ObjectUtils.isPresent(s.getShadowActionType())) {
          Map<String, Object> su=(Map<String, Object>)resultList.get(suName.toLowerCase());
          if (su!=null){
            su.put("shadow",toSecSignIdMap(s));
          }
        }
      }
    }

    Logger.logSevere( "Overall " + matchCounter + " SecSign IDs search results match the query." );
    if (canManageUsers()) {
      // Add the total number of SecSign IDs to the result info list.
      resultList.put( "overallResultCount", totalCount );
      resultList.put( "resultListMaxLen", maxLength );
      resultList.put( "resultListStartIndex", startIndex );
      // Flags whether the session user may block or unblock SecSign IDs.
      boolean updateStatus = hasDataRight( "welroren.secsignid.rest.v1.SecSignId.updateUserStatus" );
      boolean canComputeTotp = updateStatus || hasDataRight( "welroren.secsignid.rest.v1.SecSignId.blockSecSignID" );
      boolean canPresetTotp = updateStatus || hasDataRight( "welroren.secsignid.rest.v1.SecSignId.unblockSecSignID" );
      resultList.put( "blockSecSignID", canComputeTotp );
      resultList.put( "unblockSecSignID", canPresetTotp );
    }
    long duration = System.currentTimeMillis() - longStart;
    Logger.logInfo( "REST '" + getSimpleClassName() + "/getUserList' (" + totalCount + " secsignids) in "
        + duration + " milliseconds processed." );
    return resultList;
  }

  /**
   * Check whether the SecSign ID user with the given name is accessible by the registrationAuthorityAdmin of the
   * current session user.
   *
   * @param secSignId
   *     - the user who needs to be accessed
   * @return whether the regAuthAdmin can access the secSignId user or not.
   * @throws ServiceException
   *     - if the check cannot be done
   */
  private final boolean isAccessibleByRaAdmin( SecSignID secSignId, Connection a_connection )
      throws ServiceException, SQLException
  {
    Objects.requireNonNull( secSignId, "The SecSign ID to check for access by the registration authority admin is null." );

    Long orgId = getOrgId3();
    AllSecSignIdUseDao dao = new AllSecSignIdUseDao( RequestContext.current(), getRequestContext() );
    AllSecSignIDUse filter = new AllSecSignIDUse();
    filter.setOrgId( orgId );
    filter.setUserIdId( secSignId.getUserIdId() );

    // Count only within the LDAP directories of the session user's registration authorities.
    restrictToRaLdapDirectories( filter, a_connection );

    long count = dao.countMatching( filter, a_connection );
    if (count > 1) {
      throw new ServiceException( "Found " + count + " SecSign IDs for userId " + secSignId.getUserIdId()
          + " to check for access by the registration authority admin instead of 0 or 1." );
    }
    if (count < 1) {
      Logger.logNotice(
          "The userId " + secSignId.getUserIdId()
              + " is not accessible by the registration authority admin according to the database check." );
      return false;
    }

    // The data to determine whether the SecSign ID is a member in one of the
    // usergroups which the session user's admin user group may see results for.
    List<GenericUserGroup> adminGroups = null;
    Map<Long, DirectoryGroup> allGroupsByGUid;
    RegistAuthDao raDao = new RegistAuthDao( RequestContext.current(), getRequestContext() );
    try {
      adminGroups = raDao.findAdminUserGroups( serverSession, a_connection );
    } catch (Exception exc) {
      throw new ServiceException(
          "Could not look up the usergroups for whose members the session user" + " is allowed to issue certificates: "
              + exc.getMessage(), exc );
    }
    Logger.logNotice( "The session user is allowed to access members of the usergroups: " + adminGroups );
    // Find all LDAP groups.
    final Set<DirectoryGroup> allGroups = DirectoryServices.forSession( serverSession ).refresh().getAllGroups( a_connection, true );
    allGroupsByGUid = new HashMap<Long, DirectoryGroup>();
    for (DirectoryGroup directoryGroup : allGroups)
      directoryGroup.getGenericId().ifPresent(groupId -> allGroupsByGUid.put(groupId, directoryGroup));

    boolean isAccessible = false;
    // Check whether the SecSignID is member of one of the session user's admins group's member groups.
    for (GenericUserGroup adminGroup : adminGroups) {
      DirectoryGroup directoryGroup = allGroupsByGUid.get( adminGroup.getId() );
      if (null == directoryGroup) {
        throw new ServiceException(
            "Could not check if the SecSign ID '" + secSignId.getUserName() + "', is member of the generic user group "
                + adminGroup.getId() + " since there is no directory service group for it." );
      }
      if (directoryGroup.isMember( secSignId.getUserName(), null, a_connection )) {
        isAccessible = true;
        break;
      }
    }
    if (!isAccessible) {
      Logger.logSevere("The SecSign ID '" + secSignId.getUserName()
          + "', ' is not member of any user group which the session user's registration authority admin group can access.");
    }
    return isAccessible;
  }

  /**
   * Change the filter to only those secsignids from the ldap directories which the session user can see in his
   * registration authority.
   *
   * @param a_searchFilter
   *     - the secsign id filter to add the ldap directory condition to.
   */
  private final void restrictToRaLdapDirectories( AllSecSignIDUse a_searchFilter, Connection a_connection )
      throws ServiceException
  {
    Long userId = getSessionUserId();
    Logger.logNotice(
        "Get only user's who came from the LDAP directories assigned to a registration authority" + " of whose administrator's usergroup the userId " + userId + " is member." );
    Long orgId = getOrgId3();

    DirectoryServices directoryServices = DirectoryServices.forOrgId(orgId);

    // Collect the generic user group IDs of the groups the session user is a direct member of.
    boolean findNested = false;
    List<DirectoryGroup> allGroups =  directoryServices.findGroupsForUserId(userId, a_connection,findNested) ;
    Set<Long> genericIds = new HashSet<Long>();
    for (DirectoryGroup directoryGroup : allGroups) {
      Logger.logSevere(
          "RA LDAP search limit: The userId " + userId + " is member of the group " + directoryGroup + "." );
      if (directoryGroup.getGenericId().isPresent()) {
        genericIds.add( directoryGroup.getGenericId().get() );
      } else {
        Logger.logError(
            "RA LDAP search limit: The userId " + userId + " is member of the group " + directoryGroup
                + " which lacks a generic user group ID." );
      }
    }
    if (genericIds.isEmpty()) {
      genericIds.add( new Long( -1 ) );
    }

    // 12 is the IN condition.
    RegistAuth adminGroupAuth = new RegistAuth();
    try {
      adminGroupAuth.addCondition( "adminUserGroupID", 12, genericIds );
    } catch (DatabaseException exc) {
      throw new ServiceException(
          "Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '" + userId
              + "' in org with ID '" + orgId + "': " + exc.getMessage(), exc );
    }
    RegistAuth registAuth = new RegistAuth();
    registAuth.setId( Long.valueOf( 1 ) );
    adminGroupAuth.setTableName( "RegistAuth" );
    adminGroupAuth.setSelectPattern( registAuth );

    RegAuthExtLdapDr ldapDir = new RegAuthExtLdapDr();
    try {
      ldapDir.addCondition( "REGISTAUTHID", 12, adminGroupAuth );
    } catch (DatabaseException exc) {
      throw new ServiceException(
          "Cannot set pattern IN condition for registAuthId to find SecSign IDs in the LDAP directories"
              + " of the registration authorities in whose admin user groups the userIdId '" + userId
              + "' in org with ID '" + orgId + " is member': " + exc.getMessage(), exc );
    }
    RegAuthExtLdapDr extLdapDr = new RegAuthExtLdapDr();
    extLdapDr.setExtLdapDirId( Long.valueOf( 1 ) );
    ldapDir.setTableName( "RegAuthExtLdapDr" );
    ldapDir.setSelectPattern( extLdapDr );

    try {
      a_searchFilter.addCondition( "extldapdirid", 12, ldapDir );
    } catch (Exception exc) {
      throw new ServiceException(
          "Cannot set pattern IN condition for extldapdirid to find SecSign IDs in the LDAP directories "
              + "of the registration authorities in whose admin user groups the userIdId '" + userId
              + "' in org with ID '" + orgId + " is member': " + exc.getMessage(), exc );
    }
  }

  /**
   * GET the SecSign ID's info if it exists.<br>
   *
   * @param secSignId
   *     - name of the SecSign ID. Mind API parameter 'exist'.
   * @param a_session
   *     - The current session.
   * @return a JSON object with the fetched data
   * @throws SQLException
   *     - if the DB throws an error
   * @throws RestException
   *     - if something else goes wrong.
   */
  private final Map<String, Object> getSecSignIdInfo( String secSignId, RequestContext a_session, Connection a_connection )
      throws SQLException, RestException, ServiceException
  {
    // Allow the user to access his own SecSign ID, or any SecSign ID with the user details right.
    boolean mayAccess = false;
    if (null != serverSession) {
      if (secSignId.equalsIgnoreCase( serverSession.getUserName() ) || hasDataRight(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetails" )) {
        mayAccess = true;
      }
    }
    if (hasRequestParam( "exist" )) {
      boolean isAuthenticated = false;
      if (null == serverSession) {
        // Without a session user, answer only while there are neither SecSign IDs nor certificate users.
        isAuthenticated = (countSecSignIds(a_connection) < 1) && (countCertificateUsers(a_connection) < 1);
      }
      if (!isAuthenticated) {
        if (!mayAccess && !hasDataRight( "welroren.secsignid.rest.v1.SecSignId.checkSecSignExists" )) {
          throw new RestException("User is not allowed to check whether SecSign ID '" + secSignId
                  + "' exists.", HttpURLConnection.HTTP_FORBIDDEN);
        }
        return checkSecSignIdExists( secSignId, a_session, a_connection );
      } else {
        Map<String, Object> resultList = new HashMap<String, Object>();
        resultList.put( "secsignid", secSignId );
        resultList.put( "exist", Boolean.FALSE );
        return resultList;
      }
    }
    if (hasRequestParam( "createqrcode" )) {
      return getAppCreationQrCode( secSignId, getOrgId3(), a_session, a_connection );
    }
    if (hasRequestParam( "totpallowed" )) {
      return checkTotpAllowed(secSignId,a_session,a_connection);
    }

    SecSignID secSignIdObj = loadSecSignId( secSignId, a_session, a_connection );
    UserId userId = loadUserId( secSignIdObj.getUserIdId(), false, a_session, a_connection );
    if ((null == userId) || !userId.getOrgId().equals( getOrgId3() )) {
      throw new RestException( "No SecSign ID '" + secSignId + "'", HttpURLConnection.HTTP_NOT_FOUND );
    }
    // Get properties of the user's ID.
    return getUserDetails( secSignIdObj, a_session, a_connection );
  }


    /*
     * REST resource for SecSign ID details. The details call builds a map of the sections the caller
     * asked for and may see. It also leaves per-request state in the fields below: the device block
     * and unblock flags and the adjusted profile display config.
     */

    private boolean detailsFlag;

    // Returns a single-entry map from the ID's user name to its details. Each section is added
    // only when its info parameter is present and the caller holds the matching right. An
    // unauthorized section throws 403 only when it is the sole info parameter; otherwise it is
    // silently left out.
    private final Map<String, Object> getUserDetails(
            SecSignID id, RequestContext requestContext, Connection connection)
                    throws SQLException, RestException, ServiceException {

        boolean isDetailsAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetails");
        boolean isOwnSecsignId = id.getUserName().equalsIgnoreCase(serverSession.getUserName());

        UserStatus us = new UserStatusService(
                requestContext, getRequestContext()).getLastUserStatus(
                        connection, id.getUserIdId());
        // Despite its name, this flag does not compare user names. It holds when the caller has
        // the ident service worker role and the target's last user status type is 7.
        boolean isIdentWorkerForOwnSecsignId = checkAuthorized(
                Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER),
                requestContext) && Long.valueOf(7).equals(us.getUserStatusTypeId());

        boolean isGetUserDetailsAllowed =
                isDetailsAllowed || isOwnSecsignId;

        // Entry gate: the general details right or owning the ID passes. Otherwise the caller
        // needs any of the user-details method rights and the ident-worker condition above.
        // Section-specific data rights alone never pass this gate.
        if(!isGetUserDetailsAllowed && !(hasAnyRight(ApiMethodNames.userDetailsMethods) &&  isIdentWorkerForOwnSecsignId)) {
            throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                    SecSignIDShadow shadow = ssisd.getShadow(id.getId(), this.getOrgId3(), connection);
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
                passwordMap.put("ldaplogin", serverSession.isLdapLogin());
                passwordMap.put("oidclogin", ServerSession.isOidcLogin(serverSession));
                passwordMap.put("iscurrentsecsignid", isOwnSecsignId);
                userDetailsMap.put("password", passwordMap);
            } else if(isSingleInfoParam("password")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get password details of secsign id user.", 403);
            }
        }

        if(hasParam("restoration")) {
            if(isDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration"))) {
                // The device access token is checked before any restoration data is loaded into
                // the result.
                DeviceTokenHelper.verifyAccessToken(id, "SecSignIdDevice", getRequestParam(new String[]{ "accesstoken" }),
                                                    serverSession, connection);
                userDetailsMap.put("restoration",
                                   getRestorationInfo(id, requestContext, connection));
            } else if(isSingleInfoParam("restoration")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get restoration details of secsign id user.", 403);
            }
        }

        if(hasParam("totp")) {
            if(isGetUserDetailsAllowed || (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp"))) {
                userDetailsMap.put("totp",
                                   checkTotpAllowed(id.getUserName(), requestContext, connection));

            } else if(isSingleInfoParam("totp")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get usergroups details of secsign id user.", 403);
            }
        }

        if(hasParam("devices")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsMobileDevices"))) {
                userDetailsMap.put("devices",
                                   getMobileDevices(id, requestContext, connection));

            } else if(isSingleInfoParam("devices")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get devices details of secsign id user.", 403);
            }

            // The block and unblock flags are evaluated whenever devices are requested, even when
            // the device list itself was refused. The update right grants both.
            boolean updateAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices");
            boolean blockAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices");
            boolean unblockAllowed = hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices");

            // Stored in instance fields, so the values stay on this resource object after the call
            // returns.
            blockMobDevice = updateAllowed || blockAllowed;
            canUnblockDevices = updateAllowed || unblockAllowed;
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get person data of secsign id user.", 403);
            }
        }

        if(hasParam("idprofile")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsProfile")) ||
               (isIdentWorkerForOwnSecsignId)) {
                Map<String, Object> idenMap = getIdentDetails(id, requestContext, connection);
                idenMap.put("ldapprofile", serverSession.isLdapLogin());
                idenMap.put("oidcprofile", ServerSession.isOidcLogin(serverSession));
                idenMap.put("iscurrentsecsignid", isOwnSecsignId);
                userDetailsMap.put("idprofile", idenMap);
            } else if(isSingleInfoParam("idprofile")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                Pair<Map<String, Object>, String> extData = getExtPersonData(id, requestContext, connection);
                // The first element of the pair is the external data map. The second is a GUID
                // string, exposed under "extguidmap" as "extguids".
                userDetailsMap.put("extdata", (Map) extData.getFirst());
                Map<String, String> extDataGuidMap = new HashMap<>();
                extDataGuidMap.put("extguids", extData.getSecond());
                userDetailsMap.put("extguidmap", extDataGuidMap);
            } else if(isSingleInfoParam("extdata")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get details of external person data id user.", 403);
            }
        }

        if(hasParam("remsigaccounts")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts"))) {
                userDetailsMap.put("remsigaccounts",
                                   getRemoteSignatureAccounts(id, requestContext, connection));
            } else if(isSingleInfoParam("remsigaccounts")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get details of remote signature accounts of user.", 403);
            }
        }

        if(hasParam("certificate")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates"))) {
                Pair<Map<String, Object>, Map<String, Object>> pair =
                        getUserCertificates(id.getUserIdId(), requestContext, connection);
                // The first element holds soft key certificates and the second holds smartcard
                // certificates.
                userDetailsMap.put("softkeycertificates", pair.getFirst());
                userDetailsMap.put("smartcardcertificates", pair.getSecond());
            } else if(isSingleInfoParam("certificate")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get details of certificates of user.", 403);
            }
        }

        if(hasParam("bbs")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport"))) {
                userDetailsMap.put("bbs", getBbsExportData(id, requestContext, connection));
            } else if(isSingleInfoParam("bbs")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get details bbs dates of user.", 403);
            }
        }

        if(hasParam("statistics")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics"))) {
                userDetailsMap.put("statistics",
                                   getUserStatistics(id, requestContext, connection));
            } else if(isSingleInfoParam("statistics")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get password statistics of user.", 403);
            }
        }

        if(isInfoParam("history")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getHistory"))) {
                userDetailsMap.put("history", getHistory(id, requestContext, connection));
            } else if(isSingleInfoParam("history")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get history of user.", 403);
            }
        }

        if(hasParam("sigimages")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages"))) {
                // The output key "sigimglist" differs from the request parameter "sigimages".
                userDetailsMap.put("sigimglist", buildUserIdQuery(id.getUserIdId(), requestContext, connection));
            } else if(isSingleInfoParam("sigimages")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get details of signature images of user.", 403);
            }
        }

        if(hasParam("dltgraceperiod")) {
            if(isGetUserDetailsAllowed ||
               (hasDataRight("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod"))) {
                userDetailsMap.put("dltgraceperiod",
                                   getDeletionGracePeriod(id, requestContext, connection));
            } else if(isSingleInfoParam("dltgraceperiod")) {
                throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
                                      + "to get deletion grace period details of secsign id user.", 403);
            }
        }

        // Final 403 applies only when nothing was collected, the general permission is missing, no
        // info parameters were given, and the ID is not accessible to the caller as RA admin.
        if(MapUtils.isEmpty(userDetailsMap)
           && !isGetUserDetailsAllowed
           && !hasInfoParams()
           && !isAccessibleByRaAdmin(id, connection)) {
            throw new RestException("User '" + serverSession.getDisplayName() + "' is not allowed "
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
        IdProfileConf idProfileConf = ServiceLocator.getInstance().getService(IdProfileConfigService.class)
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
                && ObjectUtils.isEqual(serverSession.getUserName(),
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
        List<RemSigProvAccnt> rspal = rspad.listUserAccounts(
                id.getUserIdId(), getOrgId3(), connection);

        Map<String, Object> retVal = new LinkedHashMap<>();

        for(RemSigProvAccnt rspa : rspal) {
            Map<String, Object> rspam = toBaseMap(rspa);

            rspam.put("remsigprovidername",
                      RemSigProvTypeDao.getProviderName(rspa.getProviderType()));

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

        UserStatusHistoryMapper usHistDao =
                new UserStatusHistoryMapper(requestContext, getRequestContext());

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
        ush.setUserStatusTypeId(UserStatus.FROZEN);

        long freezecount = usHistDao.countMatching(ush, connection);

        // The current status is added on top of the history count when it is type 4. Example: 2
        // history entries plus a current type 4 status gives 3.
        if(UserStatus.FROZEN ==
           lastUS.getUserStatusTypeId().intValue()) {
            ++freezecount;
        }

        retVal.put("frozencount", freezecount);

        ush = new UserStatusHistory();
        ush.setUserIdId(id.getUserIdId());
        ush.setUserStatusTypeId(UserStatus.LOCKED);

        long blockcount = usHistDao.countMatching(ush,
                                                              connection);

        Date lastblockdate = null;

        // The block count works the same way for type 2. The last block date comes from the
        // current status when it is type 2, otherwise from the latest type 2 history entry.
        if(UserStatus.LOCKED ==
           lastUS.getUserStatusTypeId().intValue()) {

            ++blockcount;
            lastblockdate = lastUS.getStatusChangeDate();
        } else {
            UserStatus lastBlockStatus =
                    usHistDao.getLastUserStatusOfType(
                            2,
                            connection, id.getUserIdId());
            if(lastBlockStatus != null) {
                lastblockdate = lastBlockStatus.getStatusChangeDate();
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
          checkAuthorized(Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER), requestContext) &&
          id.getUserName().equalsIgnoreCase(serverSession.getUserName())) {
            // ident accesses own secsign id
            locationURI = AppUrls.getBaseUrlByOrgId(getOrgId3());
        }
        SecSignIDUse lastLoginUse =
                ssiudao.getLastLogin(id.getId(), locationURI,
                                             connection);

        Map<String, Object> lastLoginMap = new HashMap<>();
        if(lastLoginUse != null) {
            lastLoginMap.put("lastlogin", lastLoginUse.getCreatedDate());

            String uri = lastLoginUse.getServiceStatedAddr();

            if(StringUtil.hasText(uri) &&
               !uri.startsWith("http://") &&
               !uri.startsWith("https://")) {
                uri = "https://" + uri;
            }

            lastLoginMap.put("lastloginaddr", uri);

            lastLoginMap.put("lastloginplugin", lastLoginUse.getPluginName());

            lastLoginMap.put("lastloginservice", lastLoginUse.getServiceType());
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

    private final Map<String, Object> getPasswordStatistics(final SecSignID id, final RequestContext context, final Connection conn) throws ServiceException, SQLException, RestException {
        Logger.logInfo("Get password statistics data of secsign id '" + id + "'");
        final Map<String, Object> map = new LinkedHashMap<String, Object>();
        final UserStatus us = new UserStatusService(context, this.getRequestContext()).getUserStatus(conn, id.getUserIdId());
        final IdProfile profile = this.loadIdProfileForId(id, context);
        map.put("secsignid", id.getName());
        map.put("email", profile.getEmailAddress());
        final Person person = this.loadPersonTable(id.getUserIdId(), context, conn);
        final ExtPersonDataDao extPersDao = new ExtPersonDataDao(context, this.getRequestContext());
        final List<ExtPersonData> extPersons = extPersDao.findByPersonAndType(person.getId(), 14, conn);
        if (!extPersons.isEmpty()) {
            if (extPersons.size() > 1) {
                throw new ServiceException("Cannot return user details password statistics since the user has " + extPersons.size() + " external person IDs instead of 1.");
            }
            map.put("extpersonid", extPersons.get(0).getContent());
        }
        else {
            map.put("extpersonid", null);
        }
        final List<ExtPersonData> extCustomers = extPersDao.findByPersonAndType(person.getId(), 15, conn);
        if (!extCustomers.isEmpty()) {
            if (extCustomers.size() > 1) {
                throw new ServiceException("Cannot return user details password statistics since the user has " + extCustomers.size() + " external customer IDs instead of 1.");
            }
            map.put("extcustomerid", extCustomers.get(0).getContent());
        }
        else {
            map.put("extcustomerid", null);
        }
        final Long userStatusId = us.getUserStatusTypeId();
        map.put("useridid", us.getUserIdId());
        map.put("statustypeid", userStatusId);
        map.put("statuschangedescr", us.getStatusDescription());
        map.put("statuschangedate", us.getStatusChangeDate());
        map.put("statuschangedby", us.getModifiedBy());
        String statusType = null;
        if (userStatusId != null) {
            statusType = UserStatus.getUserStatusAsString(userStatusId.intValue());
        }
        map.put("statustext", statusType);
        map.put("loginerrorcount", us.getPinErrorCount());
        final PinTanAdmin pta = new PinTanAdminFactory(context, this.getRequestContext()).getPinTanAdmin(conn, 4, this.getOrgId());
        final int pinLockLimit = (pta.getPinLockLimit() != null) ? pta.getPinLockLimit() : 10;
        final int pinLockLimitOver = (pta.getPinLockLimitOver() != null) ? pta.getPinLockLimitOver() : 30;
        map.put("maxoverallauthfailures", pinLockLimitOver);
        map.put("maxconsecauthfailures", pinLockLimit);
        final MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(context, this.getRequestContext());
        List<MobileDevice> devices = null;
        Map<String, Object> lastUsed = null;
        final List<Map<String, Object>> deviceMaps = new ArrayList<Map<String, Object>>();
        try {
            devices = mobileDeviceDao.getDevices(id.getId(), conn);
        }
        catch (ServiceException | SQLException e) {
            Logger.logStackTraceWithMessage(e, "Cannot get list of devices for SecSign ID");
        }
        if (CollectionUtils.isNotEmpty(devices)) {
            Date latestTimeStamp = null;
            for (final MobileDevice dev : devices) {
                final Map<String, Object> deviceMap = new HashMap<String, Object>();
                deviceMap.put("devicename", dev.getDeviceName());
                deviceMap.put("osversion", dev.getOsVersion());
                deviceMap.put("devicetype", MobileDeviceType.getName(dev.getDeviceType() == null ? 0 : dev.getDeviceType().intValue()));
                deviceMap.put("savedintee", dev.getSavedInTee());
                deviceMap.put("authtokenupdatedate", dev.getTokenUpdateDate());
                deviceMap.put("remainingattempts", Math.min(pinLockLimit - dev.getConsecAuthFailures(), pinLockLimitOver - dev.getOverallAuthFailures()));
                deviceMap.put("consecauthfails", dev.getConsecAuthFailures());
                deviceMap.put("overallauthfails", dev.getOverallAuthFailures());
                if (latestTimeStamp == null) {
                    latestTimeStamp = dev.getTokenUpdateDate();
                    lastUsed = deviceMap;
                }
                else if (dev.getTokenUpdateDate() != null && latestTimeStamp.before(dev.getTokenUpdateDate())) {
                    latestTimeStamp = dev.getTokenUpdateDate();
                    lastUsed = deviceMap;
                }
                deviceMaps.add(deviceMap);
            }
        }
        map.put("devices", deviceMaps);
        map.put("lastuseddevice", lastUsed);
        return map;
    }
    
    private final Map<String, Object> getBbsExportData(final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        Logger.logInfo("Get BBS export data of secsign id '" + id + "'");
        final IdProfile profile = this.loadIdProfileForId(id, context);
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("bbsdate1", profile.getBbsExportDate1());
        map.put("bbsdate2", profile.getBbsExportDate2());
        return map;
    }
    
    private final Pair<Map<String, Object>, String> getExtPersonData(final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        Logger.logInfo("Get ext person data of SecSign ID '" + id + "'");
        boolean isUserAllowedToSeeAllExtData = false;
        if (this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData") || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetails")) {
            isUserAllowedToSeeAllExtData = true;
        }
        final UserStatusService usrStatusSrv = new UserStatusService(context, this.getRequestContext());
        final boolean isIdentInProgress;
        try {
            final UserStatus userStatus = usrStatusSrv.getUserStatus(conn, id.getUserIdId());
            // an ident service worker sees the full external data of a user with status 7
            isIdentInProgress = this.checkAuthorized(Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER), context) && Long.valueOf(7L).equals(userStatus.getUserStatusTypeId());
        }
        catch (ServiceException | SQLException e) {
            throw new RestException("Failed to check whether the current user is doing an ident of the user that's being looked at.", e);
        }
        boolean isUserAllowedToSeeAdminExtData = false;
        if (isUserAllowedToSeeAllExtData || id.getName().equalsIgnoreCase(CurrentUser.getSecSignId())) {
            isUserAllowedToSeeAdminExtData = true;
        }
        final ExtPersonDataDao extPersDao = new ExtPersonDataDao(context, this.getRequestContext());
        final ExtPersonDataShadowDao extPersShadowDao = new ExtPersonDataShadowDao(context, this.getRequestContext());
        try {
            final Map<String, Object> data = new HashMap<String, Object>();
            final Person person = this.loadPersonTable(id.getUserIdId(), context, conn);
            final Long personId = person.getId();
            final List<String> allIds = new ArrayList<String>();
            if (isUserAllowedToSeeAllExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID")) {
                final List<ExtPersonData> extGuids = extPersDao.findByPersonAndType(personId, 11, conn);
                if (!extGuids.isEmpty()) {
                    for (final ExtPersonData epd : extGuids) {
                        final String extPersonGuid = epd.getContent();
                        if (null != extPersonGuid) {
                            allIds.add("\"" + StringUtil.escapeJson(extPersonGuid) + "\"");
                        }
                    }
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", context, conn)) {
                        if (extGuids.size() > 1) {
                            throw new ServiceException("Cannot return user details since the user has " + extGuids.size() + " external GUIDs. If the four-eyes-principle is active then only a single external GUID is supported.");
                        }
                        try {
                            if (extPersShadowDao.getShadow(extGuids.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extguidshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID")) {
                final List<ExtPersonData> extPersons = extPersDao.findByPersonAndType(personId, 14, conn);
                if (!extPersons.isEmpty()) {
                    if (extPersons.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extPersons.size() + " external person IDs instead of 1.");
                    }
                    data.put("extpersonid", extPersons.get(0).getContent());
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extPersons.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extpersonidshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID")) {
                final List<ExtPersonData> extCustomers = extPersDao.findByPersonAndType(personId, 15, conn);
                if (!extCustomers.isEmpty()) {
                    if (extCustomers.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extCustomers.size() + " external customer IDs instead of 1.");
                    }
                    data.put("extcustomerid", extCustomers.get(0).getContent());
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extCustomers.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extcustomeridshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAdminExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername")) {
                final List<ExtPersonData> extUsernames = extPersDao.findByPersonAndType(personId, 12, conn);
                if (!extUsernames.isEmpty()) {
                    if (extUsernames.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + extUsernames.size() + " external user names instead of 1.");
                    }
                    data.put("extusername", extUsernames.get(0).getContent());
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(extUsernames.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extusernameshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN")) {
                final List<ExtPersonData> shibbolethUsernames = extPersDao.findByPersonAndType(personId, 16, conn);
                if (!shibbolethUsernames.isEmpty()) {
                    if (shibbolethUsernames.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + shibbolethUsernames.size() + " external Shibboleth IDs instead of 1.");
                    }
                    data.put("exteppnshibboleth", shibbolethUsernames.get(0).getContent());
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(shibbolethUsernames.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("exteppnshibbolethshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber")) {
                final List<ExtPersonData> employeeNumbers = extPersDao.findByPersonAndType(personId, 17, conn);
                if (!employeeNumbers.isEmpty()) {
                    if (employeeNumbers.size() > 1) {
                        throw new ServiceException("Cannot return user details since the user has " + employeeNumbers.size() + " external employee numbers instead of 1.");
                    }
                    data.put("extemployeeno", employeeNumbers.get(0).getContent());
                    if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", context, conn)) {
                        try {
                            if (extPersShadowDao.getShadow(employeeNumbers.get(0).getId(), this.getOrgId(), conn) != null) {
                                data.put("extemployeenoshadow", Boolean.TRUE);
                            }
                        }
                        catch (ServiceException e2) {
                            if (e2.getErrorCode() != 2) {
                                throw e2;
                            }
                        }
                    }
                }
            }
            if (isUserAllowedToSeeAllExtData || isIdentInProgress) {
                final List<ExtPersonData> extData = extPersDao.loadByPersonId(personId, conn);
                final Map<String, Object> extMap = new HashMap<String, Object>();
                if (extData != null) {
                    final String[] expectedAttrs = ArrayUtils.combine(new ExtPersonData().defAttributes(), new String[] { "ContentName", "PersonDataTypeName" });
                    for (final ExtPersonData epd2 : extData) {
                        if (!StringUtil.isEmpty(epd2.getContent())) {
                            extMap.put(epd2.getPersonDataTypeName(), toAttributeMap(epd2, expectedAttrs, false, true, false));
                        }
                    }
                }
                data.put("extpersondata", extMap);
            }
            return new Pair<Map<String, Object>, String>(data, allIds.toString());
        }
        catch (Exception e3) {
            throw new RestException("Did not find ExtPersonData entry in database", 404, e3);
        }
    }
    
    protected Map<String, Object> getUserDetails(final String secsignId, final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        return this.getUserStatus(this.loadSecSignId(secsignId, context, connection), context, connection);
    }
    
    private final Map<String, Object> getUserStatus(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException {
        Logger.logInfo("Get user status of secsign id '" + id + "'");
        return this.getUserStatus(id.getUserIdId(), true, context, conn);
    }
    
    private final Map<String, Object> getContactAndPersonTable(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        Logger.logInfo("Get contact and person table of secsign id '" + id + "'");
        final Person person = this.loadPersonTable(id.getUserIdId(), context, conn);
        final Map<String, Object> returnMap = this.toPersonMap(person, id.getUserIdId(), conn);
        if (this.checkSecSignId(ApiMethodNames.UPDATE_CONTACT_DATA, context, conn)) {
            this.addShadowData(returnMap, context, conn);
        }
        return returnMap;
    }
    
    private final Map<String, Object> getIdentDetails(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        final IdProfile profile = this.loadIdProfileForId(id, context);
        ServiceLocator.getInstance().getService(IdProfileConfigService.class).applyConfigVisibility(id.getOrgId(), profile);
        final Map<String, Object> returnMap = IdProfileDao.toMap(profile);
        final Map<Long, IdentifiedUser> identifiedUsers = ServiceLocator.getInstance().getService(IdentifiedUserService.class).getByUserIdIds(Collections.singleton(profile.getUserIdId()));
        if (identifiedUsers.isEmpty()) {
            returnMap.put("validident", this.translate("96001092"));
        }
        else {
            final boolean idValid = identifiedUsers.size() == 1 && IdentifiedUserService.isIdentDataMatchingIdProfile(identifiedUsers.get(profile.getUserIdId()), profile);
            returnMap.put("validident", this.translate(idValid ? "96001089" : "96001093"));
        }
        if (this.checkSecSignId(ApiMethodNames.UPDATE_ID_PROFILE, context, conn)) {
            try {
                final IdProfileShadow shadow = new ProfileShadowDao(context, this.getRequestContext()).getShadow(id.getUserIdId(), this.getOrgId(), conn);
                if (shadow != null) {
                    final Map<String, Object> shadowMap = IdProfileDao.toMap(shadow);
                    shadowMap.put("shadowactiontype", shadow.getShadowActionType());
                    returnMap.put("shadow", shadowMap);
                }
            }
            catch (ServiceException e) {
                if (e.getErrorCode() != 2) {
                    throw e;
                }
            }
        }
        return returnMap;
    }
    
    private final Map<String, Object> getDeletionGracePeriod(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException {
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put("dltgraceperiodbegin", id.getDltGracePeriodDate());
        result.put("dltgraceperiodduration", id.getDltGracePeriodDura());
        if (id.getDltGracePeriodDate() != null && id.getDltGracePeriodDura() != null) {
            result.put("dltgraceperiodend", DateUtils.addDays(id.getDltGracePeriodDate(), id.getDltGracePeriodDura().intValue()));
        }
        else {
            result.put("dltgraceperiodend", "");
        }
        if (this.checkSecSignId("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", context, conn)) {
            try {
                final SecSignIDShadow shadow = new SecSignIdShadowDao(context, this.getRequestContext()).getShadow(id.getId(), this.getOrgId(), conn);
                if (shadow != null && (ActionType.EDIT_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()) || ActionType.DELETE_DLT_GRACE_PERIOD.equals(shadow.getShadowActionType()))) {
                    final Map<String, Object> shadowMap = toSecSignIdMap(shadow);
                    shadowMap.put("shadowactiontype", shadow.getShadowActionType());
                    result.put("shadow", shadowMap);
                }
            }
            catch (ServiceException e) {
                if (e.getErrorCode() != 2) {
                    throw e;
                }
            }
        }
        return result;
    }
    
    @NotNull
    private final Map<String, Object> getPaymentUserInfo(@NotNull final SecSignID id, final RequestContext context, final Connection conn) throws RestException {
        final PaymentUserInfoDao userInfoDao = ServiceLocator.getInstance().getService(PaymentUserInfoDao.class);
        final UserTypeService userTypeService = ServiceLocator.getInstance().getService(UserTypeService.class);
        final boolean isOrgAdmin = OrgDao.isMasterOrg(id.getOrgId(), RequestContext.current(), conn);
        try {
            PaymentUserInfo paymentUserInfo = userInfoDao.findPaymentUserInfo(id.getUserIdId(), id.getOrgId());
            if (paymentUserInfo == null) {
                paymentUserInfo = new PaymentUserInfo();
            }
            final Map<String, Object> returningMap = toMapWithId(paymentUserInfo);
            returningMap.put("usertypeidtotitlemap", userTypeService.getUserTypeOptions(id.getOrgId(), "de".equals(this.getLanguageCode()), isOrgAdmin));
            return returningMap;
        }
        catch (DaoException e) {
            throw new RestException("Can't get paymentuserinfo", 500, e);
        }
    }
    
    private final Map<String, Object> getUserContingentInfo(final SecSignID id, final RequestContext context, final Connection connection) throws SQLException, ServiceException, RestException {
        final UserContingentDao uc_dao = DaoFactory.getDao(UserContingentDao.class);
        final UsrCntngntAssignDao uca_dao = DaoFactory.getDao(UsrCntngntAssignDao.class);
        final boolean callerIsNotSelf = CurrentUser.getSecSignId() != null && !CurrentUser.getSecSignId().equalsIgnoreCase(id.getUserName());
        final Map<String, Object> returningMap = new HashMap<String, Object>();
        if (OrgDao.isMasterOrg(this.getOrgId(), RequestContext.current(), connection)) {
            final UserContingent contingent = uc_dao.findByOrgId(this.getOrgId(), connection);
            if (contingent != null) {
                final Map<String, Object> map = new HashMap<String, Object>();
                map.put("usercontingentmanager", "Admin");
                final String contPackageStatusOne = this.translate("71000566");
                map.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackageDetails(contingent.getId(), contPackageStatusOne, false, connection));
                map.put("path", "/rest/v2/UserContingent");
                returningMap.put("othercontingent", map);
            }
            else {
                final Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("path", "/rest/v2/UserContingent");
                map2.put("usercontingentmanager", CurrentUser.getSecSignId());
                map2.put("visibility", "hidden");
                returningMap.put("nocontingentassigned", map2);
            }
            return returningMap;
        }
        final UserContingent userContingent = uc_dao.findByUser(id, connection);
        if (userContingent != null) {
            final Map<String, Object> jspMap = new HashMap<String, Object>();
            final String userContingentManager = id.getName();
            jspMap.put("usercontingentmanager", userContingentManager);
            final String contPackageStatusOne2 = this.translate("71000566");
            jspMap.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackageDetails(userContingent.getId(), contPackageStatusOne2, false, connection));
            jspMap.put("path", "/rest/v2/UserContingent/Manage");
            if (callerIsNotSelf) {
                jspMap.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getName());
            }
            returningMap.put("owncontingent", jspMap);
        }
        final UsrCntngntAssign userContingentAssignment = uca_dao.getAssignByUserId(id.getUserIdId(), connection);
        if (userContingentAssignment != null) {
            final UserContingent usersAssignedContingent = uc_dao.findById(userContingentAssignment.getUserContingentId(), connection);
            if (userContingentAssignment.getConfirmed()) {
                final String name = this.loadSecSignIdById(usersAssignedContingent.getAdmin(), context, connection).getName();
                if (!name.equalsIgnoreCase(id.getName())) {
                    final Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("usercontingentmanager", name);
                    final String contPackageStatusOne3 = this.translate("71000566");
                    map2.put("packages", DaoFactory.getDao(ContingentPackageDao.class).getPackageDetails(usersAssignedContingent.getId(), contPackageStatusOne3, false, connection));
                    map2.put("path", "/rest/v2/UserContingent");
                    if (callerIsNotSelf) {
                        map2.put("path", "/rest/v2/UserContingentAssignment/?username=" + name);
                    }
                    returningMap.put("othercontingent", map2);
                }
            }
            else {
                final String name = this.loadSecSignIdById(usersAssignedContingent.getAdmin(), context, connection).getName();
                final Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("path", "/");
                if (callerIsNotSelf) {
                    map2.put("path", "/rest/v2/UserContingentAssignment/?username=" + name);
                }
                map2.put("usercontingentmanager", name);
                returningMap.put("invitationpending", map2);
            }
        }
        else {
            final Map<String, Object> map3 = new HashMap<String, Object>();
            map3.put("path", "/");
            if (callerIsNotSelf) {
                map3.put("path", "/rest/v2/UserContingentAssignment/?username=" + id.getName());
            }
            map3.put("usercontingentmanager", id.getName());
            map3.put("visibility", callerIsNotSelf ? "hidden" : "visible");
            returningMap.put("nocontingentassigned", map3);
        }
        return returningMap;
    }
    
    private final Map<String, Object> getMobileDevices(final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, RestException {
        Logger.logInfo("Get mobile devices of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<String, Object>();
        try {
            final MobileDevice[] devices = this.getAuthService().getMobileDevices(id, (Long) null, conn);
            if (devices != null) {
                List<Long> deviceIds = null;
                final boolean includeShadow = this.checkSecSignId(ApiMethodNames.UPDATE_MOBILE_DEVICE, context, conn);
                if (includeShadow) {
                    deviceIds = new ArrayList<Long>();
                }
                for (final MobileDevice dev : devices) {
                    final Map<String, Object> deviceMap = this.toMobileDeviceMap(dev);
                    if (includeShadow) {
                        deviceIds.add(dev.getId());
                    }
                    result.put(dev.getId().toString(), deviceMap);
                }
                if (includeShadow && !deviceIds.isEmpty()) {
                    final MobileDeviceShadowDao shadowDao = new MobileDeviceShadowDao(context, this.getRequestContext());
                    final List<MobDeviceShadow> shadows = shadowDao.getShadows(deviceIds, this.getOrgId(), conn);
                    if (!shadows.isEmpty()) {
                        final Map<Object, MobDeviceShadow> shadowMap = new HashMap<Object, MobDeviceShadow>();
                        for (final MobDeviceShadow shadow : shadows) {
                            shadowMap.put(shadow.getMobileDeviceId(), shadow);
                        }
                        final Collection<Map<String, Object>> maps = (Collection) result.values();
                        for (final Map<String, Object> map : maps) {
                            if (shadowMap.get(map.get("id")) != null) {
                                map.put("shadow", shadowMap.get(map.get("id")));
                            }
                        }
                    }
                }
            }
        }
        catch (SQLException e) {
            Logger.logStackTrace(e);
            throw e;
        }
        return result;
    }
    
    private final Map<String, Object> buildUserIdQuery(final Long userIdId, final RequestContext context, final Connection conn) throws ServiceException, SQLException, RestException {
        return ServiceLocator.getInstance().getService(ProfileDataProvider.class).getSignatureImages(userIdId);
    }
    
    @NotNull
    private final Map<String, Object> getUserGroups(@NotNull final SecSignID id, final RequestContext context, final Connection conn) throws SQLException, ServiceException, RestException {
        Logger.logInfo("Get user groups of secsign id '" + id + "'");
        final Map<String, Object> result = new HashMap<String, Object>();
        final UserGroupDao userGroupDao = DaoFactory.getDao(UserGroupDao.class);
        final List<UserGroup> groups = userGroupDao.getUserGroups(id.getUserIdId(), false, true, conn);
        final List<UserGroup> filteredUserGroups = ServiceLocator.getInstance().getService(UserGroupVisibility.class).filterVisibleGroups(groups, this.getOrgId());
        for (final UserGroup userGroup : filteredUserGroups) {
            final Map<String, Object> groupMap = toUserGroupMap(userGroup, conn);
            result.put(userGroup.getName(), groupMap);
        }
        return result;
    }
    

    protected Map<String, Object> getAppCreationQrCode(final String secSignId, final Long siteId, final RequestContext context, final Connection conn) throws RestException {
        final boolean secsignIdExist = this.countSecSignIds(conn) >= 1L || this.countActiveSecSignIds(conn) >= 1L;
        // the permission and existence checks apply only once entries exist
        if (secsignIdExist) {
            if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCreateQrCode")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get app creation qr code.", 403);
            }
            if ((boolean)this.checkSecSignIdExists(secSignId, context, conn).get("exist")) {
                throw new RestException("User '" + secSignId + "' already exist. Cannot get app creation qr code for an existing SecSignID.", 409);
            }
        }
        return super.getAppCreationQrCode(secSignId, this.getRequestParam("email"), siteId, context, conn);
    }
    

    /*
     * REST resource for SecSign ID related services.
     */

        /**
         * Verifies if TOTP is allowed to be used for the specified SecSign ID
         *
         * @param id         Name of the SecSign ID
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the SecSign ID name and whether TOTP is allowed
         * @throws RestException If the SecSign ID cannot be loaded
         */
        private Map<String, Object> checkTotpAllowed(final String id, final RequestContext sessionInfo, final Connection connection) throws RestException {
                final SecSignID secSignId = this.loadSecSignId(id, sessionInfo, connection);
                // TOTP counts as allowed exactly when a TOTP secret with text is stored.
                final boolean totpAllowed = StringUtil.hasText(secSignId.getTotpSecret());
                Logger.logNotice("TOTP is " + (totpAllowed ? "" : "NOT ") + "allowed for SecSign ID '" + id + "'.");
                final Map<String, Object> data = new HashMap<String, Object>();
                // Echoes the requested name as given, not the name stored on the loaded ID.
                data.put("secsignid", id);
                data.put("totpallowed", totpAllowed);
                return data;
        }

        /**
         * Gets the usage history of the specified SecSign ID. If the request parameter 'timespan'
         * is given, only the uses of the last days are read (default -14).
         *
         * @param id         The SecSign ID
         * @param connection DB connection according to the specified REST data source
         * @return the history data
         * @throws SQLException     in case of an illegal database operation
         * @throws ServiceException if generic error occurs during this operation
         */
        private Map<String, Object> getHistory(final SecSignID id, RequestContext sessionInfo, Connection connection) throws SQLException, ServiceException {

                Logger.logInfo("Get history of secsign id '" + id + "'");

                Date timespan = null;

                if (hasRequestParam("timespan")) {
                        int days = -14;
                        try {
                                days = Integer.parseInt(getRequestParam("timespan"));
                                // Positive input is negated, so "14" and "-14" both select the
                                // last 14 days. Zero stays zero.
                                if (days > 0) {
                                        days = days * -1;
                                }
                        } catch (Exception e) {
                                // On a parse failure days keeps its initial -14.
                                Logger.logError("Could not decode specified timespan '" + getRequestParam("timespan") + "'. Using -14 as default.");
                        }

                        // Example: 'timespan=30' becomes -30 here. Without the parameter timespan
                        // stays null and the whole history is read.
                        timespan = DateUtils.addDays(days);
                }

                return buildHistory(timespan, id, sessionInfo, connection);
        }

        /**
         * Create history data based on specified timespan, secsignId, RequestContext and Connection,
         * which includes:
         * <ul>
         * <li>one entry per SecSign ID use, keyed by the id of the use</li>
         * <li>the statistics: login count, last login date and the start of the statistics</li>
         * </ul>
         * If no uses are found within the timespan, the whole history is read.
         *
         * @param timespan    the timespan
         * @param id          the secSignId
         * @param sessionInfo the RequestContext
         * @param connection  the Connection
         * @return the history data
         * @throws SQLException     in case of an illegal database operation
         * @throws ServiceException if generic error occurs during this operation
         */
        private Map<String, Object> buildHistory(final Date timespan, final SecSignID id, RequestContext sessionInfo, Connection connection) throws SQLException, ServiceException {
                SecSignIdUseDao dao = new SecSignIdUseDao(sessionInfo, this.getRequestContext());
                // The measured time covers only the database query.
                long t1 = System.currentTimeMillis();

                List<SecSignIDUse> usesList = dao.findByIdAndDate(id.getId(), timespan, connection);
                long t2 = System.currentTimeMillis();

                Logger.logSevere("History for '" + id.getUserName() + "' took " + (t2 - t1) + "ms.");

                final Map<String, Object> data = new HashMap<String, Object>();

                int loginCount = 0;
                Date lastLogin = null;
                Date oldestDate = null;

                // With no uses and no timespan, the result holds only statistics: count 0, last
                // login null, stattime null.
                if (!usesList.isEmpty()) {
                        for (SecSignIDUse entry : usesList) {
                                // Uses are keyed by their id in the same map that also holds the
                                // "statistics" entry.
                                data.put(entry.getId().toString(), this.toSecSignIdUseMap(entry));
                                Date cDate = entry.getCreatedDate();

                                int typeId = entry.getSecSignIDUseTypeId().intValue();

                                // Only use types 3 and 28 count as logins and feed the last-login
                                // date.
                                if (typeId == 3 || typeId == 28) {
                                        loginCount++;

                                        if (lastLogin == null || cDate.after(lastLogin)) {
                                                lastLogin = cDate;
                                        }
                                }


                                // The oldest date is taken over all uses, not only logins.
                                if (oldestDate == null || cDate.before(oldestDate)) {
                                        oldestDate = cDate;
                                }
                        }
                } else if (timespan != null) {
                        // No use inside the timespan: read again without a date limit. The
                        // recursion ends after one step because the second call passes null. The
                        // statistics then start at the oldest use found instead of at the
                        // requested date.
                        return buildHistory(null, id, sessionInfo, connection);
                }

                // The statistics start at the requested date if one was given, else at the oldest
                // use read.
                Date statsFrom = timespan;

                if (statsFrom == null) {
                        statsFrom = oldestDate;
                }

                final Map<String, Object> statistics = new HashMap<String, Object>();
                statistics.put("logincount", Integer.valueOf(loginCount));
                statistics.put("lastlogindate", lastLogin);
                statistics.put("stattime", statsFrom);

                data.put("statistics", statistics);

                return data;
        }

        /**
         * Updates the status of a user.
         *
         * @param userName   User's name
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the user status
         */
        protected void updateStatus(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // Parsed before any rights check: a missing or non-numeric 'status' throws
                // NumberFormatException instead of a RestException.
                final int newStatusId = Integer.parseInt(this.getRequestParam("status"));
                final String justification = StringUtil.nullToEmpty(this.getRequestParam("justification"));
                // Holders of the general status right may set any status here. Others need the
                // unblock right for status 1 and the block right for status 2. Status 3 passes
                // this block and is checked separately below. Every other value is rejected.
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatus")) {
                        if (newStatusId == 1 && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID")) {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        } else if (newStatusId == 2 && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.blockSecSignID")) {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        } else if (newStatusId != 1 && newStatusId != 2 && newStatusId != 3) {
                                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update secsign id status.", 403);
                        }
                }
                Logger.logInfo("Update user status for secsignid  '" + userName + "' to " + UserStatus.getUserStatusAsString(newStatusId) + ".");

                // locking irrevocably needs its own right

                if (newStatusId == 3
                        && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to lock a secsign id irrecovably.", 403);
                }


                // Load SecSignID bean
                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);

                // -------------------------------------------------
                // Load current status of the user
                // -------------------------------------------------
                final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                // The current status is read before changing it and handed to changeUserStatus.
                final UserStatus userStatusBean = userStatusService.getUserStatus(connection, secSignID.getUserIdId());

                this.changeUserStatus(secSignID.getUserIdId(), secSignID, userStatusBean, newStatusId, justification, sessionInfo, connection);


        }

        /**
         * Locks a user; based on a given extern guid.
         *
         * @param guid       The extern guid.
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the status, no or more than one
         *                       SecSign ID matches the guid or the update fails
         */
        private void updateStatusByGuid(final String guid, RequestContext sessionInfo, Connection connection) throws RestException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserStatusOfSecSignIdForExtGUID")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update status (to lock) of a SecSign ID via an extern guid.", 403);
                }
                Logger.logInfo("Update user status for a secsignid with guid '" + guid + "'.");
                final PasswordService bl = new PasswordService(sessionInfo, this.getRequestContext());

                try {
                        // The lookup is restricted to the caller's current organisation.
                        final SecSignID[] ids = bl.findByExtGuid(guid, this.getOrgId3(), connection);
                        if (ids == null || ids.length < 1) {
                                throw new RestException("Did not find a SecSign ID for given GUID", 404);
                        }
                        // An ambiguous GUID locks nobody.
                        if (ids.length > 1) {
                                throw new RestException("Found " + ids.length + " SecSign IDs via GUID with value " + guid + ".", 409);
                        }

                        Logger.logInfo("Found secsignid '" + ids[0].getUserName() + "' for guid '" + guid + "'.");

                        getSecSignIdService().lockSecSignId(ids[0], this.getSessionUserId(), null, null,
                                "user locked via an external guid", connection);

                } catch (Exception e) {
                        // This catch also takes the 404 and 409 RestExceptions thrown above, so
                        // they reach the caller wrapped with status 500 and their message
                        // appended.
                        throw new RestException("User status of secsign id cannot be updated: " + e.getMessage(), 500, e);
                }
        }

        /**
         * Activates a secsign id for intern use.
         *
         * @param id           The SecSignID of the secsign id.
         * @param skipFourEyes True to activate the user directly, false to apply the four eyes principle
         *                     if needed.
         * @param connection   DB connection according to the specified REST data source
         * @throws RestException If the number of active users cannot be checked or the status update fails
         */
        private void setInternStatus(SecSignID id, boolean skipFourEyes, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (skipFourEyes) {
                        final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                        final UserStatus userStatusBean = userStatusService.getUserStatus(connection, id.getUserIdId());

                        final boolean isOnBlack = false;
                        final Long currentUser = this.getSessionUserId();
                        this.applyUserStatus(id.getUserIdId(), id, userStatusBean, 1, "intern user", currentUser, currentUser, isOnBlack, sessionInfo, connection);
                        // Pending status shadows of the user in this organisation are removed
                        // after the status is applied, so no older request remains to be
                        // confirmed.
                        new UserStatusShadowDao(sessionInfo, this.getRequestContext()).deleteShadowsByUserIdAndOrgId(id.getUserIdId(), this.getOrgId3(), connection);
                } else {

                        //check four-eyes principle only if user is allowed to change user status
                        long userCount = -1;
                        // The active-user count is only read when the caller may change user
                        // status. Otherwise it stays -1.
                        if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", sessionInfo, connection)) {
                                // check if only one user is active in the org, then there is no four-eyes principle
                                final AllSecSignIdUseDao restrictiveSecSignIdUseDao = new AllSecSignIdUseDao(sessionInfo, this.getRequestContext());
                                try {
                                        AllSecSignIDUse searchCriteria = new AllSecSignIDUse();
                                        // Counts users with status type 1 in the current
                                        // organisation.
                                        searchCriteria.setUserStatusTypeId(1L);
                                        searchCriteria.setOrgId(this.getOrgId3());

                                        userCount = restrictiveSecSignIdUseDao.count(searchCriteria, connection);
                                } catch (Exception e1) {
                                        final RestException e = new RestException("Cannot check number of SecSign ID user in system: " + e1.getMessage(), 500, e1);
                                        throw e;
                                }
                        }
                        // Four eyes only applies when the caller holds the status right and at
                        // least two users are active. Without the right, userCount stays -1, so
                        // the user is activated directly.
                        if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", sessionInfo, connection)
                                && userCount >= 2) {
                                // enforce four eyes principle
                                this.changeUserStatus(id.getUserIdId(), id, null, 6, "Changed status to 'to be activated' because of 4 eyes principle", sessionInfo, connection);
                        } else {
                                // no four-eyes principle
                                final UserStatusService userStatusService = new UserStatusService(sessionInfo, this.getRequestContext());
                                final UserStatus userStatusBean =
                                        userStatusService.getUserStatus(connection, id.getUserIdId());

                                final boolean isOnBlack = false;
                                final Long currentUser = this.getSessionUserId();
                                // Same direct activation as in the skipFourEyes branch.
                                this.applyUserStatus(id.getUserIdId(), id, userStatusBean, 1, "intern user", currentUser, currentUser, isOnBlack, sessionInfo, connection);
                                new UserStatusShadowDao(sessionInfo, this.getRequestContext()).deleteShadowsByUserIdAndOrgId(id.getUserIdId(), this.getOrgId3(), connection);
                        }
                }
        }

        /**
         * Enables restoration for a secsign id.
         *
         * @param userName   User's name
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If user is not allowed to enable restoration or user does not exist
         */
        private Map<String, Object> enableRestoration(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // A user may always enable restoration for their own login name (compared ignoring
                // case). Other IDs need the enableRestoration right.
                if (!userName.equalsIgnoreCase(CurrentUser.getSecSignId()) && !this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.enableRestoration")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to enable restoration for a secsign id.", 403);
                }
                return this.createRestoration(this.loadSecSignId(userName, sessionInfo, connection), true, sessionInfo, connection);
        }

        /**
         * Creates a restoration. Creates and returns a fresh restoration code.
         *
         * @param secSignId  User's secSignId
         * @param enable     whether the returned map also contains the restoration info
         * @param connection DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If the device cannot be verified or the restoration cannot be updated
         */
        private Map<String, Object> createRestoration(final SecSignID secSignId, final boolean enable, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                // The device is verified before the profile or restore code is touched, so a
                // failed check changes nothing.
                DeviceTokenHelper.verifyAccessToken(secSignId, "SecSignIdDevice", this.getRequestParam("accesstoken"), this.serverSession, connection);
                String restoreEmail = this.getRequestParam("email");

                String restorecode = this.getRequestParam("restorecode");
                // Boolean.parseBoolean gives false for a missing value or anything other than
                // "true" (any case), which disables restoration.
                final boolean useMailServer = Boolean.parseBoolean(this.getRequestParam("enable"));
                // checkEmail is always true from here. The caller's enable flag decides whether
                // restoration info is added to the result.
                return this.updateRestoration(secSignId, restoreEmail, restorecode, useMailServer, true, enable, sessionInfo,
                        connection);
        }

        /**
         * Updates the restoration for a SecSign ID.
         *
         * @param secSignId          User's secSignId
         * @param emailAddress       New email address (used for restore code)
         * @param restoreCode        Restore code previously sent via e-mail
         * @param requiresMailServer True to enable, false to disable the restoration
         * @param checkEmail         Update the e-mail address of the profile if it differs?
         * @param insertOnEmpty      Add the restoration info to the returned map?
         * @param connection         DB connection according to the specified REST data source
         * @return Map containing the restoration code
         * @throws RestException If the profile cannot be updated or the restore code cannot be created
         */
        private Map<String, Object> updateRestoration(final SecSignID secSignId, final String emailAddress, final String restoreCode,
                                                      final boolean requiresMailServer, final boolean checkEmail, final boolean insertOnEmpty, RequestContext sessionInfo,
                                                      Connection connection) throws RestException, SQLException, ServiceException {

                if (requiresMailServer) {
                        Logger.logInfo("Enable restoration for secsignid '" + secSignId + "'.");
                } else {
                        Logger.logInfo("Disable restoration for secsignid '" + secSignId + "'.");
                }

                /*
                 * Update e-mail address in SecSign ID profile
                 */
                if (checkEmail && !StringUtil.isNullOrEmpty(emailAddress) && !StringUtil.equalsIgnoreCaseNullable(loadIdProfile(secSignId.getUserName(), true, sessionInfo, connection).getEmailAddress(), emailAddress)) {
                        // Runs only for a non-empty address that differs, ignoring case, from the
                        // stored one. The old profile carries only the user id, used to select the
                        // row to update.
                        final IdProfile oldProfile = new IdProfile();
                        oldProfile.setUserIdId(secSignId.getUserIdId());
                        final IdProfile newProfile = new IdProfile();
                        newProfile.setEmailAddress(emailAddress);
                        // A changed address is always stored as unverified.
                        newProfile.setEmailAddressVerifd(Boolean.FALSE);
                        try {
                                DaoFactory.<IdProfileDao>getDao(IdProfileDao.class).updateProfile(newProfile, oldProfile, connection);
                        } catch (DatabaseException e) {
                                throw new RestException("Cannot update id profile of SecSignID '" + secSignId.getUserName() + "': " + e.getMessage(), e);
                        }
                }

                try {
                        final boolean createNew = true;
                        final Long userGroupId = secSignId.getOrgId();

                        final String newCode = this.getAuthService().createRestoreCode(secSignId.getUserName(), userGroupId, requiresMailServer, false, createNew,
                                restoreCode, null, connection);
                        // Set on the bean before getRestorationInfo reads it below.
                        secSignId.setRestoreCode(newCode);
                        secSignId.setIsTempAccount(Boolean.TRUE);

                        final Map<String, Object> data;
                        if (insertOnEmpty) {
                                data = this.getRestorationInfo(secSignId, sessionInfo, connection);
                        } else {
                                data = new HashMap<String, Object>();
                        }

                        // Put last, so it replaces any "restorecode" entry from
                        // getRestorationInfo.
                        data.put("restorecode", newCode);
                        return data;
                } catch (EmailPatternException e) {
                        Logger.logStackTrace(e);
                        // Default message key. Error code 17 switches to another key that takes
                        // the SecSign ID name as argument.
                        int msgKey = 9000000;
                        String args[] = null;
                        // error code 17: special message naming the SecSign ID
                        if (e.getErrorCode() == 17) {
                                msgKey = 6500000;
                                args = new String[]{secSignId.getUserName()};
                        }
                        throw new RestException(e.getMessage(), msgKey, args, e);
                }

        }

        /**
         * Resets the user ID data of the SecSign ID identified by the specified name.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If the user doesn't exist or the reset fails
         */
        protected void resetUserIdData(String userName, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);
                try {
                        new UserIdManager(sessionInfo, this.getRequestContext()).resetIdProfile(secSignID.getUserIdId(), connection);
                } catch (DatabaseException e) {
                        throw new RestException("Cannot reset id profile of SecSignID '" + secSignID.getUserName() + "': " + e.getMessage(), e);
                }
        }

        /*
         * ----------------------------- <LOGIN METHODS> -----------------------------
         */

        /**
         * Checks if current user is allowed to update login methods and verifies and stores the
         * new login methods if user is allowed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update login methods or user doesn't exist
         */
        private void checkAndUpdateLoginMethods(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update login type.", 403);
                }

                this.updateLoginMethods(userName, sessionInfo, connection);
        }

        /**
         * Extracts selected user groups and sets them for the SecSign ID identified by the specified name.
         * Note that this action is skipped if no user groups are left in order to prevent that all user groups are removed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws SQLException  in case of an illegal database operation
         * @throws RestException If the current user groups of the user cannot be read
         */
        private void updateLoginMethods(final String userName, RequestContext sessionInfo, Connection connection)
                throws SQLException, RestException, ServiceException {
                Logger.logInfo("Update user login method for SecSign ID '" + userName
                        + "'.");

                // One selected login method may map to several groups. Duplicates are merged when
                // added to the set below.
                List<Long> loginMethods = this.getLongList("loginmethodselection");
                List<String> groups = new LinkedList<String>();
                for (Long loginMethod : loginMethods) {
                        for (final UserGroup group : UserGroupLoginUtils.getUserGroupsForLoginType(this.getOrgId3(), connection, loginMethod)) {
                                groups.add(group.getName());
                        }
                }

                UserGroupDao userGroupDao = new UserGroupDao(sessionInfo, this.getRequestContext());

                final SecSignID id = this.loadSecSignId(userName, sessionInfo, connection);
                List<UserGroup> oldGroups;
                Set<String> oldGroupsNames = new HashSet<>();
                try {
                        oldGroups = userGroupDao.findGroupsOfUser(id.getUserIdId(), false, false, connection);
                        for (UserGroup group : oldGroups) {
                                // 'Anonymous' (any case) and unnamed groups are left out, so they
                                // are not submitted again.
                                if (group.getName() != null && !group.getName().equalsIgnoreCase("Anonymous")) {
                                        oldGroupsNames.add(group.getName());
                                } else {
                                        Logger.logWarning("User was member of the group 'Anonymous' which is not allowed. Ignore this group to remove user as a member.");
                                }
                        }
                } catch (SQLException e) {
                        Logger.logError("Cannot get usergroups of user with id '" + id.getUserIdId() + "'");
                        throw new RestException("User groups of user cannot be updated: " + e.getMessage(), 500, e);
                }


                List<String> allLoginMethods = new LinkedList<>();
                List<UserGroup> allUserGroups = UserGroupLoginUtils.getAllUserGroups(this.getOrgId3(), connection);
                if (!allUserGroups.isEmpty()) {
                        for (UserGroup group : allUserGroups) {
                                allLoginMethods.add(group.getName());
                        }
                }
                // Every login-type group of the organisation is removed from the user's current
                // groups, so groups unrelated to login methods survive and only the selected login
                // groups are added back. Example: current {Staff, LoginA}, all login groups
                // {LoginA, LoginB}, selection giving {LoginB} results in {Staff, LoginB}. The
                // removal here is case-sensitive, unlike the 'Anonymous' check above.
                allLoginMethods.forEach(oldGroupsNames::remove);
                oldGroupsNames.addAll(groups);

                // An empty result skips the update, so a user is never left without any group. An
                // empty selection for a user holding only login groups therefore changes nothing.
                if (CollectionUtils.isNotEmpty(oldGroupsNames)) {
                        ServiceLocator.getInstance().getService(UserRoleUpdater.class).updateUserRoles(id.getUserIdId(), oldGroupsNames, false, true,
                                this.getOrgId3(), this.getRequestContext());
                }
        }

        /*
         * ------------------------------ </LOGIN METHODS> -------------------
         */

        /*
         * ---------------------------- <LOGIN TYPES> ----------------------
         */

        /**
         * Checks if current user is allowed to update login type and verifies and stores the
         * new login type if user is allowed.
         *
         * @param userName   Name of the user
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update login type, user doesn't exist
         *                       or login type is null
         */
        private void checkAndUpdateLoginType(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateLoginType")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update login type.", 403);
                }

                this.updateLoginType(userName, this.getOrgId3(), sessionInfo, connection);
        }

        /**
         * Extracts selected login type and sets it for the SecSign ID identified by the specified
         * name. Fails if no login type is specified.
         *
         * @param userName   Name of the user who's login type shall be updated
         * @param orgId      Organisation ID for which login type shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException    If user doesn't exist, login type is missing or cannot be parsed
         * @throws ServiceException If the login type cannot be stored
         */
        private void updateLoginType(String userName, Long orgId, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                Logger.logInfo("Update user login type for SecSign ID '" + userName + "'.");

                final String loginTypeParam = this.getRequestParam("logintype",
                        "userlogintype");

                // A missing or empty login type is rejected with 400 before the SecSign ID is
                // looked up.
                if (StringUtil.isNullOrEmpty(loginTypeParam)) {
                        throw new RestException("Cannot update login type as no login type was specified for SecSignID '" + userName + "'.", 400);
                }

                Integer loginType = null;
                try {
                        // Non-numeric input, including surrounding whitespace, gives 400.
                        loginType = Integer.valueOf(loginTypeParam);
                } catch (NumberFormatException e) {
                        throw new RestException("Cannot parse login type (" + loginTypeParam + ") of SecSignID '" + userName + "': " + e.getMessage(), 400, e);
                }

                final SecSignID id = this.findSecSignId(userName, orgId, true, sessionInfo, connection);
                try {
                        DaoFactory.<PasswordService>getDao(PasswordService.class).updateLoginType(id, loginType, connection);
                } catch (SecSignIdException e) {
                        // Rethrown as ServiceException, not as RestException.
                        throw new ServiceException("Cannot update login type of SecSignID '" + userName + "'", e);
                }
        }

        /*
         * ------------------------ </LOGIN TYPES> ---------------------
         */

        /*
         * --------------------------- <EXTENDED DATA> ----------------------
         */

        /**
         * Checks if current user is allowed to update extended data and updates the value if user
         * is allowed.
         *
         * @param userName   Name of the user for which ext data shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update ext data, user doesn't exist or
         *                       ext data type is null
         */
        private void updateExtData(final String userName, RequestContext sessionInfo,
                                   Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtData")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update extended data.", 403);
                }
                String extDataType = this.getRequestParam("extdatatype");
                final String[] values = listToArray(this.getStringList("extdata"));

                if (StringUtil.isNullOrEmpty(extDataType)) {
                        throw new RestException("Cannot update ext data for for secsignid '" + userName + "'. No ext data type was given.", 400);
                }

                /*
                 * Remove prefix 'ExtPersonData.' from string if necessary.
                 */
                if (extDataType.startsWith("ExtPersonData.")) {
                        // 14 is the length of "ExtPersonData.", so "ExtPersonData.foo" becomes
                        // "foo".
                        extDataType = extDataType.substring(14);
                }

                Logger.logInfo("Update user ext data '" + extDataType + "' for secsignid '" + userName + "'.");

                final PasswordService secSignIdBl = new PasswordService(sessionInfo, this.getRequestContext());

                final SecSignID secSignID = this.loadSecSignId(userName, sessionInfo, connection);

                //check personDataTypeName
                final PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(sessionInfo, this.getRequestContext());
                final PersonDataType extPsnDataType = personDataTypeDao.findByDescription(extDataType, connection);
                if (extPsnDataType == null) {
                        throw itemNotFound("personDataType", (Object) extDataType);
                }
                int extensionId = extPsnDataType.getId().intValue();

                //check if is multi valued
                if (extPersonTypes.containsValue(extPsnDataType.getId().intValue())) {
                        // Multi-valued types go through storeExtValues with the extension id as
                        // type. That method only accepts 11, 12 and 14 to 17 and rejects every
                        // other id as an unknown parameter.
                        storeExtValues(userName, extensionId, values, sessionInfo, connection);
                } else {
                        // A null array comes from an empty or missing 'extdata' list (see
                        // listToArray) and deletes the value.
                        if (values == null) { // Delete specified ext data
                                secSignIdBl.deleteExtPersonData(userName, this.getOrgId3(), extensionId, connection);
                        } else { // Update ext data with specified value
                                // All values are validated before any is written, so one invalid
                                // value leaves the stored data untouched.
                                for (String value : values) {
                                        this.validateExtPersonData(secSignID.getUserIdId(), extPsnDataType, value, sessionInfo, connection);
                                }
                                try {
                                        secSignIdBl.setExtPersonDataValues(userName, this.getOrgId3(), extensionId, values, connection);
                                } catch (DatabaseException e) {
                                        Logger.logStackTraceWithMessage(e, "Cannot update ext data '" + extDataType + "'");
                                        throw serverErrorWithCause("Cannot update ext '" + extDataType + "'", e);
                                }
                        }
                }
        }

        /**
         * Null or empty input gives null, which callers treat as "delete the value". Otherwise a
         * new array holding the same elements is returned.
         */
        private static String[] listToArray(List<String> items) {
                return !CollectionUtils.isNotEmpty(items) ? null
                        : new ArrayList<String>(items).toArray(new String[0]);
        }

        /**
         * Updates or sets the external username for the SecSign ID identified by the specified
         * name within the organization of the then logged in REST user.
         *
         * @param userName   Name of the user for which username shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the external username
         */
        protected void updateExtLoginName(final String userName, RequestContext sessionInfo,
                                          Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update external signme login name.", 403);
                }

                this.updateExtValue(userName, 12, sessionInfo, connection);
        }

        /**
         * Updates or sets the external-GUID for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the guid shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the external guid
         */
        protected void updateExtGuid(final String userName, RequestContext sessionInfo,
                                     Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtGUID")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update external guid.", 403);
                }

                this.updateExtValue(userName, 11, sessionInfo, connection);
        }

        /**
         * Updates or sets the person id for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the person id shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the person id
         */
        protected void updateExtPersonId(final String userName, RequestContext sessionInfo,
                                         Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update person id.", 403);
                }

                this.updateExtValue(userName, 14, sessionInfo, connection);
        }

        /**
         * Updates or sets the customer id for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the customer id shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update the customer id
         */
        protected void updateExtCustomerId(final String userName, RequestContext sessionInfo,
                                           Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update customer id.", 403);
                }

                this.updateExtValue(userName, 15, sessionInfo, connection);
        }

        /**
         * Updates or sets a new eppn shibboleth. The given SecSignID identified by the given name will be used.
         * The rights to change it can be managed via rights 'welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth'.
         *
         * @param userName   The name of the secsign id.
         * @param connection The connection to work with.
         * @throws RestException If user is not allowed to update the external eppn
         */
        protected void updateExtEppn(final String userName, RequestContext sessionInfo,
                                     Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update external eppn.", 403);
                }

                this.updateExtValue(userName, 16, sessionInfo, connection);
        }

        /**
         * Updates or sets the employee number for the SecSign ID identified by the specified
         * name.
         *
         * @param userName   Name of the user for which the employee number shall be updated
         * @param connection DB connection according to the specified REST data source
         * @throws RestException If user is not allowed to update external employee number
         */
        protected void updateExtEmployeeNumber(final String userName, RequestContext sessionInfo,
                                               Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update external employee number.", 403);
                }

                this.updateExtValue(userName, 17, sessionInfo, connection);
        }

        /**
         * Updates or sets the external value of the given type for the SecSignID identified by the
         * given name. The values are read from the request parameter belonging to the type.
         *
         * @param secSignIdName The name of the secsign id.
         * @param type          The type of the ext value.
         * @param connection    The connection to work with.
         * @throws RestException If the type is unknown or the values cannot be stored
         */
        protected void updateExtValue(final String secSignIdName, int type, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final String paramName;

                // Maps the ext type to its request parameter. The accepted types must match the
                // switch in storeExtValues.
                switch (type) {
                        case 12:
                                paramName = "extusername";
                                break;
                        case 11:
                                paramName = "extguid";
                                break;
                        case 14:
                                paramName = "extpersonid";
                                break;
                        case 15:
                                paramName = "extcustomerid";
                                break;
                        case 16:
                                paramName = "exteppnshibboleth";
                                break;
                        case 17:
                                paramName = "extemployeeno";
                                break;
                        default:
                                throw unknownPostedParameter();
                }

                final List<String> values = this.getStringList(paramName);
                // An empty or missing parameter list becomes null and therefore removes the value.
                this.storeExtValues(secSignIdName, type, listToArray(values), sessionInfo, connection);
        }

        /**
         * Stores the external values.
         *
         * @param secSignIdName The name of the secsign id.
         * @param type          The type of the ext value to add.
         * @param values        The values.
         * @throws RestException If the type is unknown, a shadow entry with the same value waits for
         *                       confirmation or the values cannot be stored
         */
        private void storeExtValues(final String secSignIdName, int type, String[] values, RequestContext sessionInfo, Connection connection)
                throws RestException, SQLException, ServiceException {
                final String name; // name for output
                final String allowedRightName; // right name

                // Extract ext value name and right name
                switch (type) {
                        case 12:
                                name = "user/login name";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtLoginName";
                                break;
                        case 11:
                                name = "guid";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtGUID";
                                break;
                        case 14:
                                name = "person id";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtPersonId";
                                break;
                        case 15:
                                name = "customer id";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId";
                                break;
                        case 16:
                                name = "eppn shibboleth";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth";
                                break;
                        case 17:
                                name = "employee number";
                                allowedRightName = "welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber";
                                break;
                        default:
                                // Unknown extension value
                                throw this.unknownPostedParameter();
                }

                Logger.logInfo("Update user external '" + name + "' for secsignid '" + secSignIdName + "'.");

                final PasswordService secSignIdBl = new PasswordService(sessionInfo, this.getRequestContext());
                // Loading the ID first makes an unknown name fail before anything is written.
                final SecSignID secSignID = this.loadSecSignId(secSignIdName, sessionInfo, connection);

                final PersonDataType extExtensionValue = this.loadPersonDataType(secSignID.getUserIdId(), type, values, sessionInfo, connection);

                // With the right, changes are not written directly but queued as shadow entries
                // that wait for confirmation.
                if (this.checkSecSignId(allowedRightName, sessionInfo, connection)) {

                        ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(sessionInfo, this.getRequestContext());

                        //only if new secsignid has unique extField
                        if (ArrayUtils.isNotEmpty(values)) {
                                // For unique ext fields, a pending shadow with the same value is
                                // only accepted if it belongs to this same SecSign ID (name
                                // compared ignoring case). A shadow of any other ID gives 409.
                                if (extExtensionValue.getUniqueValue()) {
                                        for (String value : values) {
                                                SecSignID matchedUserOfShadow = extPersonDataShadowDao.findShadowByValue(value, type, this.getOrgId3(), connection);
                                                if (matchedUserOfShadow != null) {
                                                        if (!matchedUserOfShadow.getUserName().equalsIgnoreCase(secSignIdName)) {
                                                                throw new RestException("Cannot update SecSignID because ext " + name + " shadow entry '" + value + "' already exists and waits for confirmation.", 409);
                                                        }
                                                }
                                        }
                                }
                        }

                        try {
                                final ExtPersonData extPersonData = secSignIdBl.getExtPersonDataForSecSignId(secSignIdName, this.getOrgId3(), Long.valueOf((long) type), connection);

                                ExtPersonData extPsnData;
                                UserId selectedUserId;
                                // Without an existing ext record, a placeholder holding one empty
                                // string is created, so the shadow entries have a record to refer
                                // to.
                                if (extPersonData == null) {
                                        UserIdManager userIdManager = new UserIdManager(sessionInfo, this.getRequestContext());

                                        UserId userIdWithPsnData = userIdManager.getUserIdWithDetails(secSignID.getUserIdId(), connection);
                                        this.checkUserId(userIdWithPsnData);

                                        //create new ExtPersonDataBean
                                        selectedUserId = userIdWithPsnData;

                                        final ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(sessionInfo, this.getRequestContext());
                                        extPsnData = extPersonDataDao.createExtPersonData(selectedUserId.getPersonId(), (long) type, new String[]{""},
                                                this.getOrgId3(), connection);

                                } else {
                                        extPsnData = extPersonData;
                                }

                                /*
                                 * Update shadow table
                                 */
                                if (ArrayUtils.isNotEmpty(values)) {
                                        // One UPDATE shadow per value. With no values, a single
                                        // DELETE shadow is written instead.
                                        for (String value : values) {
                                                this.addExtPersonDataShadow(value, extPsnData, secSignIdName, connection);
                                        }
                                } else {
                                        this.addExtPersonDataShadow(null, extPsnData, secSignIdName, connection);
                                }
                        } catch (DatabaseException e) {
                                throw this.serverErrorWithCause("Cannot store ext person data of SecSignID '" + secSignIdName + "' in shadow table", e);
                        }
                }
                // otherwise the values are stored directly without a shadow entry
                else {
                        if (ArrayUtils.isEmpty(values)) { // Delete specified ext data
                                secSignIdBl.deleteExtPersonData(secSignIdName, this.getOrgId3(), type, connection);
                        } else { // Update ext data with specified value
                                try {
                                        secSignIdBl.setExtPersonDataValues(secSignIdName, this.getOrgId3(), type, values, connection);
                                } catch (DatabaseException e) {
                                        throw new RestException("Cannot update ext " + name + ": " + e.getMessage(), 500, e);
                                }
                        }
                }

                // Runs after both the shadow path and the direct path, but not when an exception
                // is thrown.
                this.evictCache();
        }

        /**
         * Adds a new secsignId-ExtPersonData shadow entry
         *
         * @param extValue   The extValue of ExtPersonData, null to remove it
         * @param extPsnData The ES ExtPersonData
         * @param userName   The secSignIdName if exists
         * @param connection The connection to work with
         * @throws RestException If another update of the ext person data waits for confirmation
         */
        private void addExtPersonDataShadow(String extValue, ExtPersonData extPsnData, String userName,
                                            Connection connection) throws
                RestException, DatabaseException, ServiceException, SQLException, MaxLengthException {
                // Uses RequestContext.current(), as this method gets no session context.
                final ExtPersonDataShadowDao extPersonDataShadowDao = new ExtPersonDataShadowDao(RequestContext.current(), this.getRequestContext());
                final ExtPersDatShadow extPersDatShadow = extPersonDataShadowDao.createShadow(extPsnData);
                extPersDatShadow.setShadowCreatedBy(this.getSessionUserId());
                extPersDatShadow.setShadowOrgId(this.getOrgId3());
                extPersDatShadow.setShadowDateCreated(new Date());
                // A null value becomes a DELETE shadow with no content. Any other value becomes an
                // UPDATE carrying that value.
                if (null == extValue) {
                        extPersDatShadow.setShadowActionType(ActionType.DELETE);
                        extPersDatShadow.setContent(null);
                } else {
                        extPersDatShadow.setShadowActionType(ActionType.UPDATE);
                        extPersDatShadow.setContent(extValue);
                }
                // persist shadow
                try {
                        // A constraint violation means a shadow for this record is already
                        // pending, so it is reported as a 409 conflict.
                        extPersonDataShadowDao.saveShadow(extPersDatShadow, connection);
                } catch (SQLIntegrityConstraintViolationException e) {
                        throw new RestException("Cannot update ext person data of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, e);
                }
        }

        /*
         * --------------------------- </EXTENDED DATA> ---------------------
         */

        /*
         * --------------------------- <BBS & EXPORT DATA> --------------------
         */

        /**
         * Sets BBS and export data to null for the SecSign ID
         * identified by the specified name.
         *
         * @param userName   Name of user for which BBS and export data shall be removed
         * @param connection DB connection according to the specified REST data source
         * @return an empty map
         * @throws RestException If user is not allowed update BBS or export data, user doesn't exist
         *                       exceptions are thrown which occur while committing
         *                       changes to the database
         */
        protected Map<String, Object> updateBbsExportData(final String userName, RequestContext sessionInfo, Connection connection) throws RestException, SQLException, ServiceException {
                if (!this.hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update bbs data and export data.", 403);
                }

                // The response map is returned empty in every branch.
                final Map<String, Object> response = new HashMap<String, Object>();

                // With the right, a DELETE shadow with both BBS export dates cleared is queued for
                // confirmation. Without it, the user is reactivated directly.
                if (this.checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", sessionInfo, connection)) {
                        Logger.logSevere("Store idprofile for secsignid '" + userName + "' in shadow database table.");

                        IdProfile idProfile = this.loadIdProfile(userName, false, sessionInfo, connection);

                        /*
                         * Store idProfile in shadow table
                         */
                        final ProfileShadowDao profileShadowDao = new ProfileShadowDao(sessionInfo, this.getRequestContext());
                        final IdProfileShadow shadow = profileShadowDao.createShadow(idProfile);

                        shadow.setShadowOrgId(this.getOrgId3());
                        shadow.setShadowCreatedBy(this.getSessionUserId());
                        shadow.setShadowDateCreated(new Date());
                        shadow.setShadowActionType(ActionType.DELETE);
                        shadow.setBbsExportDate1(null);
                        shadow.setBbsExportDate2(null);

                        try {
                                profileShadowDao.saveShadow(shadow, connection);
                        } catch (DatabaseException e) {
                                throw this.serverErrorWithCause("Cannot store id profile of SecSignID '" + userName + "' in shadow table for BBS export date update", e);
                        } catch (SQLIntegrityConstraintViolationException e) {
                                // A pending shadow for this profile blocks a second one.
                                throw new RestException("Cannot update id profile of SecSignID '" + userName + "' because another update needs to be confirmed first", 409, e);
                        }
                } else {
                        SecSignID secSignId = this.loadSecSignId(userName, sessionInfo, connection);
                        this.reactivateUser(secSignId, this.getSessionUserId(), null, sessionInfo, connection);
                }

                return response;
        }

        /*
         * --------------------------- </BBS & EXPORT DATA> ---------------------
         */
  /**
   * Clears the BBS export dates of the user's ID profile and sends the starter letter
   * through the BBS system.
   *
   * @param secsignid
   * @param apc
   * @param conn
   * @throws RestException
   * @throws ServiceException
   * @throws SQLException
   */
  protected void reactivateUser(SecSignID secsignid, Long pBlnGenerateRestorationPin, Long pBlnGenerateReactivationPin, RequestContext apc,
      Connection conn) throws RestException, SQLException, ServiceException {
    // clear flags
    IdProfile idProfileWhereClause = new IdProfile();
    idProfileWhereClause.setUserIdId(secsignid.getUserIdId());

    IdProfile idProfileSet = new IdProfile();
    idProfileSet.setUpdateNullAttributes(new String[]{"bbsExportDate1", "bbsExportDate2"});

    IdProfileDao idProfileDao = new IdProfileDao(apc, getRequestContext());
    try {
      idProfileDao.update(idProfileSet, idProfileWhereClause, conn);
    } catch (DatabaseException ex) {
      Logger.error(ex, "Cannot set bss export dates to null" );
      throw serverErrorWithCause("Cannot set BBS export dates to null", ex);
    }

    String bbsReactivationUrl = apc.getServerConfig().getBbsReactivationUrl();
    Logger.debug(
        "User data shall be exported to BBS system '" + bbsReactivationUrl + "' to (re-)activate user '" + secsignid + "'.");
    if (bbsReactivationUrl == null) {
      throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.",
          500);
    }

    // send starter letter to the user
    try {
      getSecSignIdService().exportToBbs(secsignid, pBlnGenerateRestorationPin, pBlnGenerateReactivationPin, true, false, conn);
    } catch (EmailPatternException e) {
      throw serverErrorWithCause("The starter letter cannot be sent for '" + secsignid.getUserName() + "'", e);
    }
  }

  /**
   * change the password of the user
   */
  protected Map<String, Object> updatePassword(String id, RequestContext apc, Connection conn) throws RestException, ServiceException {
    if (!id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasDataRight(
        "welroren.secsignid.rest.v1.SecSignId.updateUserPassword") && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update password data.",
          403);
    }

    SecSignID secsignid = loadSecSignId(id, apc, conn);
    return changePassword(secsignid, apc, conn);
  }

  /**
   * reset the password of the user
   */
  protected Map<String, Object> resetPassword(String id, RequestContext apc, Connection conn) throws RestException, SQLException, ServiceException {
    Map<String, Object> result = new HashMap<String, Object>();

    if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.resetUserPassword")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update password data.",
          403);
    }

    PasswordService secSignIdBl = new PasswordService(apc, getRequestContext());
    SecSignID secsignid = loadSecSignId(id, apc, conn);
    ServerConfig sc = apc.getServerConfig();
    Long pBlnDeleteAppData = getOrgId();
    // save shadow entry, send a password letter or set a temporary password
	String sLetterRemark = null;
    if (checkSecSignId("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", apc, conn)) {
      Logger.debug("Store password reset of secsignid '" + id + "' in shadow database table.");
      SecSignIdShadowDao ssidsDao = new SecSignIdShadowDao(apc, getRequestContext());
      SecSignIDShadow ssids = ssidsDao.createShadow(secsignid);
      ssids.setShadowCreatedBy(getSessionUserId());
      ssids.setShadowDateCreated(new Date());
      ssids.setShadowActionType(ActionType.UPDATE);
      ssids.setResetPassword(true);
      
      sLetterRemark = getSecSignIdService().generatePassword(secsignid.getUserName(), 2, pBlnDeleteAppData, conn);
      
      try {
        SecSignIdShadowDao.setPassword(ssids, sLetterRemark);
        ssidsDao.insert(ssids, conn);
      } catch (Exception e) {
        throw serverErrorWithCause("Cannot store reset password in secsign id shadow table", e);
      }
    } else {
      if (sc.getBbsPasswordLetterUrl() != null) {
        // send password letter to the user
        try {
          getSecSignIdService().exportToBbs(secsignid, getSessionUserId(), null, false, false, conn);
        } catch (EmailPatternException e) {
          throw serverErrorWithCause("The password letter cannot be sent for '" + secsignid.getUserName() + "'", e);
        }

      } else {
        // update password to a temporary password

    	  sLetterRemark = getSecSignIdService().generatePassword(secsignid.getUserName(), 2, pBlnDeleteAppData, conn);
        try {
  	     
    	  secSignIdBl.updatePassword(secsignid, sLetterRemark, true, conn);

        } catch (Exception e) {
          throw serverErrorWithCause("The password cannot be reset for '" + secsignid.getUserName() + "'", e);
        }
      }
    }

    return result;

  }

  /**
   * Sets a temporary password and optionally sends it by e-mail.
   * Result:
   * - status (success or failed)
   * - msg
   * - pwd
   */
  protected Map<String, Object> resetPasswordTemporary(String id, RequestContext apc, Connection conn) throws RestException, ServiceException {
	Logger.debug("SecSign ID (POST) reset user password with temporary password");
    if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.resetUserPassword")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update password data.",
          403);
    }
    Map<String, Object> result = new HashMap<String, Object>();

    PasswordService secSignIdBl = new PasswordService(apc, getRequestContext());
    SecSignID secsignid = loadSecSignId(id, apc, conn);
    String sLetterRemark = null;
    Long pDeleteAppData = getOrgId();
    
    sLetterRemark = getSecSignIdService().generatePassword(secsignid.getUserName(), 2, pDeleteAppData, conn);
    Logger.debug("temporary password generated");
    try {
      secSignIdBl.updatePassword(secsignid, sLetterRemark, true, conn);
    } catch (Exception e) {
    	 Logger.error(e, "The password cannot be reset for '" + secsignid.getUserName() + "'");
       result.put("status", "failed");
       result.put("msg", "An unexcepted error appeared while setting the initial password");
   }
    
    Logger.debug(getRequestParam(new String[]{"action"}));
    
    if ("sendmail".equals(getRequestParam(new String[]{"action"}))) {
    	Logger.debug("Send email with temporary password");
    	
      	Map contentData = new HashMap<>();
    	contentData.put("SECSIGNID", id);
    	contentData.put("USER_NAME", id);
    	contentData.put("USER_PASSWORD", sLetterRemark);    	
    	
        try {
		    EmailPatternUtils.createBuilder(9, getOrgId())
		    	.addSecSignRecipient(secsignid)
		    	.addPatterns(contentData)
		    	.send(conn);
		} catch (Exception e) {
			Logger.error(e, "Cannot send email to SecSign ID '" + id + "'");
			addMessage("Cannot send email to SecSign ID '" + id + "'. Wrong email address in users profile? (Original error message: " + e.getMessage() + ").");
			  result.put("status", "failed");
		      result.put("msg", "sending email failed");
			  result.put("pwd", sLetterRemark);
		}
    }
    

    
   if(!result.containsKey("status")) {
    	result.put("status", "success");
    	result.put("pwd",sLetterRemark);
    }
    
    return result;

  }

  /**
   * change the password of the user
   */
  protected Map<String, Object> changePassword(SecSignID secsignid, RequestContext apc, Connection conn) throws RestException, ServiceException {
    String id = secsignid.getUserName();
    Map<String, Object> result;
    Logger.info("Update user password for secsignid  '" + id + "'.");

    result = new HashMap<String, Object>();
    String oldPwd = getRequestParam(new String[]{"oldpwd"});
    String newPwd = getRequestParam(new String[]{"newpwd"});
    boolean verifyOldPwd = !hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified");
    boolean blnSendRestCodeMail = Boolean.parseBoolean(getRequestParam(new String[]{"sendrestoration"}));

    if (verifyOldPwd && secsignid.getUserName().equalsIgnoreCase(CurrentUser.getSecSignId())) { // self care password change
      byte[] initEncPwd = Base64Util.decode(secsignid.getPassword());
      byte[] initPwdKey = Base64Util.decode(secsignid.getSalt());
      if (initEncPwd == null && initPwdKey == null) {   // there is no old password
        verifyOldPwd = false;
        Logger.debug("There is no old password set in the db as the user sets the password for the first time.");
      }
    }

    PasswordService secSignIdBl = new PasswordService(apc, getRequestContext());

    boolean blnOldPwdOK;

    if (verifyOldPwd) {
      try {
        blnOldPwdOK = secSignIdBl.checkPassword(secsignid, oldPwd, true, conn);
      } catch (SecSignIdException ex) {
        Logger.error(ex, "Cannot validate password of user");
        blnOldPwdOK = false;
      }
    } else {
      blnOldPwdOK = true;
      Logger.debug("Won't check the old password of the user.");
    }

    if (blnOldPwdOK) {
      // change of password
      if (StringUtil.isNullOrEmpty(newPwd)) {
        throw new RestException("Cannot update user password. New password is null or empty.",
            400);
      }
      if (getSecSignIdService().isPasswordAllowed(newPwd, oldPwd, id, null, 2, getOrgId(), conn)) {
        boolean redyForUse = !id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !CurrentUser.isPrivileged();
        if (hasRequestParam("resetpwd")) {
          redyForUse = Boolean.parseBoolean(getRequestParam(new String[]{"resetpwd"}));
        }

        try {
          secSignIdBl.updatePassword(secsignid, newPwd, redyForUse, conn);
        } catch (Exception ex) {
          throw new RestException("The password cannot be updated for '" + secsignid.getUserName() + "': " + ex.getMessage(),
              500, ex);
        }

        final int secSignIdStatus;
        try {
          secSignIdStatus = new UserStatusService(apc, getRequestContext()).getUserStatus(conn, secsignid.getUserIdId())
              .getUserStatusTypeId().intValue();
        } catch (SQLException ex) {
          throw new RestException("The status of '" + secsignid.getUserName() + "' cannot be read: " + ex.getMessage(), 500, ex);
        }
        boolean restrictionsAlowed = secSignIdStatus == 1 ||
            secSignIdStatus == 3;
        if (restrictionsAlowed && blnSendRestCodeMail) {

          Map restoreRest = getRestorationInfo(secsignid, apc, conn);
          if (restoreRest.get("restorecode") != null && ((CharSequence) restoreRest.get("restorecode")).length() == 8) {
            result.putAll(restoreRest);
          } else {
            throw new RestException("The password cannot be updated because restoration is not enabled for '" + secsignid.getUserName() + "'",
                404);
          }
        }
      } else {
        throw new RestException("The new password is not allowed according to the password policy.", 400);
      }
    } else {
      throw new RestException("The old password for '" + secsignid.getUserName() + "' is not correct", 400);
    }

    return result;
  }

  /**
   * Set a new password after checking it against the password policy.
   *
   * @param secsignid
   * @param newPwd    the new password
   * @param pwdType   the password type
   * @param orgId
   * @param conn
   * @throws RestException
   */
  private final void setPassword(@NotNull SecSignID secsignid, @NotNull String newPwd, int pwdType, @NotNull Long orgId, Connection conn) throws RestException {
    String id = secsignid.getUserName();
    Logger.info("Set user password for secsignid '" + id + "'.");
    try {
      // check, if new password is allowed to update
      if (!getSecSignIdService().isPasswordAllowed(newPwd, null, id, secsignid.getUserIdId(), pwdType, orgId, conn)) {
        // if something is wrong raise an exception to prevent following processes
        Logger.debug("The password for the new user '" + id + "' is not allowed according to password policy. Creation will be aborted!");
        throw new RestException(
            "The password of the new user is not allowed according to the password policy.!",
            400);
      }
      PasswordService logicSecSignIdBl = DaoFactory.getDao(PasswordService.class);
      logicSecSignIdBl.updatePassword(secsignid, newPwd, false, conn);
    } catch (ServiceException | SQLException ex) {
      throw new RestException("The password cannot be updated for '" + secsignid.getUserName() + "': " + ex.getMessage(),
          500, ex);
    }
  }

  /**
   * change the deletion grace period of the user
   */
  private final void updateDeletionGracePeriod(String id, RequestContext apc, Connection conn) throws RestException {
    if (!hasDataRight(
        "welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update deletion grace period.",
          403);
    }

    Logger.info("Update deletion grace period for SecSign ID '" + id + "'.");


    // get meta data from secsignid
    SecSignID secsignid = loadSecSignId(id, apc, conn);

    // get configuration parameters for the deletion grace period
	String startDateParam = getRequestParam(new String[]{"dltgraceperiodbegin"});
    String durationParam = getRequestParam(new String[]{"dltgraceperiodduration"});

    Date startDate = null;
	Long duration = null;

	if (null != startDateParam && !startDateParam.isEmpty()) {
      try {
        startDate = DateUtils.parseDate(startDateParam);       
      } catch (ParseException e) {
        throw new RestException("Could not parse the specified Deletion Grace Period Begin Date: " + e.getMessage(),
            400, e);
      }
      
      try {
        duration = Long.valueOf(durationParam);
      } catch (NumberFormatException e) {
        throw new RestException("Could not parse the specified Deletion Grace Period Duration: " + e.getMessage(),
            400, e);
      }

      Logger.info("Setting deletion grace period for user to begin at " + startDate + " with duration of " + duration);
    }
    else {
      Logger.info("Removing deletion grace period for user.");
    }
    

    boolean deferredUpdate = CurrentUser.getOrganization() == null ? false : checkSecSignId("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", apc,
            conn);
    
    if (deferredUpdate) {
      
      Logger.debug("Store updated deletion grace period of secsignid '" + id + "' in shadow database table.");

      // write update in the shadow table instead of changing the active table directly
      SecSignIdShadowDao ssidsDao = new SecSignIdShadowDao(apc, getRequestContext());
      SecSignIDShadow ssids = ssidsDao.createShadow(secsignid);
      ssids.setShadowCreatedBy(getSessionUserId());
      ssids.setShadowDateCreated(new Date());

      if(startDate == null) {
        ssids.setShadowActionType(ActionType.DELETE_DLT_GRACE_PERIOD);
      } else {
        ssids.setShadowActionType(ActionType.EDIT_DLT_GRACE_PERIOD);        
      }
      ssids.setDltGracePeriodDate(startDate);
      ssids.setDltGracePeriodDura(duration);

      try {
        ssidsDao.insert(ssids, conn);
      } catch (Exception e) {
        throw serverErrorWithCause("Cannot store deletion grace period in secsign id shadow table", e);
      }
      
    } else {
      // immediate update of the secsignid
      PasswordService logicSecSignIdBl = new PasswordService(apc, getRequestContext());
      try {
        logicSecSignIdBl.setDeletionGracePeriod(secsignid.getId(), startDate, duration, conn);
      } catch (DatabaseException | ServiceException | SQLException ex) {
        throw new RestException("Can't update the grace period of the SecSign ID: " + ex.getMessage(),
            500, ex);
      }
    }
  }  

  /**
   * change the id profile of the user
   */
  private final void updateIdProfile(String id, RequestContext apc, Connection conn) throws RestException, SQLException, ServiceException {
    if (!id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasDataRight(
        "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
      throw new RestException(
          "User '" + CurrentUser.getUserName() + "' is not allowed to update idprofile data.",
          403);
    }

    Logger.info("Update ID profile for SecSign ID '" + id + "'.");

    // we need meta data from secsignid
    SecSignID secsignid = loadSecSignId(id, apc, conn);

    IdProfileDao ipDao = new IdProfileDao(apc, getRequestContext());

    // fields to be updated set to null
    Set<String> fieldsToUpdateNull = new HashSet<>();

    // get exiting record from db
    IdProfile existingIdProfile = ipDao.findBySecSignId(secsignid, conn);

    // prepare the ID profile with the new values to be updated
    IdProfile newIdProfile = buildIdProfileWith(fieldsToUpdateNull, false);
    newIdProfile.setUserIdId(existingIdProfile.getUserIdId());

    // check if the user is updating the own id profile without the updateUserIdProfileData permission
    // if so, only a restricted set of profile parameters are writable
    if (id.equalsIgnoreCase(CurrentUser.getSecSignId()) && !hasDataRight(
        "welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData")) {
      applyEditRestrictions(id, existingIdProfile, newIdProfile, fieldsToUpdateNull);
    }

    // check patterns for id profile for SecSign ID of the organization
    DuplCheckConfDao duplCheckConfDao = new DuplCheckConfDao(apc, getRequestContext());
    boolean blnIsOwner = duplCheckConfDao.hasPatterns(getOrgId(), conn);
    if(blnIsOwner) {
        duplCheckConfDao.saveIdProfile(newIdProfile, secsignid.getUserIdId(), getOrgId(), conn);
    }


    // set the fields, where value is null
    if (!fieldsToUpdateNull.isEmpty()) {
      newIdProfile.setUpdateNullAttributes(fieldsToUpdateNull.toArray(new String[0]));
    }

    // avoid change of ident visibility
    adjustIdentVisibility(newIdProfile, existingIdProfile);

    boolean needToSendBbsPasswordLetter = Boolean.parseBoolean(getRequestParam(new String[]{"checkbbs"}));
    String emailChanged = existingIdProfile.getEmailAddress();

    boolean needToConfirmEmailChange = false;
    // all conditions to determine if we need to confirm the email address must be set now
    String emailAddressToUpdate = getRequestParam(new String[]{"email"});

    // check if the new email address is valid
    if (emailAddressToUpdate != null && !emailAddressToUpdate.isEmpty()) {
      if (emailAddressToUpdate.contains(";") || emailAddressToUpdate.contains("<") || emailAddressToUpdate.contains(">")) {
        // those characters make no sense in an e-mail address
        Logger.error("New e-mail address is not valid \"" + emailAddressToUpdate + "\"");
        throw new RestException("This e-mail address is not valid.", 400);
      } else if (emailAddressToUpdate.chars().filter(c -> c == '@').count() != 1) {
        // exactly one "@" is allowed
        Logger.error("New e-mail address is not valid \"" + emailAddressToUpdate + "\"");
        throw new RestException("The e-mail address is not valid.", 400);
      }
    }

    boolean pIsEmailVerified = Boolean.parseBoolean(getRequestParam(new String[]{"verifiedemail"}));
    // check if we need to confirm a modification of the e-mail address (> is not empty AND > is not the same as the old one AND > not marked as verified)
    needToConfirmEmailChange = !StringUtil.isNullOrEmpty(emailAddressToUpdate) &&
        !emailAddressToUpdate.equalsIgnoreCase(emailChanged) && !pIsEmailVerified;
    if (!needToConfirmEmailChange && (emailAddressToUpdate != null && !emailAddressToUpdate.isEmpty())) {
      // no confirmation needed: take the verified flag from the request or from the existing profile
      if (pIsEmailVerified) {
        newIdProfile.setEmailAddressVerifd(Boolean.TRUE);
      } else {
        newIdProfile.setEmailAddressVerifd(existingIdProfile.getEmailAddressVerifd());
      }
    } else {
      // ... the new e-mail address must be confirmed, or it is not set or deleted (=> no verified e-mail address anymore!)
      newIdProfile.setEmailAddressVerifd(Boolean.FALSE);
    }

    String mobileNrChanged = existingIdProfile.getMobilPhoneNr();
    PhoneNumberInfo mobileNrToUpdate = getPersonValue("mobilephonenr");
    String mobileNrToUpdateAsStr = mobileNrToUpdate != null ? mobileNrToUpdate.getNumber() : "";
    boolean isMobileNrUpdate = !AddressParser.isSamePhoneNumber(mobileNrToUpdateAsStr, mobileNrChanged);
    boolean needToConfirmMobileNrChange = !StringUtil.isNullOrEmpty(mobileNrToUpdateAsStr) && isMobileNrUpdate;

    // if we cannot send SMS, we never need to confirm a mobile phone number change
    if (needToConfirmMobileNrChange && !SmsProviders.isAvailable(getOrgId())) {
      Logger.warn("Setting the new mobile phone number directly as confirmed since no SMS provider is available to send a confirmation TAN.");
      needToConfirmMobileNrChange = false;
      newIdProfile.setMobilPhoneNrVerifd(Boolean.TRUE);
    }

    if (needToConfirmMobileNrChange || StringUtil.isNullOrEmpty(mobileNrToUpdateAsStr)) {
      newIdProfile.setMobilPhoneNrVerifd(Boolean.FALSE);
    }

    String landlineNrChanged = existingIdProfile.getLandlineNr();
    PhoneNumberInfo landlineNrToUpdate = getPersonValue("landlinenr");
    String landlineNrToUpdateAsStr = landlineNrToUpdate != null ? landlineNrToUpdate.getNumber() : "";
    boolean isLandlineNrUpdate = !AddressParser.isSamePhoneNumber(landlineNrToUpdateAsStr, landlineNrChanged);
    boolean needToConfirmLandlineNrChange = !StringUtil.isNullOrEmpty(landlineNrToUpdateAsStr) && isLandlineNrUpdate;

    if (needToConfirmLandlineNrChange || StringUtil.isNullOrEmpty(landlineNrToUpdateAsStr)) {
      newIdProfile.setLandlineNrVerifd(Boolean.FALSE);
    }

    // handle deferred or immediate change of the profile data
    boolean deferredUpdate = checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", apc, conn);

    if (deferredUpdate) {
      // rewrite null properties into properties of previous id profile
      if (newIdProfile.getTitle() == null && !fieldsToUpdateNull.contains("title")) {
        newIdProfile.setTitle(existingIdProfile.getTitle());
      }
      if (newIdProfile.getNobilityTitle() == null && !fieldsToUpdateNull.contains(
          "NobilityTitle")) {
        newIdProfile.setNobilityTitle(existingIdProfile.getNobilityTitle());
      }
      if (newIdProfile.getFirstName() == null && !fieldsToUpdateNull.contains("FirstName")) {
        newIdProfile.setFirstName(existingIdProfile.getFirstName());
      }
      if (newIdProfile.getMiddleName() == null && !fieldsToUpdateNull.contains("MiddleName")) {
        newIdProfile.setMiddleName(existingIdProfile.getMiddleName());
      }
      if (newIdProfile.getLastName() == null && !fieldsToUpdateNull.contains("LastName")) {
        newIdProfile.setLastName(existingIdProfile.getLastName());
      }
      if (newIdProfile.getBirthDate() == null && !fieldsToUpdateNull.contains("BirthDate")) {
        newIdProfile.setBirthDate(existingIdProfile.getBirthDate());
      }
      if (newIdProfile.getBirthPlace() == null && !fieldsToUpdateNull.contains("BirthPlace")) {
        newIdProfile.setBirthPlace(existingIdProfile.getBirthPlace());
      }
      if (newIdProfile.getBirthCountry() == null && !fieldsToUpdateNull.contains(
          "BirthCountry")) {
        newIdProfile.setBirthCountry(existingIdProfile.getBirthCountry());
      }
      if (newIdProfile.getEmailAddress() == null && !fieldsToUpdateNull.contains(
          "EmailAddress")) {
        newIdProfile.setEmailAddress(existingIdProfile.getEmailAddress());
      }
      if (newIdProfile.getMobilPhoneNr() == null && !fieldsToUpdateNull.contains("MobilPhoneNr")) {
        newIdProfile.setMobilPhoneNr(existingIdProfile.getMobilPhoneNr());
      }
      if (newIdProfile.getSalutation() == null && !fieldsToUpdateNull.contains("Salutation")) {
        newIdProfile.setSalutation(existingIdProfile.getSalutation());
      }
      if (newIdProfile.getMailSalutation() == null && !fieldsToUpdateNull.contains(
          "MailSalutation")) {
        newIdProfile.setMailSalutation(existingIdProfile.getMailSalutation());
      }
      if (newIdProfile.getLanguage() == null && !fieldsToUpdateNull.contains(
          "Language")) {
        newIdProfile.setLanguage(existingIdProfile.getLanguage());
      }
      if (newIdProfile.getPosition() == null && !fieldsToUpdateNull.contains("Position")) {
        newIdProfile.setPosition(existingIdProfile.getPosition());
      }
      if (newIdProfile.getDepartment() == null && !fieldsToUpdateNull.contains("Department")) {
        newIdProfile.setDepartment(existingIdProfile.getDepartment());
      }
      if (newIdProfile.getCompanyName() == null && !fieldsToUpdateNull.contains(
          "CompanyName")) {
        newIdProfile.setCompanyName(existingIdProfile.getCompanyName());
      }
      if (newIdProfile.getCo() == null && !fieldsToUpdateNull.contains("Co")) {
        newIdProfile.setCo(existingIdProfile.getCo());
      }
      if (newIdProfile.getAttrAddition1() == null && !fieldsToUpdateNull.contains(
          "AttrAddition1")) {
        newIdProfile.setAttrAddition1(existingIdProfile.getAttrAddition1());
      }
      if (newIdProfile.getAttrAddition2() == null && !fieldsToUpdateNull.contains(
          "AttrAddition2")) {
        newIdProfile.setAttrAddition2(existingIdProfile.getAttrAddition2());
      }
      if (newIdProfile.getAddress1() == null && !fieldsToUpdateNull.contains("Address1")) {
        newIdProfile.setAddress1(existingIdProfile.getAddress1());
      }
      if (newIdProfile.getAddress2() == null && !fieldsToUpdateNull.contains("Address2")) {
        newIdProfile.setAddress2(existingIdProfile.getAddress2());
      }
      if (newIdProfile.getCity() == null && !fieldsToUpdateNull.contains("City")) {
        newIdProfile.setCity(existingIdProfile.getCity());
      }
      if (newIdProfile.getState() == null && !fieldsToUpdateNull.contains("State")) {
        newIdProfile.setState(existingIdProfile.getState());
      }
      if (newIdProfile.getZipCode() == null && !fieldsToUpdateNull.contains("ZipCode")) {
        newIdProfile.setZipCode(existingIdProfile.getZipCode());
      }
      if (newIdProfile.getCountry() == null && !fieldsToUpdateNull.contains("Country")) {
        newIdProfile.setCountry(existingIdProfile.getCountry());
      }
      if (newIdProfile.getUserPrincipalName() == null && !fieldsToUpdateNull.contains(
          "userPrincipalName")) {
        newIdProfile.setUserPrincipalName(existingIdProfile.getUserPrincipalName());
      }
      if (newIdProfile.getAdObjectGUID() == null && !fieldsToUpdateNull.contains(
          "adObjectGuid")) {
        newIdProfile.setAdObjectGUID(existingIdProfile.getAdObjectGUID());
      }
      if (newIdProfile.getAdObjectSid() == null && !fieldsToUpdateNull.contains(
          "adObjectSid")) {
        newIdProfile.setAdObjectSid(existingIdProfile.getAdObjectSid());
      }

      Logger.debug("Store idprofile for secsignid '" + id + "' in shadow database table.");

      ProfileShadowDao shadowDao = new ProfileShadowDao(apc, getRequestContext());
      IdProfileShadow shadowProfile = shadowDao.createShadow(newIdProfile);
      shadowProfile.setShadowCreatedBy(getSessionUserId());
      shadowProfile.setShadowOrgId(getOrgId());
      shadowProfile.setShadowDateCreated(new Date());

      if (needToSendBbsPasswordLetter && Boolean.parseBoolean(getRequestParam(new String[]{"sendpwdletter"}))) {
        shadowProfile.setShadowActionType(ActionType.PASSWORD_LETTER);
      } else {
        shadowProfile.setShadowActionType(ActionType.UPDATE);
      }

      try {
        shadowDao.insert(shadowProfile, conn);
      } catch (DatabaseException ex) {
        throw serverErrorWithCause("Cannot store id profile of SecSignID '" + id + "' in shadow table", ex);
      } catch (SQLIntegrityConstraintViolationException ex) {
        throw new RestException("Cannot update id profile of SecSignID '" + id + "' because another update needs to be confirmed first", 409, ex); // http status code 409 = CONFLICT
      }

    } else { // update without deferred processing
      // the fields to be update are set through newIdProfile
      if (isMobileNrUpdate
          && checkSecSignId("welroren.secsignid.rest.v1.SecSignId.updateMobilePhoneNumber", apc, conn)) {
        // store the new mobile phone number in the shadow tables for confirmation by the user

        Logger.debug("Store idprofile for secsignid '" + id + "' in shadow database table for mobile phone number change.");

        ProfileShadowDao shadowDao = new ProfileShadowDao(apc, getRequestContext());
        IdProfileShadow shadowProfile = new IdProfileShadow();
        shadowProfile.setShadowDateCreated(new Date());
        shadowProfile.setUserIdId(newIdProfile.getUserIdId());
        shadowProfile.setShadowCreatedBy(getSessionUserId());
        shadowProfile.setShadowOrgId(getOrgId());
        shadowProfile.setMobilPhoneNr(newIdProfile.getMobilPhoneNr());
        shadowProfile.setShadowActionType(ActionType.UPDATE_MOBILE_NR);

        try {
          shadowDao.insert(shadowProfile, conn);
        } catch (DatabaseException ex) {
          throw serverErrorWithCause("Cannot store id profile of SecSignID '" + id + "' in shadow table", ex);
        } catch (SQLIntegrityConstraintViolationException ex) {
          throw new RestException("Cannot update id profile of SecSignID '" + id + "' because another update needs to be confirmed first", 409, ex); // http status code 409 = CONFLICT
        }

        // prevent immediate change of mobile phone number
        newIdProfile.setMobilPhoneNr(existingIdProfile.getMobilPhoneNr());
        fieldsToUpdateNull.remove("MobilPhoneNr");
      }

      try {
        // do an immediate update of profile. The where clause is built based on userIdId.
        IdProfile idProfileWhereClause = new IdProfile();
        idProfileWhereClause.setUserIdId(secsignid.getUserIdId());
        ipDao.update(newIdProfile, idProfileWhereClause, conn);


        if (needToConfirmEmailChange) {

          Logger.info("Will send an e-mail with a confirmation link for the updated e-mail address of SecSign ID '" + id + "'.");

          boolean emailConfirmationSent;
          try {
            emailConfirmationSent = getAuthService().sendMailConfirmation(id, getOrgId(), newIdProfile.getEmailAddress(), conn);
          } catch (EmailPatternException ep) {
            throw serverErrorWithCause("Sending the e-mail with the confirmation code to SecSign ID '" + id + "' failed: " + ep.getMessage(), ep);
          }
          if (!emailConfirmationSent) {
            throw new RestException("Could not send e-mail with the e-mail address confirmation code to SecSign ID '" + id + "'", 500);
          }
        }

        if (needToConfirmMobileNrChange
            && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {

          // send a TAN via sms to the new telephone number
          // as long as the user may not confirm the mobile phone number directly
          InetAddress ia = getClientAddress();
          String ipAddress = ia != null ? ia.getHostAddress() : null;

          String languageCode = getLanguageCode();

          Logger.info("Will send an SMS with a confirmation code for the updated mobile phone number of SecSign ID '" + id + "'.");

          try {
            getAuthService().sendOtpSms(secsignid, true, null, ipAddress, languageCode, getOrgId(),
                Integer.valueOf(57), conn);
          } catch (EmailPatternException ep) {
            throw serverErrorWithCause("Sending the SMS with the confirmation code to SecSign ID '" + id + "' failed: " + ep.getMessage(), ep);
          }
        }

        if (needToSendBbsPasswordLetter && Boolean.parseBoolean(getRequestParam(new String[]{"sendpwdletter"}))) {

          String bbsPasswordLetterUrl = apc.getServerConfig().getBbsPasswordLetterUrl();
          Logger.debug(
              "User is sent a password letter to BBS system '" + bbsPasswordLetterUrl + "' because of an user profile update of user '" + secsignid + "'.");
          if (bbsPasswordLetterUrl == null) {
            throw new RestException("Cannot export data to BBS because no url for BBS was specified in properties.",
                500);
          }

          // send password letter to the user
          try {
            getSecSignIdService().exportToBbs(secsignid, getSessionUserId(), getSessionUserId(), false, false, conn);
          } catch (EmailPatternException e) {
            throw serverErrorWithCause("The starter letter cannot be sent for '" + secsignid.getUserName() + "'", e);
          }
        }
      } catch (DatabaseException e) {
        throw serverErrorWithCause("Cannot update the ID profile of SecSignID '" + id + "': " + e.getMessage(), e);
      }
    }



    evictCache();

  }


    /*
     * REST resource for a SecSign ID's profile, softkey and certificate. Each operation acts either on
     * the caller's own SecSign ID or for a caller holding the named right. The rights check always
     * runs before logging, loading or any change.
     */

  /**
   * Selbstmethode zum Angleichen der Sichtbarkeit der Identitätsfelder.
   *
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Zu vergleichendes Objekt.
   */

  private final void adjustIdentVisibility(IdProfile pIdProfile, IdProfile pOldIdProfile)
  {
    // The overall identity visibility counts as changed only when the request carries a non-null
    // value that differs from the stored one. A stored null with a new value set also counts as a
    // change. pOldIdProfile is read on every path and must not be null, and only pIdProfile is
    // written.
    boolean modifyIndentVisibility = pIdProfile.getIdentVisib() != null && !pIdProfile.getIdentVisib().equals(pOldIdProfile.getIdentVisib());

    if (modifyIndentVisibility)
    {
      // Raising the overall value to PUBLIC forces first name, last name and email address to
      // PUBLIC, overriding any per-field values sent with the request.
      if (VisibilityType.PUBLIC.equals(pIdProfile.getIdentVisib()))
      {
        // Set all identity fields public
        pIdProfile.setFirstNameVisib(VisibilityType.PUBLIC);
        pIdProfile.setLastNameVisib(VisibilityType.PUBLIC);
        pIdProfile.setEmailAddrVisib(VisibilityType.PUBLIC);
      }

      // Switching to CONTACTS only lifts fields that are PRIVATE. PUBLIC fields and fields with no
      // visibility set stay as they are, so this branch never lowers a field.
      if (VisibilityType.CONTACTS.equals(pIdProfile.getIdentVisib()))
      {
        // Set all private identity fields to visible for contacts (publicly visible fields are not modified)
        if (VisibilityType.PRIVATE.equals(pIdProfile.getFirstNameVisib())) pIdProfile.setFirstNameVisib(VisibilityType.CONTACTS);
        if (VisibilityType.PRIVATE.equals(pIdProfile.getLastNameVisib())) pIdProfile.setLastNameVisib(VisibilityType.CONTACTS);
        if (VisibilityType.PRIVATE.equals(pIdProfile.getEmailAddrVisib())) pIdProfile.setEmailAddrVisib(VisibilityType.CONTACTS);
      }
    }
    else
    {
      // When the overall value is unchanged or absent, it is derived from the fields instead. For
      // example, stored PUBLIC with last name set to CONTACTS lowers the overall value to
      // CONTACTS, and this may also replace a null overall value in the request.
      if (VisibilityType.PUBLIC.equals(pOldIdProfile.getIdentVisib()) &&
          (VisibilityType.CONTACTS.equals(pIdProfile.getFirstNameVisib()) ||
           VisibilityType.CONTACTS.equals(pIdProfile.getLastNameVisib()) ||
           VisibilityType.CONTACTS.equals(pIdProfile.getEmailAddrVisib())))
      {
        // Set overall identity visibility to contacts
        pIdProfile.setIdentVisib(VisibilityType.CONTACTS);
      }

      // This test reads the stored overall value, not the one just set above. Because the stored
      // value cannot be both PUBLIC and CONTACTS, at most one of the two branches fires, and one
      // call lowers the overall value by a single step. For example, stored CONTACTS with the
      // email address set to PRIVATE gives PRIVATE.
      if (VisibilityType.CONTACTS.equals(pOldIdProfile.getIdentVisib()) &&
          (VisibilityType.PRIVATE.equals(pIdProfile.getFirstNameVisib()) ||
           VisibilityType.PRIVATE.equals(pIdProfile.getLastNameVisib()) ||
           VisibilityType.PRIVATE.equals(pIdProfile.getEmailAddrVisib())))
      {
        // Set overall identity visibility to private
        pIdProfile.setIdentVisib(VisibilityType.PRIVATE);
      }
    }
  }

  /**
   * Helper method to update the softkey.
   *
   * @param pSecSignIdentity SecSign ID to update the softkey for.
   * @param pRequestContext Current request context.
   */

  /**
   * The service keeping the soft keys (soft sign units) of the users.
   */
  private SoftSignUnitService getSoftKeyManager() throws RestException
  {
    return ServiceLocator.getInstance().getService(SoftSignUnitService.class);
  }

  private final void updateSoftKey(String pSecSignIdentity, RequestContext pRequestContext, Connection pConnection) throws RestException
  {
    // Check rights
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID");

    // The SecSign ID is matched case-insensitively against the caller's own ID, and
    // pSecSignIdentity must not be null. Anyone else needs the named update right, or gets 403.
    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update softkey.", 403);

    // Logging happens only after the rights check has passed, so refused requests leave no entry
    // here.
    Logger.logInfo("Update softkey for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignId(pSecSignIdentity, pRequestContext, pConnection);

    // Get softkey from BODY
    HttpContent multipartSoftKey = getRequest().getFile("softkey");

    // Check file
    if (multipartSoftKey == null || multipartSoftKey.getSize() < 1) throw new RestException("No softkey uploaded.", 405);

    byte[] softKeyContent = multipartSoftKey.getContent();

    // Get password
    String softKeyEncryptionPassword = getRequestParam(new String[]{"pin"});

    // The softkey password is read from the request parameter "pin", and only its absence is
    // rejected here.
    if (softKeyEncryptionPassword == null) throw new RestException("No softkey encryption password specified in update request.", 405);

    // Get user ID
    Long userId = secsignID.getUserIdId();

    // Get organization ID
    Long organizationId = getOrgId();

    // The softkey is imported for the user owning the loaded SecSign ID, not for the caller. It
    // goes into the organization of the current request and uses the caller's connection.
    try
    {
      // The arguments are positional, so the unnamed nulls, the flag and the literal must keep
      // their order.
      getSoftKeyManager().importSoftKey(
          null,
          softKeyContent,
          null,
          softKeyEncryptionPassword,
          null,
          null,
          organizationId,
          userId,
          false,
          null,
          1,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          pConnection);
    }
    catch (Exception e)
    {
      // Every failure of the import, checked or unchecked, reaches the client through
      // createRestException with this message.
      throw serverErrorWithCause("Cannot update user softkey", e);
    }
  }


  /**
   * Selbstmethode zum Löschen des Softkeys.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pRequestContext Anfragekontext.
   */

  private final void deleteSoftKey(String pSecSignIdentity, RequestContext pRequestContext, Connection pConnection) throws RestException, ServiceException, SQLException
  {
    // This is the same own-ID-or-right rule as for updating, but with the delete right. A refusal
    // returns 403 before the SecSign ID is loaded.
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");

    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete softkey.", 403);

    Logger.logInfo("Delete softkey for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignId(pSecSignIdentity, pRequestContext, pConnection);

    // Delete softkey
    deleteSoftKeys(secsignID.getUserIdId(), pRequestContext, pConnection);
  }

  /**
   * Selbstmethode zum Löschen des Zertifikats.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pCertificateId Bearbeitetes Zertifikat.
   * @param pRequestContext Anfragekontext.
   */

  private final void deleteCertificate(String pSecSignIdentity, Long pCertificateId, RequestContext pRequestContext, Connection pConnection) throws RestException,
                                                                                                                                              ServiceException,
                                                                                                                                              SQLException
  {
    // Certificate deletion checks the softkey-deletion right, so that single right covers both
    // operations, matching the combined message below.
    boolean allowed = pSecSignIdentity.equalsIgnoreCase(CurrentUser.getSecSignId()) || hasDataRight("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID");

    if (!allowed) throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to delete certificate or softkey.", 403);

    // pCertificateId is concatenated as it is, so a null prints as "null".
    Logger.logInfo("Delete certificate with ID '" + pCertificateId + "' for SecSign ID '" + pSecSignIdentity + "'.");

    // Get SecSignID
    SecSignID secsignID = loadSecSignId(pSecSignIdentity, pRequestContext, pConnection);

    // Delete certificate
    deleteCertificateAndSoftKey(secsignID.getUserIdId(), pCertificateId, pRequestContext, pConnection);
  }

  /**
   * Selbstmethode überprüfen das ein Objekt bearbeitet werden darf.
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Unbearbeitetes Objekt.
   */

  private final void applyEditRestrictions(String pSecSignIdentity, IdProfile pIdProfile, IdProfile pOldIdProfile, Set<String> pReqAtts) throws RestException, ServiceException,
                                                                                                                                               SQLException
  {
    // Bearbeitungsrechte u Sichtbarkeit prüfen
    IdProfileConf idProfileConf = ServiceLocator.getInstance().getService(IdProfileConfigService.class).getIdProfileConf(getOrgId());

    // Ohne IDProfileConf keine Prüfung
    if (idProfileConf == null) { return; }

    // Allg. Daten
    // title
    if (ObjectUtils.isTrue(idProfileConf.getTitleEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getTitle(), pOldIdProfile.getTitle()))
      {
        // A true edit flag locks the field. Any difference from the stored value, ignoring case,
        // rejects the whole request, so a change of case alone passes. Fields are checked in this
        // order, and a rejection leaves every earlier locked field already cleared in
        // pOldIdProfile and removed from pReqAtts.
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'title'.");
      }

      // Daten löschen
      pOldIdProfile.setTitle(null);
      // Once a locked field passes, it is cleared in pOldIdProfile and its key is removed from
      // pReqAtts, so the rest of the update sees it as neither stored nor requested. pReqAtts must
      // therefore be mutable. Set.remove matches exactly, so each key must be spelled and cased as
      // the caller stored it, such as "title" here but "NobilityTitle" below.
      pReqAtts.remove("title");
    }
    // nobilityTitle
    if (ObjectUtils.isTrue(idProfileConf.getNobilityTitlEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getNobilityTitle(), pOldIdProfile.getNobilityTitle()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'NobilityTitle'.");
      }

      // Daten löschen
      pOldIdProfile.setNobilityTitle(null);
      pReqAtts.remove("NobilityTitle");
    }
    // language
    if (ObjectUtils.isTrue(idProfileConf.getLanguageEdit()))
    {
      // Nur zwei gesetzte, unterschiedliche Werte sind unzulässig
      String newLanguage = pIdProfile.getLanguage();
      String oldLanguage = pOldIdProfile.getLanguage();

      // Language is checked more loosely than the string fields above. Only two set, different
      // values are rejected, so a null on either side passes.
      if (newLanguage != null && oldLanguage != null && !newLanguage.equalsIgnoreCase(oldLanguage))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'language'.");
      }

      // Daten löschen
      pOldIdProfile.setLanguage(null);
      // A language supplied where none was stored also passes and is removed from pReqAtts here.
      pReqAtts.remove("language");
    }
    // firstname
    if (ObjectUtils.isTrue(idProfileConf.getFirstNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getFirstName(), pOldIdProfile.getFirstName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'firstname'.");
      }

      // Daten löschen
      pOldIdProfile.setFirstName(null);
      pReqAtts.remove("FirstName");
    }
    // middleName
    if (ObjectUtils.isTrue(idProfileConf.getMiddleNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMiddleName(), pOldIdProfile.getMiddleName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'middlename'.");
      }

      // Daten löschen
      pOldIdProfile.setMiddleName(null);
      pReqAtts.remove("MiddleName");
    }
    // lastname
    if (ObjectUtils.isTrue(idProfileConf.getLastNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getLastName(), pOldIdProfile.getLastName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'lastname'.");
      }

      // Daten löschen
      pOldIdProfile.setLastName(null);
      pReqAtts.remove("LastName");
    }
    // birthdate
    if (ObjectUtils.isTrue(idProfileConf.getBirthDateEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      Date newDate = pIdProfile.getBirthDate();
      Date oldDate = pOldIdProfile.getBirthDate();

      if ((newDate != null && oldDate != null) && newDate.compareTo(oldDate) != 0)
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthdate'.");
      }

      // Clearing a stored birthdate is rejected as well. Setting one where none was stored passes,
      // since only these two cases throw.
      if (newDate == null && oldDate != null)
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthdate'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthDate(null);
      // A birthdate added where none was stored also passes, and its key is removed here like any
      // other locked field.
      pReqAtts.remove("BirthDate");
    }
    // birthplace
    if (ObjectUtils.isTrue(idProfileConf.getBirthPlaceEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getBirthPlace(), pOldIdProfile.getBirthPlace()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthplace'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthPlace(null);
      pReqAtts.remove("BirthPlace");
    }
    // birthcountry
    if (ObjectUtils.isTrue(idProfileConf.getBirthCountryEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getBirthCountry(), pOldIdProfile.getBirthCountry()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'birthcountry'.");
      }

      // Daten löschen
      pOldIdProfile.setBirthCountry(null);
      pReqAtts.remove("BirthCountry");
    }
    // Kontaktdaten
    // emailaddress
    if (ObjectUtils.isTrue(idProfileConf.getEmailAddressEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getEmailAddress(), pOldIdProfile.getEmailAddress()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'emailaddress'.");
      }

      // Daten löschen
      pOldIdProfile.setEmailAddress(null);
      pReqAtts.remove("EmailAddress");
    }
    // mobilphonenr
    if (ObjectUtils.isTrue(idProfileConf.getMobilPhoneNrEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMobilPhoneNr(), pOldIdProfile.getMobilPhoneNr()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'mobilephonenr'.");
      }

      // Daten löschen
      pOldIdProfile.setMobilPhoneNr(null);
      pReqAtts.remove("MobilPhoneNr");
    }
    // landlineNr
    if (ObjectUtils.isTrue(idProfileConf.getLandlineNrEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getLandlineNr(), pOldIdProfile.getLandlineNr()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'landlinenr'.");
      }

      // Daten löschen
      pOldIdProfile.setLandlineNr(null);
      pReqAtts.remove("LandlineNr");
    }
    // Firma
    // position
    if (ObjectUtils.isTrue(idProfileConf.getPositionEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getPosition(), pOldIdProfile.getPosition()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'position'.");
      }

      // Daten löschen
      pOldIdProfile.setPosition(null);
      pReqAtts.remove("Position");
    }
    // department
    if (ObjectUtils.isTrue(idProfileConf.getDepartmentEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getDepartment(), pOldIdProfile.getDepartment()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'department'.");
      }

      // Daten löschen
      pOldIdProfile.setDepartment(null);
      pReqAtts.remove("Department");
    }
    // userprincipalname
    if (ObjectUtils.isTrue(idProfileConf.getUpnEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getUserPrincipalName(), pOldIdProfile.getUserPrincipalName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'userPrincipalName'.");
      }

      // Daten löschen
      pOldIdProfile.setUserPrincipalName(null);
      // The key here is "upn", not the field name. Likewise "adguid" and "adsid" are used below.
      pReqAtts.remove("upn");
    }
    // adObjectGUID
    if (ObjectUtils.isTrue(idProfileConf.getAdGuidEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAdObjectGUID(), pOldIdProfile.getAdObjectGUID()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'AD object GUID'.");
      }

      // Daten löschen
      pOldIdProfile.setAdObjectGUID(null);
      pReqAtts.remove("adguid");
    }
    // adObjectSID
    if (ObjectUtils.isTrue(idProfileConf.getAdSidEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAdObjectSid(), pOldIdProfile.getAdObjectSid()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'AD object SID'.");
      }

      // Daten löschen
      pOldIdProfile.setAdObjectSid(null);
      pReqAtts.remove("adsid");
    }
    // Company Name
    if (ObjectUtils.isTrue(idProfileConf.getCompanyNameEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCompanyName(), pOldIdProfile.getCompanyName()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'companyname'.");
      }

      // Daten löschen
      pOldIdProfile.setCompanyName(null);
      pReqAtts.remove("CompanyName");
    }
    // Postanschrift und Telefonnummer
    // salutation
    if (ObjectUtils.isTrue(idProfileConf.getSalutationEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getSalutation(), pOldIdProfile.getSalutation()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'salutation'.");
      }

      // Daten löschen
      pOldIdProfile.setSalutation(null);
      pReqAtts.remove("Salutation");
    }
    // mailsalutation
    if (ObjectUtils.isTrue(idProfileConf.getMailSalutEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getMailSalutation(), pOldIdProfile.getMailSalutation()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'mailsalutation'.");
      }

      // Daten löschen
      pOldIdProfile.setMailSalutation(null);
      pReqAtts.remove("MailSalutation");
    }
    // address1
    if (ObjectUtils.isTrue(idProfileConf.getAddress1Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAddress1(), pOldIdProfile.getAddress1()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'adress1'.");
      }

      // Daten löschen
      pOldIdProfile.setAddress1(null);
      pReqAtts.remove("Address1");
    }
    // address2
    if (ObjectUtils.isTrue(idProfileConf.getAddress2Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAddress2(), pOldIdProfile.getAddress2()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'address2'.");
      }

      // Daten löschen
      pOldIdProfile.setAddress2(null);
      pReqAtts.remove("Address2");
    }
    // co
    if (ObjectUtils.isTrue(idProfileConf.getCoEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCo(), pOldIdProfile.getCo()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'co'.");
      }

      // Daten löschen
      pOldIdProfile.setCo(null);
      pReqAtts.remove("Co");
    }
    // attraddition1
    if (ObjectUtils.isTrue(idProfileConf.getAttrAddition1Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAttrAddition1(), pOldIdProfile.getAttrAddition1()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'attraddition1'.");
      }

      // Daten löschen
      pOldIdProfile.setAttrAddition1(null);
      pReqAtts.remove("AttrAddition1");
    }
    // attraddition2
    if (ObjectUtils.isTrue(idProfileConf.getAttrAddition2Edit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getAttrAddition2(), pOldIdProfile.getAttrAddition2()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'attraddition2'.");
      }

      // Daten löschen
      pOldIdProfile.setAttrAddition2(null);
      pReqAtts.remove("AttrAddition2");
    }
    // city
    if (ObjectUtils.isTrue(idProfileConf.getCityEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getCity(), pOldIdProfile.getCity()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'city'.");
      }

      // Daten löschen
      pOldIdProfile.setCity(null);
      pReqAtts.remove("City");
    }
    // zipcode
    if (ObjectUtils.isTrue(idProfileConf.getZipCodeEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getZipCode(), pOldIdProfile.getZipCode()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'zip code'.");
      }

      // Daten löschen
      pOldIdProfile.setZipCode(null);
      pReqAtts.remove("ZipCode");
    }
    // state
    if (ObjectUtils.isTrue(idProfileConf.getStateEdit()))
    {
      // Der Wert des Datensatzes und der eingehenden Daten ist identisch. Ggf. sind beide null
      if (!StringUtil.equalsIgnoreCaseNullable(pIdProfile.getState(), pOldIdProfile.getState()))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'state'.");
      }

      // Daten löschen
      pOldIdProfile.setState(null);
      pReqAtts.remove("State");
    }
    // country
    if (ObjectUtils.isTrue(idProfileConf.getCountryEdit()))
    {
      // Nur zwei gesetzte, unterschiedliche Werte sind unzulässig
      String newCountry = pIdProfile.getCountry();
      String oldCountry = pOldIdProfile.getCountry();

      // Country uses the same loose rule as language, so a null on either side passes.
      if (newCountry != null && oldCountry != null && !newCountry.equalsIgnoreCase(oldCountry))
      {
        throw new RestException("Cannot update id profile of SecSignID '" + pSecSignIdentity + "' because the user is not allowed to edit field 'country'.");
      }

      // Daten löschen
      pOldIdProfile.setCountry(null);
      pReqAtts.remove("Country");
    }
    // Alle Visibilities
    applyVisibilityRestrictions(pSecSignIdentity, idProfileConf, pIdProfile, pOldIdProfile);
  }

  /**
   * Selbstmethode für die Überprüfung von Visibility Attributen
   *
   * @param pSecSignIdentity Objekt zu bearbeitender SecSignID.
   * @param pIdProfileConf Objekt.
   * @param pIdProfile Zu bearbeitendes Objekt.
   * @param pOldIdProfile Zu vergleichendes Objekt
   */

  private final void applyVisibilityRestrictions(String pSecSignIdentity,
                                                 IdProfileConf pIdProfileConf,
                                                 IdProfile pIdProfile,
                                                 IdProfile pOldIdProfile) throws RestException
  {
    // Visibility checks run only after every field check above has passed. Each call gets the
    // field name, its lock flag, the configured default, the request getter, and the stored
    // profile's getter and setter. pIdProfile is reached only through getters here, so these calls
    // can write only to pOldIdProfile.
    checkVisibilityEdit("prfVisibility", pIdProfileConf.getPrfVisibilityEdit(), pIdProfileConf.getPrfVisibilityDef(),
      pIdProfile::getPrfVisibility, pOldIdProfile::getPrfVisibility, pOldIdProfile::setPrfVisibility, pSecSignIdentity);
    checkVisibilityEdit("identVisib", pIdProfileConf.getIdentVisibEdit(), pIdProfileConf.getIdentVisibDefault(),
      pIdProfile::getIdentVisib, pOldIdProfile::getIdentVisib, pOldIdProfile::setIdentVisib, pSecSignIdentity);
    checkVisibilityEdit("languageVisib", pIdProfileConf.getLanguageVisibEdit(), pIdProfileConf.getLanguageVisibDef(),
      pIdProfile::getLanguageVisib, pOldIdProfile::getLanguageVisib, pOldIdProfile::setLanguageVisib, pSecSignIdentity);
    checkVisibilityEdit("nobiliTitVisib", pIdProfileConf.getNobiliTitVisibEdit(), pIdProfileConf.getNobiliTitVisibDef(),
      pIdProfile::getNobiliTitVisib, pOldIdProfile::getNobiliTitVisib, pOldIdProfile::setNobiliTitVisib, pSecSignIdentity);
    checkVisibilityEdit("titleVisib", pIdProfileConf.getTitleVisibEdit(), pIdProfileConf.getTitleVisibDefault(),
      pIdProfile::getTitleVisib, pOldIdProfile::getTitleVisib, pOldIdProfile::setTitleVisib, pSecSignIdentity);
    checkVisibilityEdit("firstNameVisib", pIdProfileConf.getFirstNameVisibEdit(), pIdProfileConf.getFirstNameVisibDef(),
      pIdProfile::getFirstNameVisib, pOldIdProfile::getFirstNameVisib, pOldIdProfile::setFirstNameVisib, pSecSignIdentity);
    // From here on, several fields pass the lock flag of the value itself rather than a separate
    // visibility flag. Locking middle name, last name, birth date, birth place, mobile phone,
    // landline, position, department, salutation, mail salutation, both addresses, co, city, zip
    // code, state, country or UPN therefore also governs that field's visibility.
    checkVisibilityEdit("middleNameVisi", pIdProfileConf.getMiddleNameEdit(), pIdProfileConf.getMiddleNameVisiDef(),
      pIdProfile::getMiddleNameVisi, pOldIdProfile::getMiddleNameVisi, pOldIdProfile::setMiddleNameVisi, pSecSignIdentity);
    checkVisibilityEdit("lastNameVisib", pIdProfileConf.getLastNameEdit(), pIdProfileConf.getLastNameVisibDef(),
      pIdProfile::getLastNameVisib, pOldIdProfile::getLastNameVisib, pOldIdProfile::setLastNameVisib, pSecSignIdentity);
    checkVisibilityEdit("birthDateVisib", pIdProfileConf.getBirthDateEdit(), pIdProfileConf.getBirthDateVisibDef(),
      pIdProfile::getBirthDateVisib, pOldIdProfile::getBirthDateVisib, pOldIdProfile::setBirthDateVisib, pSecSignIdentity);
    checkVisibilityEdit("birthPlaceVisi", pIdProfileConf.getBirthPlaceEdit(), pIdProfileConf.getBirthPlaceVisiDef(),
      pIdProfile::getBirthPlaceVisi, pOldIdProfile::getBirthPlaceVisi, pOldIdProfile::setBirthPlaceVisi, pSecSignIdentity);
    checkVisibilityEdit("birthCntryVisi", pIdProfileConf.getBirthCntryVisiEdit(), pIdProfileConf.getBirthCntryVisiDef(),
      pIdProfile::getBirthCntryVisi, pOldIdProfile::getBirthCntryVisi, pOldIdProfile::setBirthCntryVisi, pSecSignIdentity);
    checkVisibilityEdit("nationltyVisib", pIdProfileConf.getNationltyVisibEdit(), pIdProfileConf.getNationalityVisiDef(),
      pIdProfile::getNationltyVisib, pOldIdProfile::getNationltyVisib, pOldIdProfile::setNationltyVisib, pSecSignIdentity);
    checkVisibilityEdit("emailAddrVisib", pIdProfileConf.getEmailAddrVisibEdit(), pIdProfileConf.getEmailAddrVisibDef(),
      pIdProfile::getEmailAddrVisib, pOldIdProfile::getEmailAddrVisib, pOldIdProfile::setEmailAddrVisib, pSecSignIdentity);
    checkVisibilityEdit("mbilPhnNrVisi", pIdProfileConf.getMobilPhoneNrEdit(), pIdProfileConf.getMbilPhnNrVisiDef(),
      pIdProfile::getMbilPhnNrVisi, pOldIdProfile::getMbilPhnNrVisi, pOldIdProfile::setMbilPhnNrVisi, pSecSignIdentity);
    checkVisibilityEdit("landlineNrVisi", pIdProfileConf.getLandlineNrEdit(), pIdProfileConf.getLandlineNrVisiDef(),
      pIdProfile::getLandlineNrVisi, pOldIdProfile::getLandlineNrVisi, pOldIdProfile::setLandlineNrVisi, pSecSignIdentity);
    checkVisibilityEdit("positionVisib", pIdProfileConf.getPositionEdit(), pIdProfileConf.getPositionVisibDef(),
      pIdProfile::getPositionVisib, pOldIdProfile::getPositionVisib, pOldIdProfile::setPositionVisib, pSecSignIdentity);
    checkVisibilityEdit("departmentVisi", pIdProfileConf.getDepartmentEdit(), pIdProfileConf.getDepartmentVisiDef(),
      pIdProfile::getDepartmentVisi, pOldIdProfile::getDepartmentVisi, pOldIdProfile::setDepartmentVisi, pSecSignIdentity);
    checkVisibilityEdit("companyNamVisi", pIdProfileConf.getCompanyNamVisiEdit(), pIdProfileConf.getCompanyNamVisiDef(),
      pIdProfile::getCompanyNamVisi, pOldIdProfile::getCompanyNamVisi, pOldIdProfile::setCompanyNamVisi, pSecSignIdentity);
    checkVisibilityEdit("salutationVisi", pIdProfileConf.getSalutationEdit(), pIdProfileConf.getSalutVisibDefault(),
      pIdProfile::getSalutationVisi, pOldIdProfile::getSalutationVisi, pOldIdProfile::setSalutationVisi, pSecSignIdentity);
    checkVisibilityEdit("mailSalutVisib", pIdProfileConf.getMailSalutEdit(), pIdProfileConf.getMailSalutVisiDef(),
      pIdProfile::getMailSalutVisib, pOldIdProfile::getMailSalutVisib, pOldIdProfile::setMailSalutVisib, pSecSignIdentity);
    checkVisibilityEdit("address1Visib", pIdProfileConf.getAddress1Edit(), pIdProfileConf.getAddress1VisibDef(),
      pIdProfile::getAddress1Visib, pOldIdProfile::getAddress1Visib, pOldIdProfile::setAddress1Visib, pSecSignIdentity);
    checkVisibilityEdit("address2Visib", pIdProfileConf.getAddress2Edit(), pIdProfileConf.getAddress2VisibDef(),
      pIdProfile::getAddress2Visib, pOldIdProfile::getAddress2Visib, pOldIdProfile::setAddress2Visib, pSecSignIdentity);
    checkVisibilityEdit("coVisibility", pIdProfileConf.getCoEdit(), pIdProfileConf.getCoVisibDefault(),
      pIdProfile::getCoVisibility, pOldIdProfile::getCoVisibility, pOldIdProfile::setCoVisibility, pSecSignIdentity);
    checkVisibilityEdit("attrAddt1Visi", pIdProfileConf.getAttrAddt1VisiEdit(), pIdProfileConf.getAttrAddt1VisiDef(),
      pIdProfile::getAttrAddt1Visi, pOldIdProfile::getAttrAddt1Visi, pOldIdProfile::setAttrAddt1Visi, pSecSignIdentity);
    checkVisibilityEdit("attrAddt2Visi", pIdProfileConf.getAttrAddt2VisiEdit(), pIdProfileConf.getAttrAddt2VisiDef(),
      pIdProfile::getAttrAddt2Visi, pOldIdProfile::getAttrAddt2Visi, pOldIdProfile::setAttrAddt2Visi, pSecSignIdentity);
    checkVisibilityEdit("cityVisibility", pIdProfileConf.getCityEdit(), pIdProfileConf.getCityVisibDefault(),
      pIdProfile::getCityVisibility, pOldIdProfile::getCityVisibility, pOldIdProfile::setCityVisibility, pSecSignIdentity);
    checkVisibilityEdit("zipCodeVisib", pIdProfileConf.getZipCodeEdit(), pIdProfileConf.getZipCodeVisibDefaul(),
      pIdProfile::getZipCodeVisib, pOldIdProfile::getZipCodeVisib, pOldIdProfile::setZipCodeVisib, pSecSignIdentity);
    checkVisibilityEdit("stateVisib", pIdProfileConf.getStateEdit(), pIdProfileConf.getStateVisibDefault(),
      pIdProfile::getStateVisib, pOldIdProfile::getStateVisib, pOldIdProfile::setStateVisib, pSecSignIdentity);
    checkVisibilityEdit("countryVisib", pIdProfileConf.getCountryEdit(), pIdProfileConf.getCountryVisibDefaul(),
      pIdProfile::getCountryVisib, pOldIdProfile::getCountryVisib, pOldIdProfile::setCountryVisib, pSecSignIdentity);
    checkVisibilityEdit("upnVisibility", pIdProfileConf.getUpnEdit(), pIdProfileConf.getUpnVisibDefault(),
      pIdProfile::getUpnVisibility, pOldIdProfile::getUpnVisibility, pOldIdProfile::setUpnVisibility, pSecSignIdentity);
    checkVisibilityEdit("adObjectGUIDVisib", pIdProfileConf.getAdGuidVisibEdit(), pIdProfileConf.getAdGuidVisibDefault(),
      pIdProfile::getAdObjectGUIDVisib, pOldIdProfile::getAdObjectGUIDVisib, pOldIdProfile::setAdObjectGUIDVisib, pSecSignIdentity);
    checkVisibilityEdit("adObjectSidVisib", pIdProfileConf.getAdSidVisibEdit(), pIdProfileConf.getAdSidVisibDefault(),
      pIdProfile::getAdObjectSidVisib, pOldIdProfile::getAdObjectSidVisib, pOldIdProfile::setAdObjectSidVisib, pSecSignIdentity);
  }

    /*
     * ReST service for SecSign IDs.
     */



    /**
     * Checks whether a requested value of an IdProfile field may be applied. <br>
     * 
     * Nothing is done if ignoreIt is true. If the requested value is set and differs from the
     * current value of the field, it is only accepted when it equals the default value; otherwise
     * an exception is thrown. At the end the target of the field is set to null.
     * 
     * @param fieldName
     * @param ignoreIt
     * @param defaultValue
     * @param fieldGetter
     * @param fieldToSetFrom
     * @param fieldToSetTo
     * @param userName
     *
     * @throws RestException 
     */
    private static void checkVisibilityEdit(String fieldName, Boolean ignoreIt, Long defaultValue, Supplier<Long> fieldGetter, Supplier<Long> fieldToSetFrom, Consumer<Long> fieldToSetTo,
            String userName) throws RestException {
        // When ignoreIt is true the target is left untouched. Only the non-ignored path ends by
        // setting it to null.
        if (ObjectUtils.isTrue(ignoreIt)){
            return;
        }
        Long currentValue = fieldGetter.get();
        Long requestedValue = fieldToSetFrom.get();
        // A null requested value, or one equal to the current value, passes without a right. A
        // different value passes only if it equals the default. Example: default 0, current 5:
        // requesting 0 is accepted, requesting 7 throws, requesting 5 is silently accepted.
        if (requestedValue != null && !Objects.equals(currentValue, requestedValue)){
            if (!requestedValue.equals(defaultValue)){
                throw new RestException("Cannot update id profile of SecSignID '" + userName + "' because the user is not allowed to edit field '" + fieldName + "'.");
            }          
            Logger.trace("IdProfile update for user '" + userName + "': setting '" + fieldName + "' to '" + requestedValue + "' is allowed because its set to the default value.");
           
            fieldToSetTo.accept(requestedValue);
        }
        fieldToSetTo.accept(null);
    }

    /**
     * Sets the verified flags for email address, mobile phone number, and landline number in the IDProfile of a SecSignID user.
     * 
     * @param secsignid
     *            the name of the SecSignId user
     * @param verifyEmailAddress
     *            true, if e-mail address shall be marked as confirmed
     * @param verifyMobilePhoneNumber
     *            true, if mobile phone number shall be marked as confirmed
     * @param verifyLandLineNumber
     *            true, if landline number shall be marked as confirmed
     * @throws SQLException
     * @throws RestException
     * @throws ServiceException 
     */
    private final void setVerifiedFlags(String secsignid, boolean verifyEmailAddress, boolean verifyMobilePhoneNumber, boolean verifyLandLineNumber, RequestContext context, Connection conn)
            throws RestException, SQLException, ServiceException {

        StringBuilder whatsConfirmed = new StringBuilder();
        IdProfile profile = new IdProfile();

        // Every requested flag is checked for its own right before anything is written, so a
        // missing right aborts with 403 and no flag is stored.
        if (verifyEmailAddress) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("e-mail address ");
            profile.setEmailAddressVerifd(Boolean.TRUE);
        }

        if (verifyMobilePhoneNumber) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("mobile phone number ");
            profile.setMobilPhoneNrVerifd(Boolean.TRUE);
        }

        if (verifyLandLineNumber) {
            if(!hasDataRight("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber")) {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to confirm email address or mobile phone number data.", 403);
            }
            whatsConfirmed.append("landline number ");
            profile.setLandlineNrVerifd(Boolean.TRUE);
        }

        Logger.info("Setting the " + whatsConfirmed + " as confirmed for SecSign ID  '" + secsignid + "'.");

        PasswordService secsignidBl = new PasswordService(context, getRequestContext());
        long userIdId = secsignidBl.getUserIdIdByName(secsignid, getOrgId3(), conn);

        IdProfileDao idProfileDao = new IdProfileDao(context, getRequestContext());
        IdProfile searchCriterion = new IdProfile();
        searchCriterion.setUserIdId(userIdId);
        long rowsUpdated = 0;

        try {
            rowsUpdated = idProfileDao.updateWhere(profile, searchCriterion, conn);
        } catch (DatabaseException e) {
            throw new RestException("Could not update the ID profile of the SecSign ID '" + secsignid + "': " + e.getMessage(), e);
        }

        // Exactly one profile row must match the user. Zero or several rows are reported as an
        // error rather than accepted.
        if (1 != rowsUpdated) {
            throw new RestException("The update of the ID profile of the SecSign ID '" + secsignid + "' updated " + rowsUpdated + " rows instead of 1.");
        }
    }

    /**
     * Updates the TOTP shared secret of the specified SecSign ID from the request parameters "totpsecrethex" or "generatetotpsecret".
     * If the user is the current session user, the session right "welroren.secsignid.rest.v1.SecSignId.updateTotpSecret" is not needed. Otherwise the session user needs that session right.
     * 
     * @param secsignid
     * @param context
     * @param conn
     * @throws RestException
     * @throws SQLException
     * @throws ServiceException 
     */
    private final void updateTotpSecretIfAllowed(String secsignid, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {

        // The name comparison ignores case. A user changing the secret of their own SecSignID
        // needs no extra right.
        if (!secsignid.equalsIgnoreCase(CurrentUser.getSecSignId())) { // if not current user;
            if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateTotpSecret")) { //check user needs right updateTotpSecret.
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update the TOTP shared secret.", 403);
            }
        }

        updateTotpSecret(secsignid, context, conn);

    }

    /**
     * Updates the TOTP shared secret of the specified SecSign ID that already exists and is active in the database inside the SecSignId table column 'totpSecret'. The secret is taken from the request parameter "totpsecrethex" or generated if "generatetotpsecret" is set; without either the column is set to NULL. No rights are checked on this method. Ensure, you call this method only if the executing user is allowed to do so.
     * 
     * @param secsignid
     * @param context
     * @param conn
     * @throws RestException
     */
    public void updateTotpSecret(String secsignid, RequestContext context, Connection conn) throws RestException, SQLException, ServiceException {
        Logger.info("Updating the TOTP shared secret of the SecSign ID '" + secsignid + "'.");


        // The request parameters are parsed before the database lookup, so malformed input fails
        // without touching the database.
        byte[] totpSecret = prepareTotpSecret(secsignid);

        SecSignID secsignIdUser = findSecSignIdInOrg(secsignid, true, context, conn);

        PasswordService secsignidBl = new PasswordService(context, getRequestContext());

        SecSignID whereTo = new SecSignID();
        whereTo.setId(secsignIdUser.getId());

        SecSignID setTo = new SecSignID();
        if (null == totpSecret) {
            setTo.setNullAttributes(new String[] { "totpSecret" }); // sets to NULL
        } else {
            // The raw secret bytes are stored Base64-encoded in the totpSecret column.
            setTo.setTotpSecret(Base64Util.encode(totpSecret));
        }

        long rowsUpdated = 0;

        try {
            rowsUpdated = secsignidBl.updateMatching(setTo, whereTo, conn);
        } catch (DatabaseException e) {
            throw new RestException("Failed to update the shared TOTP secret of SecSignID '" + secsignid + "': " + e.getMessage(), 500, e);
        }

        // Only one row, matched by the primary key, may change. Any other count is a 500.
        if (1 != rowsUpdated) {
            throw new RestException("The update of the shared TOTP secret of SecSignID '" + secsignid + "' changed " + rowsUpdated + " rows in the database instead of 1.", 500);
        }
    }

    /**
     * Gets the TOTP secret from the request parameters.
     * 
     * @param secsignid
     * @return
     * @throws RestException
     */
    private final byte[] prepareTotpSecret(String secsignid) throws RestException {
        byte[] totpSecret = null;

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
        // misspelled parameter means "do not generate".
        boolean generateTotpSecret = Boolean.parseBoolean(getRequestParam(new String[] { "generatetotpsecret" }));
        String totpSecretFromRequest = getRequestParam(new String[] { "totpsecrethex" });

        if (StringUtil.hasText(totpSecretFromRequest)) {
            Logger.debug("Storing the supplied TOTP shared secret for the SecSign ID user " + secsignid);

            if (generateTotpSecret) {
                throw new RestException("Either a TOTP shared secret can be supplied or the server can be asked to generate one. Both at the same time is not possible.", 500);
            } else {
                /*
                 * Try the Base32 variant of the shared secret
                 */
                try {
                    // Base32 is tried first. If it decodes without an IllegalArgumentException,
                    // the hex parser is never tried, so changing this order changes how some
                    // inputs are read.
                    Base32Decoder b32decoder = new Base32Decoder();
                    totpSecret = b32decoder.decode(totpSecretFromRequest);
                } catch (IllegalArgumentException e) {
                    Logger.debug("The supplied TOTP shared secret for the SecSign ID user " + secsignid + " is not in Base32 format. Will try hexadecimal format.");

                    /*
                     * The Base32 variant did not work. Try to parse the TOTP
                     * shared secret as the hexadecimal string
                     */
                    try {
                        totpSecret = DeviceHashCodec.fromHex(totpSecretFromRequest);
                    } catch (IllegalArgumentException e2) {
                        throw new RestException("The supplied TOTP shared secret for new SecSign ID user " + secsignid
                                + " is neither in Base32 format nor a in hexadecimal format. Example for the expected format of an SHA-1 shared secret: 01F90F1928D62A0A1C4B9ECF06EA2DFD950D7A5A.", 500, e2);
                    }
                }

                // Both an empty result and 20 bytes pass this check. Twenty bytes is the SHA-1 key
                // size: 40 hex characters or 32 Base32 characters (32 × 5 bits = 160 bits) decode
                // to it. An empty array is returned as is, so updateTotpSecret stores it
                // Base64-encoded rather than writing NULL.
                if ((totpSecret.length != 20) && (totpSecret.length != 0)) {
                    throw new RestException("The supplied TOTP shared secret for the new SecSign ID user " + secsignid
                            + " is " + totpSecret.length + " bytes long. It must be 20 bytes long for SHA-1.", 500);
                }
            }
        }

        // This is reached only when no secret text was given, because the text-plus-flag case
        // threw above. With neither parameter the method returns null, and the caller then sets
        // the column to NULL.
        if (generateTotpSecret) {
            Logger.debug("Generating a TOTP shared secret (SHA-1) for the SecSign ID user " + secsignid);

            totpSecret = new byte[20];
            RequestContext.getSecureRandom().nextBytes(totpSecret);
        }

        return totpSecret;
    }

    /**
     * migrates a secsignid to a new secsignid. User must have the appropriate right to do so
     * @param userName
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    private final Map<String, Object> migrateSecSignId(String userName, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to migrate secsignid.", 403);
        }
        String newUserName = getRequestParam(new String[] { "secsignid" });
        
        return migrateToNewUsername(userName, newUserName, context, conn);
    }

    /**
     * Either stores the migration in the shadow table to be confirmed later or migrates the user directly.
     * 
     * @param userName
     * @param newUserName
     * 		to be lowercased
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    private final Map<String, Object> migrateToNewUsername(String userName, String newUserName, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
    	
        // Both names are lowercased before the existence and pending-migration checks, so names
        // that differ only in case count as the same.
        userName = userName.toLowerCase();
        newUserName = newUserName.toLowerCase();
    	
    	
        // When this returns true the migration is only stored as a pending shadow entry and an
        // empty map is returned. Otherwise the user is migrated immediately.
        if(checkSecSignId("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", context, conn)) {
            Logger.trace("Store secsign id migration of secsignid '" + userName + "' in shadow database table.");

            SecSignID secsignId = loadSecSignId(userName, context, conn);


            SecSignID tmpCurrentNamedSecsignId = findSecSignIdInOrg(newUserName, false, context, conn);
            if (tmpCurrentNamedSecsignId != null){
                throw new RestException("Cannot migrate SecSignID '" + userName + "' to '" + newUserName + "' because another user already exists with the name '" + newUserName + "'.", 400);
            }

            SecSignIdShadowDao shadowDao = new SecSignIdShadowDao(context, getRequestContext());
            SecSignIDShadow searchCriteria = new SecSignIDShadow();
            searchCriteria.setNewUserName(newUserName);

            // A pending migration that already targets the same new name blocks this one, even
            // though no SecSignID with that name exists yet.
            long count = shadowDao.countMatching(searchCriteria, conn);
            if (count > 0){
                throw new RestException("Cannot migrate SecSignID '" + userName + "' to '" + newUserName + "' because the new user name is already in use for another migration to be confirmed", 400);
            }

            SecSignIDShadow newShadow = shadowDao.createShadow(secsignId);
            newShadow.setShadowCreatedBy(getSessionUserId());
            newShadow.setShadowActionType(ActionType.UPDATE);
            newShadow.setShadowDateCreated(new Date());
            newShadow.setNewUserName(newUserName);
            
            try {
                shadowDao.insert(newShadow, conn);
            } catch (SQLIntegrityConstraintViolationException ie) {
                throw new RestException("Cannot migrate SecSignID '" + userName + "' because another migration or password reset needs to be confirmed first", 409, ie);
            } catch (Exception e) {
                throw serverErrorWithCause("Cannot store reset password in secsign id shadow table", e);
            }
            return new HashMap<String, Object>();
        } else {
            return migrateUser(userName, newUserName, getSessionUserId(), null, context, conn);
            
        }
    }

    /**
     * Migrates a user to a new SecSign ID user name and locks the old one.
     * 
     * @param oldUserName
     * @param newUserName
     * @param oldUserOrgId
     * @param tenantOrgId
     * @param context
     * @param conn
     * @return
     * @throws RestException
     * @throws ServiceException
     * @throws SQLException
     */
    protected Map<String, Object> migrateUser(String oldUserName, String newUserName, Long oldUserOrgId, Long tenantOrgId, RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        Map<String, Object> res = null;

        // The comparison ignores case because both names are lowercased on the migration path.
        if (oldUserName.equalsIgnoreCase(newUserName)) {
            throw new RestException("Old and new SecSign ID username are equal. Cannot migrate SecSign ID.", 400);
        }

        UserIdManager uidManager = new UserIdManager(context, getRequestContext());
        SecSignID oldSecSignId = loadSecSignId(oldUserName, context, conn);
        UserId oldUserId = uidManager.findById(oldSecSignId.getUserIdId(), conn);
        IdProfileDao idProfileDao = new IdProfileDao(context, getRequestContext());
        IdProfile idProfile = idProfileDao.findByUserIdId(oldSecSignId.getUserIdId(), conn);
        // The new ID is created before anything is copied, because the copies below need its
        // userIdId and personId.
        res = createSecSignId(newUserName, oldUserId.getOrgId(), null, idProfile, null, new NamedNumber(10, "Examplebank migration from: " + oldUserName), context, conn);

        SecSignID newSecSignId = loadSecSignId(newUserName, context, conn);

        idProfile.setId(null); //prevent duplicate key from occurring when setting null on everything and then creating the same record
        // Clearing the link as well keeps the copied values from repointing the new user's
        // profile. The old profile supplies the values, and the new user's ID is only the
        // criterion.
        idProfile.setUserIdId(null);
        IdProfile valueForNewIdProfile = new IdProfile();
    	valueForNewIdProfile.setUserIdId(newSecSignId.getUserIdId());
        try {
			idProfileDao.updateWhere(idProfile, valueForNewIdProfile, conn);
		} catch (DatabaseException e) {
			throw serverErrorWithCause("Cannot update profile of migrated secsign id", e);
		}
        
        long removedProfileShadows = new ProfileShadowDao(context, getRequestContext()).deleteShadows(oldSecSignId.getUserIdId(), getOrgId3(), conn);
        Logger.trace("Deleted " + removedProfileShadows + " user profile shadow entries.");

        UserId newUserId = uidManager.findById(newSecSignId.getUserIdId(), conn);
        
        PersonMapper personDao = new PersonMapper(context, getRequestContext());
        Person oldPerson = personDao.getPersonWithDetails(conn, oldUserId.getPersonId(), false);

        // Without the id, the old person's fields are written onto the new person's row instead of
        // overwriting the key.
        oldPerson.setId(null);
        Person filterDataForNewPerson = new Person();
        filterDataForNewPerson.setId(newUserId.getPersonId());
        try {
            personDao.updateMatching(oldPerson, filterDataForNewPerson, conn);
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot update person of migrated secsign id", e);
        }
        
        // remove shadow entries in the Person shadow table for this "migrated" SecSignId user.
        long removedPersonShadows = new PersonShadowDao(context, getRequestContext()).deleteShadows(oldUserId.getPersonId(), getOrgId3(), conn);
        Logger.trace("Deleted " + removedPersonShadows + " user person shadow entries.");
        

        ContactDao contactDao = new ContactDao(context, getRequestContext());
        List<Contact> contacts = contactDao.findByPersonId(oldUserId.getPersonId(), conn);
        // The new person's existing contacts are deleted before the old ones are copied, so the
        // new person ends with exactly the old person's contacts. If the old person has no
        // contacts, the new person's contacts are left as they are.
        if (!contacts.isEmpty()) {
            Contact updateFrom = new Contact();
            updateFrom.setPersonId(newUserId.getPersonId());
            contactDao.deleteMatching(updateFrom, conn);
            
            for(Contact c: contacts) {
                // A null id makes each insert create a new row instead of colliding with the old
                // contact's key.
                c.setId((Long)null);
                c.setPersonId(newUserId.getPersonId());
                try {
                    contactDao.insert(c, conn);
                } catch (DatabaseException e) {
                    throw serverErrorWithCause("Cannot insert new contact for migrated secsign id", e);
                }
            }
        }

        ContactShadowDao contactShadowDao = new ContactShadowDao(context, getRequestContext());
        long removedCount = contactShadowDao.deleteShadows(oldUserId.getPersonId(), getOrgId3(), conn);
        Logger.trace("Deleted " + removedCount + " user contact shadow entries.");
       
        
        // update of EXT PERSON DATA
        Long orgId = getOrgId3();
        PersonDataTypeDao personDataTypeDao = new PersonDataTypeDao(context, getRequestContext());
        ExtPersonDataDao extPersonDataDao = new ExtPersonDataDao(context, getRequestContext());
        
        
        ExtPersonData extPersonDataToUpdate = new ExtPersonData();
        extPersonDataToUpdate.setPersonId(oldUserId.getPersonId());
        boolean errorOccured = false;
              
        for (ExtPersonData item : extPersonDataDao.findMatching(extPersonDataToUpdate, conn)) {
            try {    

                Long personTypeId = item.getPersonDataTypeId();
                String content = item.getContent();
                Long personId = newUserId.getPersonId();

                extPersonDataDao.updateValues(personId, personTypeId, new String[]{content}, orgId, conn);
            }
            catch (DatabaseException e) {
                throw serverErrorWithCause("Cannot update ext person data with type '" + item.getPersonDataTypeId() + "' of migrated secsign id", e);
            }
            // keep the old value as a backup entry of the old person
            try {
                PersonDataType ptype = personDataTypeDao.findById(item.getPersonDataTypeId(), conn);
                String ptypeDescription = ptype != null ? ptype.getDescription() : null;
                if (ptypeDescription == null) {
                    ptypeDescription = PersonDataType.getPersonDataTypeAsString(item.getPersonDataTypeId().intValue());
                }
                // Backup types are looked up by description and created only on first use, so
                // later migrations reuse the same "Migration Backup: ..." type.
                Long backupPtypeId = personDataTypeDao.getTypeId(conn, "Migration Backup: " + ptypeDescription);
                if (backupPtypeId == null) {
                    ptype = new PersonDataType();
                    ptype.setDescription("Migration Backup: " + ptypeDescription);
                    ptype.setCreatedBy(getSessionUserId());
                    ptype.setOrgId(orgId);
                    personDataTypeDao.insert(ptype, conn);
                    backupPtypeId = ptype.getId();
                }
                // The value is first stored under the old person with the backup type, and only
                // then is the original row deleted. The copy for the new person was written before
                // this block, so a backup failure never loses the new person's data.
                extPersonDataDao.updateValues(item.getPersonId(), backupPtypeId, new String[] { item.getContent() }, orgId, conn);
                extPersonDataDao.delete(item, conn);
            }
            catch (Exception e) {
                Logger.error(e, "Backup of ext person data type '" + item.getDescription() + "' failed");
                errorOccured = true;
            }
            
        }
        
        // remove shadow entries in the ExtPersonData shadow table for this "migrated" SecSignId user.
        long removedExtPersonDataShadows = new ExtPersonDataShadowDao(context, getRequestContext()).deleteShadowsByUserIdAndOrgId(oldUserId.getPersonId(), getOrgId3(), conn);
        Logger.trace("Deleted " + removedExtPersonDataShadows + " ext person data shadow entries.");
        
        
        // When any backup failed, every ext person data row of the old person is deleted. That
        // includes backup rows already written by earlier iterations, so the old person keeps
        // none.
        if (errorOccured) {
            Logger.trace("Backup of ext person data failed. Delete all ext person data entries of migrated SecSignID '" + oldUserName + "'.");
            ExtPersonData searchCriterionExtPerData = new ExtPersonData();
            searchCriterionExtPerData.setPersonId(oldUserId.getPersonId());
            long rowsDeleted = extPersonDataDao.deleteMatching(searchCriterionExtPerData, conn);
            Logger.trace("Deleted " + rowsDeleted + " ext person data entries.");
        }

        
        UserStatusHistoryMapper historyDao = new UserStatusHistoryMapper(context, getRequestContext());
        if(historyDao.getLastUserStatusOfType(6, conn, oldUserId.getId()) != null) {
            changeUserStatus(newUserId.getId(), newSecSignId, null, 6, "Changed status to 'to be activated' because of migration", context, conn);
        }

        UserGroupDao groupDao = new UserGroupDao(context, getRequestContext());
        List<UserGroup> groups = groupDao.findGroupsOfUser(oldUserId.getId(), false, false, conn);
        for (UserGroup group : groups) {
            addUserToGroup(group, newUserId.getId(), context, conn);
        }
        
        InetAddress address = getRemoteAddress();
        String sessionName = serverSession.getUserName();
        try {
    		String comment = "User '" + oldUserName + "' was migrated to new user '" + newUserName + "'.";
            // The old ID is locked only after everything was copied to the new one. A failure
            // earlier leaves the old ID usable.
            getSecSignIdService().lockIrrevocably(oldSecSignId, comment, oldUserOrgId, tenantOrgId, null, address, sessionName, conn);
        } catch (EmailPatternException e) {
            throw serverErrorWithCause("Cannot lock SecSignID '" + oldUserName + "'", e);
        }
    	UserStatusShadowDao userStatusShadowDao = new UserStatusShadowDao(context, getRequestContext());
    	removedCount = userStatusShadowDao.deleteShadowsByUserIdAndOrgId(oldSecSignId.getUserIdId(), getOrgId3(), conn);
    	Logger.trace("Deleted " + removedCount + " user status shadow entries.");
        
        
        SecSignIdUseDao secSignIdUseDao = new SecSignIdUseDao(context, null);
        SecSignIDUse use = new SecSignIDUse();
        use.setSecSignIdId(newSecSignId.getId());
        use.setSecSignIDUseTypeId(Long.valueOf(33));

        try {
            secSignIdUseDao.insert(use, conn);
        } catch (Exception e) {
            throw serverErrorWithCause("Could not log the migration of a SecSignID in the database", e);
        }

        return res;
    }

    private final void addUserToGroup(UserGroup group, Long newUserId, RequestContext context, Connection conn) throws SQLException, RestException, ServiceException {
        
        Long sessionOrgId = getOrgId3();
        Long groupOrgId = group.getOrgId();
        
        // A group in another org is accepted only if that org is a tenant of the session's org.
        // Otherwise the whole migration fails with 403.
        if(!ObjectUtils.equal(groupOrgId, sessionOrgId)) {
            if(groupOrgId != null && OrgTenantUtils.isOrgOrChildTenant(sessionOrgId, groupOrgId)) {
       
                Logger.info("User will be added to a group in another org. Usergroup org '" + groupOrgId + "' and session org '" + sessionOrgId + "'.");
                
            } else {
           
                throw new RestException("User will be added to a group in another org. Usergroup org '" + groupOrgId + "' and session org '" + sessionOrgId + "'.",
                        403);
                
            }
        }
        
        
        String groupName = group.getName();
        // Groups without a name and the Anonymous group (any letter case) are skipped without
        // error, so the new user is simply not added to them.
        if(groupName == null) {
            Logger.warn("Found a group with no groupname. Group has ID :" + group.getId());
            return;
        }
        if(groupName.equalsIgnoreCase("Anonymous")) {
            Logger.warn("Cannot insert a user into the anonymous group, since this group represents users that are anonymous. Will skip the group.");
            return;
        }
        
        UserRole userRole = new UserRole();
        userRole.setUserGroup(group);
        userRole.setUserIdId(newUserId);
        UserRoleDao groupDao = new UserRoleDao(context, getRequestContext());
        try {
            groupDao.insert(userRole, conn);
        } catch (SQLException se) {
            // An existing membership is logged and ignored, so repeating the group copy does not
            // fail. Any other SQL error is rethrown.
            if(!groupDao.isDuplicateKeyError(se)) {
                throw se;
            } else {
                Logger.info("UserID " + newUserId + " is already member of user group " + groupName );
            }
        } catch (DatabaseException e) {
            throw serverErrorWithCause("Cannot update user group membership of user.", e);
        }
    }

    private final Map<String, Object> getUserList(RequestContext context, Connection conn) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create secsignid.", 403);
        }

        String secsignid = getRequestParam(new String[] { "secsignid" });
        String extguid = getRequestParam(new String[] { "extguid" });
        // The TOTP input is validated before anything is created, so an invalid secret aborts
        // before the SecSignID exists.
        byte[] totpSecret = prepareTotpSecret(secsignid);
        NamedNumber nnumber = new NamedNumber(6, "The user was created by: " + CurrentUser.getUserName());
        IdProfile idProfile = null;
        Long orgId = getOrgId3();
        
        
        // Creating the user in a tenant org needs an extra right, and checkTenantOrg must accept
        // the tenant for the session org. Otherwise the session org is used.
        if (hasRequestParam("tenantOrgId")) {
            if (!hasDataRight("welroren.secsignid.rest.v1.TenantUsers.addTenantUser")) {
                throw new RestException("User is not allowed to add tenant users", 403);
            }
            Long newTenantOrgId = getLongFirst(new String[] { "tenantOrgId" });
            OrgTenantUtils.assertTenantOfOrg(newTenantOrgId, getOrgId3(), conn);
            orgId = newTenantOrgId;
            Logger.info("Creating a new user for the tenant " + newTenantOrgId);
        }

        return createSecSignId(secsignid, orgId, totpSecret, idProfile, extguid, nnumber, context, conn);
    }
    
    
       
    private final Map<String, Object> createSbdUser(RequestContext context, Connection conn) throws RestException, ServiceException, SQLException {
        if (!hasDataRight("welroren.secsignid.rest.v1.SecSignId.createSecSignId")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create secsignid.", 403);
        }
        
        Map<String, Object> res = null;
        
        // SecSignId attributes:
        String firstname = getRequestParam(new String[] {"firstname"});
        String lastname = getRequestParam(new String[] {"lastname"});
        String email = getRequestParam(new String[] {"email"});
        
        // Custom values, will be stored as PersonDataType attributes.
        String sbdDepartment = getRequestParam(new String[] {"dienststelle"});
        String sdTicketId = getRequestParam(new String[] {"sdticketid"});
        String idType = getRequestParam(new String[] {"idtype"});
        String idNumer = getRequestParam(new String[] {"idnumber"});
        
        
        // This throws only when all five values are blank. A partly filled request continues, so
        // email is checked again below.
        if (StringUtil.allBlank(new String[] {email, lastname, firstname, sbdDepartment, sdTicketId})) {
            throw new RestException("Cannot create a SBD user without an email address, firstname, lastname, department, and SD-Ticket-ID.", 400);
        }
       
        email = email == null ? null : email.toLowerCase();
        
        if (StringUtil.isNullOrEmpty(email)) {
            throw new RestException("Cannot create a SBD user without an email address.", 400);
        }
        // The SecSignID name is derived from the lowercased email address, not taken from the
        // request.
        String secsignid = SecSignIdRequestHandler.createSecSignIdName(email, getOrgId3(), context, conn);
        NamedNumber nnumber = new NamedNumber(6, "The user was created by: " + CurrentUser.getUserName());
        res = createSecSignId(secsignid, getOrgId3(), null, null, null, nnumber, context, conn);
        
        // store SBD-specific PersonDataType attributes:
        storeCustomPersonData("sd_ticket_id", sdTicketId, PersonDataTypeConstants.STRING_TYPE, secsignid, context, conn);
        storeCustomPersonData("sbd_department", sbdDepartment, PersonDataTypeConstants.STRING_TYPE, secsignid, context, conn);
        storeCustomPersonData("sbd_id_type", idType, PersonDataTypeConstants.STRING_TYPE, secsignid, context, conn);
        storeCustomPersonData("sbd_id_number", idNumer, PersonDataTypeConstants.STRING_TYPE, secsignid, context, conn);
        
        // set user to registered, if status is not already at that state
        SecSignID sbdSecSignID = loadSecSignId(secsignid, context, conn);
        
        UserStatus currentSbdUserStatus = DaoFactory.getDaoWithContext(UserStatusService.class, getRequestContext()).getUserStatus(conn, sbdSecSignID.getUserIdId());
        
        
        // The status is read after creation. The update is skipped when the status is already the
        // target status, so no second history entry is written.
        if (currentSbdUserStatus.getUserStatusTypeId().intValue() != 7) {
        // only change status if it's not already at 'registered' (id 7) 
            try {
                DaoFactory.getDaoWithContext(UserStatusService.class, getRequestContext()).applyStatus(conn, currentSbdUserStatus, 7L, "SBD-Nutzer Erstanlage" , CurrentUser.getId(), null);
            } catch (SQLException | DatabaseException e) {
                throw new RestException("Failed to set the userstate to 'registered' for the new SBD user: "+ secsignid, 500, e);
            }
        }
        
        return res;
    }

    private final void storeCustomPersonData(String key, String value, Integer datatype, String secsignid, RequestContext context, Connection conn) throws RestException {
        
        PersonDataTypeDao pdtDao = new PersonDataTypeDao(context, getRequestContext());
        // The type is looked up by key in the session org and created if absent. A null id means
        // neither worked and is reported as a server error.
        Long personDataId;
        try {
            personDataId = pdtDao.getOrCreateId(conn, key, getOrgId3(), true);
        } catch(SQLException | ServiceException e) {
            throw serverErrorWithCause("Failed to look up or create the personDataType '" + key + "'", e);
        }
        
        if (personDataId == null) {
            throw serverError("Failed to create a personDataType for the new custom value!");
        }
        
        try {
            PasswordService secsignidBl = DaoFactory.getDaoWithContext(PasswordService.class, getRequestContext());
            secsignidBl.setExtPersonDataValues(secsignid, getOrgId3(), personDataId.intValue(), new String[] { value}, conn);
        } catch(SQLException | ServiceException | DatabaseException e) {
            throw serverErrorWithCause("Failed to store custom personDataType '" + key+"' with the value '" + value + "' for the user: "+ secsignid, e);
        }
    }

    private static final String SECSIGNID_DATARIGHT = "welroren.secsignid.rest.v1.SecSignId";

    private static final String CREATE_ADMIN_SECSIGNID_DATARIGHT = SECSIGNID_DATARIGHT + ".createSecSignIdAsAdmin";
    private static final String CREATE_ADMIN_SECSIGNID_ORG_DATARIGHT = SECSIGNID_DATARIGHT + ".createSecSignIdAsAdminInDifferentOrg";

    private static final String SYSADMIN_GROUP_NAME = "SysAdmin";

    public static final String PARAM_STATUS = "status";
    private static final String PARAM_DATEFROM = "datefrom";
    private static final String PARAM_DATEUNTIL = "dateuntil";
    private static final String PARAM_NAME = "name";
    private static final String PARAM_SECSIGNID = "secsignid";
    private static final String PARAM_NEWPWD = "newpwd";
    private static final String PARAM_NEWUSERPWD = "newuserpwd";
    private static final String PARAM_GROUPS_TO_ADD = "groupsToAdd";
    private static final String PARAM_SUPPRESS_CREATED_MAIL = "suppressmail";


    /**
     * Creates a new secsign id as admin, optionally in another org and assigned to a user group.
     */
    private final Map<String, Object> createAdminSecSignId(final Long requestOrgId,
                                                           final Long userGroupId,
                                                           final RequestContext requestContext,
                                                           final Connection connection)
            throws RestException, SQLException, ServiceException
    {
        String loggingName;
        Long newUserOrgId;

        if (!hasDataRight(CREATE_ADMIN_SECSIGNID_DATARIGHT))
        {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create "
                    + "secsignid and set the new secsign id as admin.", 403);
        }

        newUserOrgId = null == requestOrgId ? getOrgId() : requestOrgId;

        loggingName = "Admin/Internal user";

        if (!(newUserOrgId.equals(getOrgId())))
        {
            if (!hasDataRight(CREATE_ADMIN_SECSIGNID_ORG_DATARIGHT))
            {
                throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to create "
                        + "secsignid in another org and set the new secsign id as admin.", 403);
            }

            loggingName = "Admin for another org";
        }

        String userId = getRequestParam(PARAM_SECSIGNID);
        String externalUserGuid = getRequestParam("extguid");
        Map<String, Object> resultMap = createSecSignId(userId, newUserOrgId, null, null, externalUserGuid,
                new NamedNumber(10, "User was created with a usergroup/userrole. (" + loggingName + ")"),
                requestContext, connection);

        Logger.logSevere("Update user '" + userId + "' and set characteristics for 'intern' users "
                + "by assign to usergroup with ID '" + userGroupId + "'.");

        SecSignID newUser = findSecSignId(userId, newUserOrgId, true, requestContext, connection);


        UserGroupDao userGroupDao = new UserGroupDao(requestContext, getRequestContext());
        UserRoleDao userRoleDao = new UserRoleDao(requestContext, getRequestContext());

        if (null != userGroupId)
        {
            UserGroup selectedUserGroup;

            try
            {
                selectedUserGroup = userGroupDao.findById(userGroupId, newUserOrgId, connection);
            }
            catch (Exception e)
            {
                throw new RestException("No usergroup found with id '" + userGroupId + "': " + e.getMessage(), 500, e);
            }

            if (null == selectedUserGroup)
            {
                throw new RestException("No usergroup found with id '" + userGroupId + "'.", 400);
            }

            addUserToGroup(selectedUserGroup, newUser.getUserIdId(), requestContext, connection);
        }

        if (!(newUserOrgId.equals(getOrgId())))
        {
            Long sysAdminUserGroupId = userGroupDao.findGroupIdByName(SYSADMIN_GROUP_NAME, newUserOrgId, connection);

            if (null == sysAdminUserGroupId)
            {
                Logger.logWarning("The org with ID '" + newUserOrgId + "' does not have a " + SYSADMIN_GROUP_NAME + " usergroup. "
                        + "Create a new group.");

                UserGroup sysAdminUserGroup = new UserGroup();
                sysAdminUserGroup.setOrgId(newUserOrgId);
                sysAdminUserGroup.setName(SYSADMIN_GROUP_NAME);

                try
                {
                    userGroupDao.insert(sysAdminUserGroup, connection);
                    sysAdminUserGroupId = sysAdminUserGroup.getId();
                }
                catch (DatabaseException | ServiceException | SQLException e)
                {
                    throw new RestException("Cannot create " + SYSADMIN_GROUP_NAME + " group in org with ID '"
                            + newUserOrgId + "': " + e.getMessage(), 500, e);
                }
            }

            if (null == userGroupId
                    || !userGroupId.equals(sysAdminUserGroupId))
            {
                try
                {
                    userRoleDao.addUserToGroup(newUser.getUserIdId(), sysAdminUserGroupId, newUserOrgId, connection);
                }
                catch (ServiceException | SQLException e)
                {
                    throw new RestException("Cannot add user to " + SYSADMIN_GROUP_NAME + " group in org with ID '"
                            + newUserOrgId + "': " + e.getMessage(), 500, e);
                }
            }
        }

        if (hasParam("logintype")
                || hasParam("userlogintype"))
        {
            updateLoginType(userId, newUserOrgId, requestContext, connection);
        }

        PasswordService secSignIdBl = new PasswordService(requestContext, getRequestContext());

        Logger.logSevere("User will be sent an email with generated password to activate user '" + newUser + "'.");
        {
            String explicitUserPassword = getRequestParam(PARAM_NEWUSERPWD);

            String userPassword = StringUtil.hasText(explicitUserPassword)
                    ? explicitUserPassword
                    : getSecSignIdService().generatePassword(userId, 2, getOrgId(), connection);

            try
            {
                secSignIdBl.setInitialPassword(newUser, userPassword, connection);
            }
            catch (Exception e)
            {
                throw new RestException("The password cannot be updated for '" + userId + "' to sent an email: "
                        + e.getMessage(), 500, e);
            }

            try
            {
                EmailPatternUtils.createBuilder(9, newUserOrgId)
                        .addSecSignRecipient(newUser)
                        .addPattern("SECSIGNID", userId)
                        .addPattern("USER_NAME", userId)
                        .addPattern("USER_PASSWORD", userPassword)
                        .send(connection);
            }
            catch (Exception e)
            {
                Logger.logStackTraceWithMessage(e, "Cannot send email to SecSign ID '" + userId + "'");

                String errorMessage = "Cannot send email to SecSign ID '" + userId + "'. "
                        + "Wrong email address in users profile? "
                        + "(Original error message: " + e.getMessage() + ").";
                addMessage(errorMessage);
            }
        }

        // finish user set-up
        setInternStatus(newUser, !newUserOrgId.equals(getOrgId()), requestContext, connection);

        return resultMap;
    }

    /**
     * Creates a new secsign id
     *
     * @param userId            the name / id of the created user
     * @param newUserOrgId      the ID of the org the user is created in
     * @param certChain         the certificate of the user
     * @param receivedIdProfile the profile of the user
     * @param externalUserGuid  the external user guid
     * @param contactType       the reason why the user should be created
     * @param requestContext    the request context
     * @param connection        the database connection
     * @return a map that containes the userId
     * @throws RestException if the user can't be created
     */
    private final Map<String, Object> createSecSignId(String userId,
                                                      Long newUserOrgId,
                                                      byte[] certChain,
                                                      IdProfile receivedIdProfile,
                                                      String externalUserGuid,
                                                      NamedNumber contactType,
                                                      RequestContext requestContext,
                                                      Connection connection)

            throws RestException
    {
        Map<String, Object> resultMap = null;

        try
        {
            if (StringUtil.isNullOrEmpty(userId))
            {
                throw new RestException("Cannot create a SecSignID with empty username.", 400);
            }

            // lower case the loginname
            userId = userId.toLowerCase();

            if (StringUtil.isNullOrEmpty(userId))
            {
                throw new RestException("Cannot create a SecSignID with empty username.", 400);
            }

            if (null == newUserOrgId)
            {
                Logger.logSevere("Org ID of new user is null. Get the session/hostname org ID.");
                newUserOrgId = getOrgId();
            }

            // check if the user is the first created account
            boolean isFirstAccount = false;
            long numberOfAccounts = countSecSignIds(connection);

            if (numberOfAccounts < 1)
            {
                numberOfAccounts = countActiveSecSignIds(connection);
                if (numberOfAccounts < 1)
                {
                    isFirstAccount = true;
                }
            }

            Logger.logInfo("Create" + (isFirstAccount ? " the first" : "") + " secsign id with new name '" + userId + "'.");

            // process id profile
            IdProfile idProfile = null == receivedIdProfile
                    ? buildIdProfile((Collection) null)
                    : receivedIdProfile;

            DuplCheckConfDao sync = new DuplCheckConfDao(requestContext, getRequestContext());
            sync.saveIdProfile(idProfile, null, newUserOrgId, connection);

            boolean accountIsActive = false;

            // create login name and account
            new UserIdManager(requestContext, getRequestContext()).createSecSignIdUser(userId, null, newUserOrgId, idProfile,
                    accountIsActive, certChain, externalUserGuid, contactType, connection);

            Logger.logInfo("Created SecSign ID with username '" + userId + "' in org '" +
                    requestContext.getOrgName(newUserOrgId, connection) + "'.");

            resultMap = new HashMap<>();
            resultMap.put(PARAM_SECSIGNID, userId);

            // To set the id profile we need the user id id, but we get it only
            // after the creation of the user. Thus, we load
            // it afterwards and set the id profile.
            SecSignID currentUser = findSecSignId(userId, newUserOrgId, true, requestContext, connection);

            // merge the id profile into a potentially existing profile
            IdProfileDao idProfileDao = new IdProfileDao(requestContext, getRequestContext());

            IdProfile filter = new IdProfile();
            filter.setUserIdId(currentUser.getUserIdId());

            idProfileDao.updateProfile(idProfile, filter, connection);

            // updating/adding shipping address
            JsonObject json = getRequest().getJsonBody();

            if (null != json
                    && json.hasKey("shippingaddress"))
            {
                JsonObject shippingAddress = json.getJsonObject("shippingaddress");

                String co = shippingAddress.getString("co");
                String address1 = shippingAddress.getString("address1");
                String address2 = shippingAddress.getString("address2");
                String zipCode = shippingAddress.getString("zip");
                String city = shippingAddress.getString("city");
                String countryIso = shippingAddress.getString("country");

                if (StringUtil.hasText(address1)
                        || StringUtil.hasText(zipCode)
                        || StringUtil.hasText(city))
                {
                    // Have legit input => update/add shipping address
                    UserIdManager userIdManager = new UserIdManager(requestContext, getRequestContext());

                    Person person = loadPersonTable(currentUser.getUserIdId(), requestContext, connection);

                    ContactDao contactService = new ContactDao(requestContext, getRequestContext());

                    Contact contact = person.getContact(ContactType.typeIdTwo);

                    if (null == contact)
                    {
                        // Create
                        contact = new Contact();
                        contact.setPerson(person);
                        contact.setContactTypeId(ContactType.typeIdTwo);
                    }

                    // Set values
                    contact.setCo(co);
                    contact.setAddress1(address1);
                    contact.setAddress2(address2);
                    contact.setZipCode(zipCode);
                    contact.setCity(city);
                    contact.setCountryId(userIdManager.getCountryId(countryIso, connection));

                    // Save
                    if (null == contact.getId()) // Insert?
                    {
                        contactService.insert(contact, connection);
                        Logger.logSevere("Inserted contact " + contact + " for " + "SecSignID '" + userId + "'");
                    }
                    else
                    {
                        contactService.update(contact, connection);
                        Logger.logSevere("Updated contact " + contact + " for " + "SecSignID '" + userId + "'");
                    }
                }
            }

            // ext person data
            String extPersonId = getRequestParam("extpersonid");

            PasswordService secSignIdBl = new PasswordService(requestContext, getRequestContext());

            if (null != extPersonId)
            {
                loadPersonDataType(currentUser.getUserIdId(), 14, new String[]{extPersonId}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 14, new String[]{extPersonId}, connection);
            }

            // ext customer data
            String extCustomerId = getRequestParam("extcustomerid");

            if (null != extCustomerId)
            {
                loadPersonDataType(currentUser.getUserIdId(), 15, new String[]{extCustomerId}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 15, new String[]{extCustomerId}, connection);
            }

            // ext Shibboleth ID
            String extPersonValue = getRequestParam("exteppnshibboleth");

            if (null != extPersonValue)
            {
                loadPersonDataType(currentUser.getUserIdId(), 16, new String[]{extPersonValue}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 16, new String[]{extPersonValue}, connection);
            }

            // ext employee number
            String extEmployeeNo = getRequestParam("extemployeeno");

            if (null != extEmployeeNo)
            {
                loadPersonDataType(currentUser.getUserIdId(), 17, new String[]{extEmployeeNo}, requestContext, connection);
                secSignIdBl.setExtPersonDataValues(userId, getOrgId(), 17, new String[]{extEmployeeNo}, connection);
            }
            // add user groups according to the request paras
            if (hasParam(PARAM_GROUPS_TO_ADD))
            {
                List<String> groupsToAdd = getStringList(PARAM_GROUPS_TO_ADD);
                if (!groupsToAdd.isEmpty())
                {
                    ServiceLocator.getInstance().getService(UserRoleUpdater.class).updateUserRoles(currentUser.getUserIdId(), groupsToAdd,
                            true, false, newUserOrgId, getRequestContext());
                }
            }

            if (hasParam("loginMethod"))
            {
                List<String> groupsToAdd = new LinkedList<>();
                for (Long loginMethod : getLongList("loginMethod"))
                {
                    for (UserGroup group : UserGroupLoginUtils.getUserGroupsForLoginType(getOrgId(), connection, loginMethod))
                    {
                        groupsToAdd.add(group.getName());
                    }
                }
                if (!groupsToAdd.isEmpty())
                {
                    ServiceLocator.getInstance().getService(UserRoleUpdater.class).updateUserRoles(currentUser.getUserIdId(), groupsToAdd,
                            true, false, newUserOrgId, getRequestContext());
                }
            }

            // create password
            String password = getRequestParam(PARAM_NEWPWD);
            boolean generatepwd = Boolean.parseBoolean(getRequestParam("generatepwd"));

            if (generatepwd
                    && StringUtil.isNullOrEmpty(password))
            {
                password = getSecSignIdService().generatePassword(userId, 2, newUserOrgId, connection);
            }

            if (StringUtil.hasText(password))
            {
                setPassword(currentUser, password, 2, newUserOrgId, connection);

                try
                {
                    secSignIdBl.updateLoginType(currentUser, 2, connection);
                }
                catch (SecSignIdException ee)
                {
                    throw serverErrorWithCause("Cannot update login type of SecSignID '" + userId + "'", ee);
                }
            }

            // some more specialities if the created account is for the first
            // superadmin
            if (isFirstAccount
                    && StringUtil.hasText(password))
            {
                SecSignID whereId = new SecSignID();
                whereId.setUserIdId(currentUser.getUserIdId());
                SecSignID newId = new SecSignID();
                newId.setResetPassword(false);

                // disable initial password reset flag
                try
                {
                    secSignIdBl.updateMatching(newId, whereId, connection);
                }
                catch (Exception e)
                {
                    Logger.logStackTraceWithMessage(e, "Failed to disable the password reset flag for the freshly created super admin.");
                }
            }

            UserConfig userConfig = loadUserConfig(newUserOrgId, requestContext);

            // set default value to send created mail to user.
            boolean sendMail;

            String restoreCode = getRequestParam("restorecode");

            if (isFirstAccount)
            {
                // for the first user account the flag is read from the settings
                sendMail = requestContext.getServerConfig().isSendCreatedMailEnabled();
            }
            else
            {
                sendMail = ObjectUtils.isTrue(userConfig.getSendCreatedMail())
                        || (StringUtil.isNullOrEmpty(restoreCode)
                        && !StringUtil.isNullOrEmpty(password));
            }

            // the request may suppress the created mail, but not for the first user account
            if (!isFirstAccount
                    && hasParam(PARAM_SUPPRESS_CREATED_MAIL)
                    && Boolean.parseBoolean(getRequestParam(PARAM_SUPPRESS_CREATED_MAIL)))
            {
                sendMail = false;
            }

            // activate restoration if configured, a restore code is given or the profile has an email address
            if (ObjectUtils.isTrue(userConfig.getActivateRestoratn())
                    || (!StringUtil.isNullOrEmpty(restoreCode))
                    || (!StringUtil.isNullOrEmpty(idProfile.getEmailAddress())))
            {
                String reason = "";

                if (userConfig.getActivateRestoratn())
                {
                    reason = " because "
                            + "automatically activation restoration is enabled by user config for org '" + userConfig.getOrgId() + "'.";
                }
                else if (null != idProfile.getEmailAddress())
                {
                    reason = " because "
                            + "an email address (" + idProfile.getEmailAddress() + ") is found in user profile.";
                }

                Logger.logInfo("Activating Restoration and Updating ID Profile for " + userId + reason);

                resultMap.putAll(updateRestoration(currentUser, idProfile.getEmailAddress(), restoreCode,
                        true, false, true, requestContext, connection));
            }

            if (sendMail
                    && StringUtil.hasText(idProfile.getEmailAddress()))
            {
                String mailAddress = new PasswordService(requestContext, getRequestContext()).getEmailAddress(currentUser, connection);

                String oneTimePassword = new UserIdOtpDao(requestContext, getRequestContext()).generateOtpForCreateUserMail(currentUser.getUserIdId(), mailAddress, newUserOrgId, connection);

                Map<String, String> replace = new HashMap<>();
                replace.put("SECSIGNID", userId);
                replace.put("USER_NAME", userId);
                replace.put("USER_PASSWORD", password);
                replace.put("ID_SERVER_SERVICE_NAME", loadName(newUserOrgId, connection));
                replace.put("ID_SERVER_URL", UrlBuilder.forOrg(newUserOrgId).path(LoginRequestFactory.getLoginPath()).param("otp", oneTimePassword).build());

                try
                {
                    EmailPatternUtils.createBuilder(9, newUserOrgId)
                            .addSecSignRecipient(currentUser)
                            .addPatterns(replace)
                            .send(connection);
                }
                catch (Exception e)
                {
                    Logger.logStackTraceWithMessage(e, "Cannot send email to SecSign ID '" + userId + "'");

                    String errorMessage = "Cannot send email to SecSign ID '" + userId + "'. "
                            + "Wrong email address in users profile? (Original error message: " + e.getMessage() + ").";
                    addMessage(errorMessage);
                }
            }

            // final logging
            Logger.logInfo("Successfully created the SecSign ID '" + userId + "' in org '" +
                    requestContext.getOrgName(newUserOrgId, connection) + "'.");
        }
        catch (JsonException e)
        {
            throw new RestException("SecSign ID shall be created but posted json data could not be parsed: " +
                    e.getMessage(), 400, e);
        }
        catch (Exception e)
        {
            int statuscode;
            if (e instanceof EmailPatternException)
            {
                statuscode = 400;
            }
            else
            {
                statuscode = 500;
            }

            throw new RestException("SecSign ID cannot be created: " + e.getMessage(), statuscode, e);
        }

        return resultMap;
    }

    private final Map<String, Object> createFirstUserSecSignId(RequestContext requestContext, Connection connection)
            throws RestException, SQLException, ServiceException
    {
        Map<String, Object> resultMap = null;

        String userId = getRequestParam(PARAM_SECSIGNID);
        String externalUserGuid = getRequestParam("extguid");

        try
        {
            Long newUserOrgId = getOrgId();

            resultMap = createSecSignId(userId, newUserOrgId, null, null, externalUserGuid,
                    new NamedNumber(10, "First user in SecSign ID server"), requestContext, connection);

            if (hasParam("logintype"))
            {
                updateLoginType(userId, newUserOrgId, requestContext, connection);
            }
        }
        catch (RestException e)
        {
            SecSignIdWebServerRequest.clearStatistics();
            throw e;
        }

        return resultMap;
    }

    /**
     * Renders the content of the list.
     *
     * @return the HTML code
     * @see welroren.secsignerext.UserResource#renderUserList()
     */

    @Override
    @SuppressWarnings("unchecked")
    protected StringBuilder renderUserList()
    {
        final StringBuilder elem = new StringBuilder();

        // Registring patterns
        elem.append(getPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        elem.append(getPattern("pattern/pattern_secsignid_create_secsignid.html"));
        elem.append(getPattern("pattern/pattern_secsignid_list_dialogs.html"));
        elem.append(getPattern("pattern/pattern_secsignid_list.html"));

        // Processing meta data
        Map<String, String> replace = toStringMap((Map<String, Object>) null);

        Object overallCount = result.get("overallResultCount");
        if (null == overallCount)
        {
            replace.put("%meta%", String.valueOf(0));
        }
        else
        {
            replace.put("%meta%", String.valueOf(overallCount));
        }

        putConfigPlaceholders(replace, userConfig);

        Map<String, String> searchValue = toStringMap((Map<String, Object>) null);

        String doNotSortValue = "0";
        searchValue.put("%listpattern%", getSimpleClassName().toLowerCase());
        searchValue.put("%statusvalue%", doNotSortValue);
        searchValue.put("%datefrom%", "");
        searchValue.put("%dateuntil%", "");
        searchValue.put("%name-pattern%", "");

        if (hasParam(PARAM_STATUS))
        {
            searchValue.put("%statusvalue%", escapeHtml(getRequestParam(PARAM_STATUS)));
        }

        if (hasParam(PARAM_DATEFROM))
        {
            searchValue.put("%datefrom%", escapeHtml(getRequestParam(PARAM_DATEFROM)));
        }

        if (hasParam(PARAM_DATEUNTIL))
        {
            searchValue.put("%dateuntil%", escapeHtml(getRequestParam(PARAM_DATEUNTIL)));
        }

        if (hasParam(PARAM_NAME))
        {
            searchValue.put("%name-pattern%",
                    getRequestParam(PARAM_NAME).replaceAll("[<>/'\"]", ""));
        }

        fillListParams(searchValue, result);

        searchValue.put("%block-secsignid-value%", String.valueOf(result.get("blockSecSignID")));
        searchValue.put("%unblock-secsignid-value%", String.valueOf(result.get("unblockSecSignID")));

        // Headline of the page
        elem.append(getPattern("pattern/pattern_listview_start.html"));

        elem.append(getPattern("pattern/pattern_secsignid_listhead.html"));

        if (result.isEmpty())
        {
            elem.append(getPattern("pattern/pattern_listview_empty.html"));

            StringUtil.replacePatterns(elem, replace);
        }
        else
        {
            StringUtil.replacePatterns(elem, replace);

            List<String> list = new ArrayList<String>(result.keySet());

            StringBuilder item = getPattern("pattern/pattern_secsignid_listitem.html");

            // - repeat for each item
            Iterator<String> i = list.iterator();

            while (i.hasNext())
            {
                String key = i.next();
                Object data = result.get(key);

                if (data instanceof HashMap)
                {
                    StringBuilder replaceValue;

                    Map<String, Object> attr = (Map<String, Object>) data;
                    String secSignID = (String) attr.get("name");

                    Map<String, String> replaceMap = toStringMap((Map<String, Object>) attr.get("idprofile"));

                    replaceMap.put("%details_url%", getPackagePath() + '/' + StringUtil.urlEncode(secSignID));

                    replaceMap.put("%itemresturl%", getPackagePath() + '/' + StringUtil.urlEncode(secSignID));

                    Map<String, Object> status = (Map<String, Object>) attr.get("status");
                    mergeStringMap(replaceMap, status);

                    replaceMap.put("%shadowuserstatus%",
                            Boolean.toString(null != status.get("shadow") || null != attr.get("shadow")));

                    replaceValue = new StringBuilder(item);
                    StringUtil.replacePatterns(replaceValue, replaceMap);

                    replaceMap = Collections.singletonMap("%secsignid%", secSignID);

                    StringUtil.replaceDelimitedPatterns(replaceValue, replaceMap, null, null, true, false);
                    elem.append(replaceValue);
                }
            }
        }

        // Bottom of the list
        elem.append(getPattern("pattern/pattern_listview_end.html"));

        /*
         * replace all pattern defined via this class
         */
        StringUtil.replacePatternsFlagged(elem, searchValue, false);

        return elem;
    }

    private static String escapeHtml(String value)
    {
        if (null == value)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /*
     * Renders the detail page for one SecSign ID. Only the first entry of the inherited result map is
     * used. Each section is switched on by IdProfileConf or UserConfig, and the sections are emitted
     * in the order of the profile's index map.
     */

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
		String secsignid = ids.get(0);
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
		final boolean bbsexport = (profileshadow != null) ? ActionType.DELETE.equals(profileshadow.get("shadowactiontype")) : false;
		
		Map temps = toStringMap(status);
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

		mergeStringMap(temps, idprofile);
		// Added last, so a config placeholder overrides an entry with the same key from status or
		// idprofile.
		temps.putAll(placeholders);
		
		temps.put("%isFromExternalSource%", ((Boolean) res.get("isFromExternalSource")).toString());
		
		final StringBuilder itemsProfile;
		// Profile data
		if (idProfileConf == null) {
			// Loaded from the session once and then kept in the field for later calls on this
			// instance.
			try {
				idProfileConf = ServiceLocator.getInstance().getService(IdProfileConfigService.class).getIdProfileConf(getOrgId());
			} catch (SQLException | ServiceException | RestException e) {
				throw new IllegalStateException("Cannot load the ID profile configuration of org " + getOrgId(), e);
			}
		}
		
		if (!idProfileConf.getShowProfileData()) {
			itemsProfile = new StringBuilder();
		} else {
			
			if (idprofile == null) {
				itemsProfile = new StringBuilder();
			} else {
					Map tempsProfileData = toStringMap(idprofile);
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

					tempsExtPersonIdData = toStringMapWithKeys(extdata, attrNames);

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
				itemsProperty = renderPersonItems(person, true, ContactType.typeIdTwo);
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

				StringUtil.replaceDelimitedPatterns(itemsHistory, toStringMap(secsignidm), null, null, true, false);
				
				Map tempsStats = toStringMap(statistics);
				mergeStringMap(tempsStats, status);
				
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

				Map tempsRestoration = toStringMap(restoration);
				mergeStringMap(tempsRestoration, secsignidm);
				mergeStringMap(tempsRestoration, idprofile);
				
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
				StringUtil.replaceDelimitedPatterns(itemsRemSigAccnts, toStringMap(secsignidm), null, null, true, false);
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
				itemsUserGroups = HtmlPage.renderGroups(this, groupinfo);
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
				StringUtil.replaceDelimitedPatterns(itemsUserStatus, toStringMap(secsignidm), null, null,
						true, false);
			}
		}

		
		
		
		final StringBuilder itemsPassword;
		// Hidden when the viewer lacks the password permission. It is also hidden when the viewer
		// manages a group or is an admin, unless the admin field is set.
		if (!idProfileConf.getShowPassword() || !hasDataRight("password")
				|| ((serverSession.getManagedGroup() != null || ServerSession.isAdministrative(serverSession.getSessionType())) && !admin)) {
			itemsPassword = new StringBuilder();
		} else {
			
			itemsPassword = loadPattern("pattern/pattern_details_password_item.html");
		
			Map tempsPassword = new HashMap();
	
			tempsPassword.put("%shadowpassword%", Boolean.toString(resetPassword));
			tempsPassword.put("%shadowbbsexport%", Boolean.toString(bbsexport));
			
			mergeStringMap(tempsPassword, (Map) res.get("bbs"));
			mergeStringMap(tempsPassword, (Map) res.get("password"));
			
			if (secsignidm != null) {
				Long useridid = (Long) secsignidm.get("useridid");
				Long curr = serverSession.getUserIdObject().getId();
				mergeStringMap(tempsPassword,
						Collections.singletonMap("admin-notice-for-pwdchange", admin && (!curr.equals(useridid))));
			}

				Map tempsSecSIdPass = toStringMap(secsignidm);
				mergeStringMap(tempsSecSIdPass, idprofile);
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
	
				Map tempsDltGracePerio = toStringMap(dltgraceperiod);
		
				// Flags whether the grace period entry has a pending shadow.
				tempsDltGracePerio.put("%shadowdltgraceperiod%", Boolean.toString((dltgraceperiod.get("shadow") != null)));
	
				StringUtil.replacePatterns(itemsDltGracePerio, tempsDltGracePerio);
				StringUtil.replaceDelimitedPatterns(itemsDltGracePerio, toStringMap(secsignidm), null, null,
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
				Map tempsTOTP = toStringMap(totp);

				StringUtil.replacePatterns(itemsTOTP, tempsTOTP);

				tempsTOTP = mergeStringMap(tempsTOTP, secsignidm);
	
				StringUtil.replaceDelimitedPatterns(itemsTOTP, tempsTOTP, null, null,
						true, false);

			}
		}

		final StringBuilder itemsFido;
		if (!idProfileConf.getShowFidoInDetails()) {
			itemsFido = new StringBuilder();
		} else {
			
			if (!hasDataRight("fido")) {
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

			if (!hasDataRight("smartcard")) {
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
			if (!hasDataRight("sigimages")) {
				itemsSigImages = new StringBuilder();
			} else {
		
				itemsSigImages = loadPattern("pattern/pattern_details_sig_annot_images_item.html");
			}
		}
		
		final StringBuilder itemsTSPQuota;
		if (!idProfileConf.getShowTSPQuota()) {
			itemsTSPQuota = new StringBuilder();
		} else {
			if (!hasDataRight("timestampquota")) {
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
				Map tempsExtGuids = toStringMapWithKeys(extdata, names);
				StringUtil.replacePatterns(itemsExtPersonData, tempsExtGuids);

				Map tempsExtGuidsMap = toStringMapWithKeys(extguidmap, new String[]{"extguids"});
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
			itemsCertificates = HtmlPage.renderCertificates(this, (Map) res.get("softkeycertificates"), (Map) res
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

		final Map additional = toStringMap((Map) null);
		
		ServerConfig serverConfig = cx.getServerConfig();

		// Falls back to a fixed default address when no PMP URL is configured.
		if (serverConfig.getPmpUrl() != null) {
			additional.put("%pmpurl%", serverConfig.getPmpUrl());
		} else {
			additional.put("%pmpurl%", "http://pmp-p/");
		}
        
		additional.put("%extcassystem%", cx.getServerConfig().getExternalCasSystem());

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
		rv.append(renderMap(extData, "extdata", false));
		rv.append(loadPattern("pattern/pattern_details_extdata_list_end.html"));
		return rv;
	}
	
	private final StringBuilder remSigAccountsList(Map<String, Object> remsigaccnts) {
		StringBuilder rv = loadPattern("pattern/pattern_details_remsigaccounts_list.html");
		rv.append(renderMap(remsigaccnts, "remsigaccounts_profile", false));
		rv.append(loadPattern("pattern/pattern_details_remsigaccounts_list_end.html"));
		return rv;
	}
	
	private final StringBuilder devicesList(Map<String, Object> devices) {
		StringBuilder rv = loadPattern("pattern/pattern_details_devices_list.html");
		rv.append(renderMap(devices, "devices", false));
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
			tempsNotInvCont.put("%usercontingentmanager%", String.format(translate("71000431"), (String) notinvitedContingent.get("usercontingentmanager")));

			StringUtil.replacePatternsFlagged(usersection, tempsNotInvCont, true);
			
			result.put("%userofcontingent%", usersection.toString());
		} else if (usercontingent.containsKey("nocontingentassigned")) {
			final StringBuilder usersection = loadPattern("pattern/pattern_details_usercontingent_notassigned_item.html");
			
			Map<String, Object> nocontingentussigned = (Map) usercontingent.get("nocontingentassigned");

			Map tempsNotAssCont = new HashMap();
			tempsNotAssCont.put("%usercontingentpath%", (String) nocontingentussigned.get("path"));
			tempsNotAssCont.put("%usercontingentmanager%", String.format(translate("71000432"), (String) nocontingentussigned.get("usercontingentmanager")));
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
						null, serverSession, getOrgId(), con);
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
