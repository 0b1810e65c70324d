package welroren.secsignerext;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Objects;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

/**
 * REST resource for SecSign IDs below <em>/rest/v1/SecSignId</em>: reading user details and the list of
 * SecSign IDs, updating SecSign IDs and deleting SecSign IDs, soft keys and certificates.
 */
public class SecSignIdRestResource extends RestResource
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

   private final SecSignIdService getSecSignIdService()
   {
      try
      {
         return ServiceLocator.getInstance().getService(SecSignIdService.class);
      }
      catch (final RestException e)
      {
         // The checked RestException is rethrown unchecked, keeping its message and cause.
         throw new IllegalStateException(e.getMessage(), e);
      }
   }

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
		final boolean unknownNewUser = isRegistration() && !hasUrlParams();
		final boolean existingUserActivation = hasInfoParams() && hasUrlParams();

		if(unknownNewUser || existingUserActivation)
		{
			final long totalUserCount = countSecSignIds(conn);
			final long activeUserCount = countActiveSecSignIds(conn);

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
		if (currentUser != null)
		{
			return currentUser.isActive();
		}
		else
		{
			return false;
		}
	}

	@Override protected String[] getInfoParamNames2()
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
		this.admin = UserRoleUpdater.isSysAdminMember(currentUser, conn);
      userConfig = loadUserConfig(getOrgId3(), context);
		// Two parameters are an external key type (guid, eppn or extpersonid, in any case) and its
		// value.
		if( getParamCount() == 2 )	// get the userdetails by guid, eppn or extpersonid
		{
			//get username to this param
			SecSignID[] secsignids;
			final SecSignIdBl secSignIdBl = new SecSignIdBl(context, getRequestContext());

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

			
			body = getUserDetails(secSignId, context, conn );	// add return map to body
		}
		else if ( getParamCount() == 1 )
		{
			// One parameter is the user name, and no parameters return the list.
			body = getSecSignIdInfo( getParamAt(0), context, conn );	// add return map to body
		}
		else if ( getParamCount() == 0 )
		{
			body = getSecSignIdList( context, conn);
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
				body = createFirstUserSecSignId(context, conn);
				return;
			}
		}

		// Without a session, only a log entry is written. The admin flag is not updated on this
		// path.
		if (currentUser == null)
		{
			Logger.logError("Session is null in processPost of SecSign ID REST request.");
		}
		else
		{
			this.admin = UserRoleUpdater.isSysAdminMember(currentUser, conn);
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
						throw missingUnlockParameter();
					}

					unlockSecSignId(getParamAt(1), context, conn);
				}
				else if (getParamAt(0).equalsIgnoreCase("extpersonid"))
			    {
				   final String value = getParamAt(1);

			      final SecSignID[] secsignids = new SecSignIdBl(context, getRequestContext()).findByExtPersonId(value, this.getOrgId3(), conn);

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
							updateUserStatus(username, context, conn);
							break;

						case "password":
							if (actionName == null)
							{
								body = updatePassword(username, context, conn);
							}
							else if ("reset".equals(actionName))
							{
								// Only type=otp, in any case, gives a temporary reset. Any other
								// type, or none, is a normal reset.
								if("otp".equalsIgnoreCase(getRequestParam(new String[] { "type" })))
								{
									body = resetPasswordTemporary(username, context, conn);
								}
								else
								{
									body = resetPassword(username, context, conn);
								}
							}
							// An action other than reset or update leaves the body unchanged.
							if ("update".equals(actionName))
							{
								body = updatePassword(username, context, conn);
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
				this.body = createSbdUser(context, conn);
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
				
				this.body = deleteUserContact(orgId, usrGrpId, context, conn);
			}
			else
			{
				// With neither URL parameters nor special request parameters, a new SecSign ID is
				// created.
				this.body = createSecSignId(context, conn);
			}
		}
	}
	
	private final void updateUser(final String userName, final RequestContext context, final Connection conn) throws RestException, ServiceException, SQLException
	{
		// Without an update parameter there is no action, and the request is rejected.
		final String updateAction = getRequestParam(new String[] { "update" });
		if (updateAction == null)
		{
			throw missingUnlockParameter();
		}

		// Actions are matched in lower case, so "PwdReset" and "pwdreset" are equal.
		switch (updateAction.toLowerCase())
		{
			case "migration":
				this.body = migrateSecSignId(userName, context, conn);
				break;
			case "status":
				updateUserStatus(userName, context, conn);
				break;
			case "restoration":
				this.body = loadRestorationInfo(userName, context, conn);
				break;
			case "groups":
				updateGroups(userName, context, conn);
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
				throw missingUnlockParameter();
			case "confirmlandlinenr":
				setVerifiedFlags(userName, false, false, true, context, conn);
				break;
			case "pwd":
				this.body = updatePassword(userName, context, conn);
				break;
			case "pwdreset":
				this.body = resetPassword(userName, context, conn);
				break;
			case "logintype":
				updateLoginType(userName, context, conn);
				break;
			case "loginmethod":
				updateLoginMethod(userName, context, conn);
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
				updateExtEppnShibboleth(userName, context, conn);
				break;
			case "extemployeeno":
				updateExtEmployeeNo(userName, context, conn);
				break;
			case "bbs":
				updateBbs(userName, context, conn);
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
				throw missingUnlockParameter();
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
      
	   final SecSignID secSignId = findSecSignIdForUpdate(userName, true, context, conn);
	   final Long newContingentTypeId = getLongFirst(new String[] {
           "cntngntUserTypeId"
	   });
	   // The new access rights are only set when setaccessrights is true.
	   final boolean setNewAccessRights = getBooleanFirst(new String[] { "setaccessrights" });
	   
	   ServiceLocator.getInstance().getService(IdProfileConfigService.class).updateContingentType(secSignId, newContingentTypeId, setNewAccessRights);
	   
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
		this.admin = UserRoleUpdater.isSysAdminMember(currentUser, conn);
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
			if(currentUser != null && currentUser.getUserName() != null)
			{
				Logger.logInfo("DELETE SecSign ID REST request was called by SecSign ID " + currentUser.getUserName() + " in the dashboard, so we use the UserConfig behavior.");
				dashboardCall = true;
			}

			// If the parameter cannot be split into names, nothing is deleted and no error is
			// raised.
			if (secSignIdNames != null)
			{
				if(dashboardCall)
				{
					logMsg = "Deleted in dashboard by user " + currentUser.getUserName();
				}

				this.processedCount = 0;
				this.totalCount = secSignIdNames.length;

				for (final String secSignId : secSignIdNames)
				{
					// The count is raised before the cancel check. A cancel seen at the third of
					// five names reports 3 processed, and the first two deletions have already
					// run.
					this.processedCount++;
					this.currentStatus = "Deleting user '" + secSignId + "'";

					// A cancel stops the loop with 422 at the next name. Names after it are not
					// deleted.
					if (cancelRequested)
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
		if(!username.equalsIgnoreCase(currentUser.getUserName()) && !hasDataRight("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData"))
		{
			throw new RestException("User '" + currentUser.getFullName() + "' is not allowed to update idprofile data.",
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
			final String locale = getLocale().getCode();
			Logger.logInfo("Will send an SMS with a new confirmation code for the updated mobile phone number of SecSign ID '" + username + "'.");
			final SecSignID secSignId = findSecSignIdChecked(username, context, conn);
			getAuthService().sendSmsConfirmation(secSignId, true, null, remoteIP, locale, getOrgId3(), Integer.valueOf(57), conn);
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
			throw new RestException("User '" + currentUser.getFullName() + "' is not allowed to delete a SecSign ID via an extern guid.", 403);
		}
		
		
		final SecSignIdBl secSignIdBl = new SecSignIdBl(context, getRequestContext());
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

				DaoFactory.getDao(SecSignIdBl.class).deleteSecSignId(deleteSecSignId, this.getOrgId3(), false, null, conn);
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
					"User '" + currentUser.getFullName() + "' is not allowed to delete a SecSign ID.",
					403);
		}
		// The comparison ignores case, so a user cannot delete their own ID under a differently
		// cased name.
		if (username.equalsIgnoreCase(currentUser.getUserName()))
		{
			throw new RestException(
					"User '" + currentUser.getFullName() + "' cannot delete herself or himself.",
					403);
		}

		Logger.logInfo("Deleting SecSignID  '" + username + "'...");
		try
		{
			DaoFactory.getDao(SecSignIdBl.class).deleteSecSignId(username, this.getOrgId3(), useUserConfig, logMsg, conn);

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
					throw new RestException("User '" + currentUser.getFullName() + "' is not allowed to get the list of SecSign IDs.", 403);
				}
			}

			return getUserList(privilegedUser, context, conn);
		}
}
