package welroren.secsignerext;
import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import welroren.bo.SigImg;
import welroren.ca.certmanage.bo.RegAuthExtLdapDr;
import welroren.ca.certmanage.bo.RegistAuth;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.UserId;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusShadow;

/**
 * The REST resource for SecSign ID users.<br>
 */
public class SecSignIdRestResource extends UserResource
{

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
        adminGroups = raDao.findAdminUserGroups( currentUser, a_connection );
      } catch (Exception exc) {
        throw new RestException("Could not look up the usergroups for whose members the session user"
            + " is allowed to issue certificates: " + exc.getMessage(), HttpURLConnection.HTTP_INTERNAL_ERROR,
            exc);
      }
      Logger.logNotice( "The session user is allowed to find members of the usergroups: " + adminGroups );

      // Find all LDAP groups for which a SecSignID found later can be a member.
      Set<DirectoryGroup> allGroups;
      try {
        allGroups = DirectoryServices.forSession( currentUser ).refresh().getAllGroups(a_connection,true);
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
        filter.addPatternCondition( "mobilPhoneNr", condition );
      }
      if (null != sigImagesSet) {
        SigImg sigImg = new SigImg();
        sigImg.setUserIdId( Long.valueOf( 1L ) );
        SigImg subSigImg = new SigImg();
        subSigImg.setSubSelectColumns( sigImg );
        subSigImg.setSubSelectTable( "SigImg" );
        switch (sigImagesSet.intValue()) {
          default:
          case 0:
            break;
          case 1:
            filter.addPatternCondition( "userIdId", 13, subSigImg );
            break;
          case 2:
            subSigImg.setSubSelectTables(new String[]{"SigImg"});
            subSigImg.setSubSelectDistinct( Boolean.TRUE );
            filter.addPatternCondition( "userIdId", 13, subSigImg );
            break;
          case 3:
            filter.addPatternCondition( "userIdId", 12, subSigImg );
            break;
          case 4:
            subSigImg.setSubSelectTables( new String[]{"SigImg"} );
            subSigImg.setSubSelectDistinct( Boolean.TRUE );
            filter.addPatternCondition( "userIdId", 12, subSigImg );
            break;
        }
      }
    } catch (Exception exc) {
      throw new RestException(
          "Could not create filter pattern for secsign id list: " + exc.getMessage(),
          HttpURLConnection.HTTP_INTERNAL_ERROR, exc );
    }
    filter.setSortOrder( sortColumn.trim() + " " + (sortIsAscending ? "ASC" : "DESC") );
    if (null != maxLength) {
      // Limit the query to the rows up to the end of the requested page.
      long maxBoNr = maxLength.longValue();
      if (null != startIndex) {
        maxBoNr += startIndex.longValue();
      }
      filter.setMaxBoNr( maxBoNr );
      progressTotal = maxBoNr;
    } else {
      progressTotal = 100;
    }
    progressCount = 0;
    progressMessage = "Query database for matching SecSign IDs";
    final long start2 = System.currentTimeMillis();
    // boList is the result of the request with max length resultListMaxLen and page length offset
    List<AllSecSignIDUse> boList = dao.findMatches( filter, a_connection );
    Logger.logSevere( "Found " + boList.size() + " SecSignIDs in database with filter " + filterInfo + " in "
        + (System.currentTimeMillis() - start2) + "ms." );
    if (boList.isEmpty()) {
      return resultList; // Return simply an empty list.
    }
    progressTotal = boList.size();
    progressMessage = "Query database for number of matching SecSign IDs";
    long totalCount = boList.size();
    if (null != maxLength && maxLength.longValue() <= boList.size()) {
      filter.setMaxBoNr( 0L );
      filter.setSortOrder( null );
      try {
        totalCount = dao.countMatches( filter, a_connection );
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
        long pageLength = (maxLength == null) ? defaultPageSize : maxLength.longValue();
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
        progressCount++;
        boolean isAccessible = false;
        if (raRestricted) {
          // Check whether the SecSignID is member of one of the session user's admins group's member groups.
          for (GenericUserGroup adminGroup : adminGroups) {
            DirectoryGroup directoryGroup = allGroupsByGUid.get(adminGroup.getGenericUserGroupId());
            if (null == directoryGroup) {
              throw new RestException("Could not check if the matching local user '" + userName + "', '"
                  + userData.getEmailAddress() + " is member of the generic user group "
                  + adminGroup.getGenericUserGroupId() + " since there is no directory service group for it.",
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
          progressMessage = "Create response for " + userName;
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
    if (hasMethodAccess(ApiMethodNames.READ_SHADOWS,a_session,a_connection)){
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
        if(ObjectUtils.isPresent(s.getShadowData())) {
          Map<String, Object> su=(Map<String, Object>)resultList.get(suName.toLowerCase());
          if (su!=null){
            su.put("shadow",toSecSignIdShadowMap(s));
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

    long count = dao.countMatches( filter, a_connection );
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
      adminGroups = raDao.findAdminUserGroups( currentUser, a_connection );
    } catch (Exception exc) {
      throw new ServiceException(
          "Could not look up the usergroups for whose members the session user" + " is allowed to issue certificates: "
              + exc.getMessage(), exc );
    }
    Logger.logNotice( "The session user is allowed to access members of the usergroups: " + adminGroups );
    // Find all LDAP groups.
    final Set<DirectoryGroup> allGroups = DirectoryServices.forSession( currentUser ).refresh().getAllGroups( a_connection, true );
    allGroupsByGUid = new HashMap<Long, DirectoryGroup>();
    for (DirectoryGroup directoryGroup : allGroups)
      directoryGroup.getGenericId().ifPresent(groupId -> allGroupsByGUid.put(groupId, directoryGroup));

    boolean isAccessible = false;
    // Check whether the SecSignID is member of one of the session user's admins group's member groups.
    for (GenericUserGroup adminGroup : adminGroups) {
      DirectoryGroup directoryGroup = allGroupsByGUid.get( adminGroup.getGenericUserGroupId() );
      if (null == directoryGroup) {
        throw new ServiceException(
            "Could not check if the SecSign ID '" + secSignId.getUserName() + "', is member of the generic user group "
                + adminGroup.getGenericUserGroupId() + " since there is no directory service group for it." );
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

    DirectoryServices directoryServices = RequestContext.current().getDirectoryServices(orgId);

    // Collect the generic user group IDs of the groups the session user is a direct member of.
    boolean findNested = false;
    Set<DirectoryGroup> allGroups =  directoryServices.findGroupsForUserId(userId, a_connection,findNested) ;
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
      adminGroupAuth.addPatternCondition( "adminUserGroupID", 12, genericIds );
    } catch (DatabaseException exc) {
      throw new ServiceException(
          "Cannot set pattern IN condition for adminUserGroupID to find smartcard profiles for userIdId '" + userId
              + "' in org with ID '" + orgId + "': " + exc.getMessage(), exc );
    }
    RegistAuth registAuth = new RegistAuth();
    registAuth.setRegistAuthId( Long.valueOf( 1 ) );
    adminGroupAuth.setSubSelectTable( "RegistAuth" );
    adminGroupAuth.setSubSelectColumns( registAuth );

    RegAuthExtLdapDr ldapDir = new RegAuthExtLdapDr();
    try {
      ldapDir.addPatternCondition( "REGISTAUTHID", 12, adminGroupAuth );
    } catch (DatabaseException exc) {
      throw new ServiceException(
          "Cannot set pattern IN condition for registAuthId to find SecSign IDs in the LDAP directories"
              + " of the registration authorities in whose admin user groups the userIdId '" + userId
              + "' in org with ID '" + orgId + " is member': " + exc.getMessage(), exc );
    }
    RegAuthExtLdapDr extLdapDr = new RegAuthExtLdapDr();
    extLdapDr.setExtLdapDirId( Long.valueOf( 1 ) );
    ldapDir.setSubSelectTable( "RegAuthExtLdapDr" );
    ldapDir.setSubSelectColumns( extLdapDr );

    try {
      a_searchFilter.addPatternCondition( "extldapdirid", 12, ldapDir );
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
    if (null != currentUser) {
      if (secSignId.equalsIgnoreCase( currentUser.getUserName() ) || hasDataRight(
          "welroren.secsignid.rest.v1.SecSignId.getUserDetails" )) {
        mayAccess = true;
      }
    }
    if (hasRequestParam( "exist" )) {
      boolean isAuthenticated = false;
      if (null == currentUser) {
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
      return getTotpAllowedStatus(secSignId,a_session,a_connection);
    }

    SecSignID secSignIdObj = loadSecSignId( secSignId, a_session, a_connection );
    UserId userId = loadUserIdChecked( secSignIdObj.getUserIdId(), false, a_session, a_connection );
    if ((null == userId) || !userId.getOrgId().equals( getOrgId3() )) {
      throw new RestException( "No SecSign ID '" + secSignId + "'", HttpURLConnection.HTTP_NOT_FOUND );
    }
    // Get properties of the user's ID.
    return getUserDetails( secSignIdObj, a_session, a_connection );
  }

}
