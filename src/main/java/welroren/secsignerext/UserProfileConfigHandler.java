/*
 * Handles the profile configuration endpoint for the caller's organisation. A GET without URL
 * parameters returns the stored profile configuration, and a GET with one parameter returns it
 * merged with the workflow configuration after an access check against the named user. A PUT
 * without URL parameters saves the request parameters as the new profile configuration. Extra URL
 * parameters are rejected and delete is refused. Every branch reads or writes the configuration of
 * the organisation from getOrgId3, never a per-user copy.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.WorkflowConf;

public class UserProfileConfigHandler extends RestRequest {

  private static final Set<Integer> readUpdateMethods = READ_UPDATE_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return readUpdateMethods;
  }

  @Override
  protected void handleRequest(RequestContext requestContext, Connection connection1) throws SQLException, ServiceException, RestException {
    // One URL parameter names a user and goes through the user-specific access rules; zero
    // parameters need only the data right.
    if (getParamCount() == 1) {
      result = loadUserProfileConfiguration(getParamAt(0), requestContext, connection1);
    } else if (getParamCount() == 0) {
      result = loadProfileConfiguration(requestContext, connection1);
    } else {
      throw unknownParameter();
    }
  }


  @Override
  protected void handleUpdate(RequestContext requestContext, Connection connection1) throws SQLException, ServiceException, RestException {
    // All new values come from the request parameters, and any URL parameter makes the update
    // fail.
    if (hasUrlParams()) {
      throw unknownParameter();
    } else {
      result = saveProfileConfiguration(requestContext, connection1);
    }
  }


  @Override
  protected void handleDelete(RequestContext requestContext, Connection connection1) throws RestException {
    throw methodNotAllowed();
  }


  /**
   * Liefert die Konfiguration der Nutzer-Profile / SecSignID.
   */
  private final Map<String, Object> loadProfileConfiguration(RequestContext requestContext, Connection connection1) throws RestException, SQLException, ServiceException {
    String infoName = "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration";

    if (!hasDataRight(infoName)) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get user profile configuration.", 403);
    } else {

      IdProfileConf conf1 = ServiceLocator.getInstance().getService(IdProfileConfigService.class).getIdProfileConf(getOrgId3());

      Map<String, Object> profileConfigurationMap = toBaseMap(conf1);

      return profileConfigurationMap;
    }
  }

  /**
   * Liefert die Konfiguration der Nutzer-Profile / SecSignID für einen bestimmten Nutzer.
   *
   * @param userId          des Nutzers für den die Konfiguration geliefert werden soll
   */
  private final Map<String, Object> loadUserProfileConfiguration(String userId, RequestContext requestContext, Connection connection1) throws RestException, SQLException, ServiceException {
    // Callers asking for their own SecSignId, compared ignoring case, skip every check. Others
    // need the info right together with the tenant admin role, or the ident-worker role while the
    // target user's status type id is 7.
    if (!userId.equalsIgnoreCase(CurrentUser.getSecSignId())) {
      String infoName = "welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration";
      UserStatusService userStatusService = new UserStatusService(requestContext, getRequestContext());
      // The target user is loaded only to read its status for the ident-worker check.
      UserStatus status = userStatusService.loadUserStatus(connection1, loadSecSignId(userId, requestContext, connection1).getId());
      boolean identWorker = checkAuthorized(Collections.singletonList(DefaultUserRole.IDENT_SERVICE_WORKER), requestContext);
      boolean isIdentWorker = identWorker && Long.valueOf(7L).equals(status.getUserStatusTypeId());
      if (!checkAuthorizedFor(infoName, Collections.singletonList(DefaultUserRole.TENANT_ADMIN), requestContext) && !isIdentWorker) {
        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get user profile configuration.", 403);
      }
    }

    // The user id plays no further part, so the result is the organisation's configuration.
    Long orgId2 = getOrgId3();
    IdProfileConf profileConfig = ServiceLocator.getInstance().getService(IdProfileConfigService.class).getIdProfileConf(orgId2);
    WorkflowConf conf = ServiceLocator.getInstance().getService(WorkflowConfService.class).getConfig(orgId2);

    Map<String, Object> profileConfigMap = toBaseMap(profileConfig);
    Map<String, Object> workflowConfMap = toBaseMap(conf);
    profileConfigMap = MapUtils.merge(profileConfigMap, workflowConfMap);
    // The workflow configuration's attribute map is copied last, so putAll replaces any key of the
    // same name that came from either base map.
    profileConfigMap.putAll(conf.getAttributeMap());
    return profileConfigMap;
  }

  /**
   * Speichert die Konfiguration der Nutzer-Profile / SecSignID.
   */
  private final Map<String, Object> saveProfileConfiguration(RequestContext requestContext, Connection connection1) throws RestException, SQLException, ServiceException {
    String infoName = "welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration";

    if (!hasDataRight(infoName)) {
      throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to update user profile configuration.", 403);
    } else {

      Logger.logInfo("Update idprofile configuration.");
      Long orgId2 = getOrgId3();
      // The whole parameter map is passed to the service together with the organisation and the
      // session user id, and the saved configuration is returned.
      IdProfileConf conf1 = ServiceLocator.getInstance().getService(IdProfileConfigService.class).updateIdProfileConf(getParameters(), orgId2, getSessionUserId());
      return toBaseMap(conf1);
    }
  }
}
