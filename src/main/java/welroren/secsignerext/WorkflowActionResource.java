/*
 * Builds the list of workflow action types a caller may use, for reads only; update and delete
 * always throw. The path parameter count picks the mode. Two parameters ask which actions a given
 * user is permitted. No parameters give the externally authorized actions for an external
 * signature session and otherwise every allowed action. One parameter, "Available" or "Visible",
 * narrows that list. Each mode walks the action type map from buildActionTypeMap and filters it
 * against the org's WorkflowConf, adding allowed and visible flags to each kept entry. It may
 * append a fixed SecSigner entry, then passes the result through orderActions so the configured
 * action order applies. Every response is a map whose only key is "_list".
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.user.bo.UserId;
import welroren.workflow.bo.WorkflowConf;

public class WorkflowActionResource extends WorkflowPortfolioProcessor {

  /**
   * Fixed entry added under the key "SecSigner" when SecSigner is enabled and, depending on the
   * mode, permitted. Its type id 10000 is also the id used to look up the SecSigner data right. It
   * is unmodifiable and shared by all requests, so it never receives per-request allowed or
   * visible flags.
   */
  private static final Map<String, Object> secSignerAction;
  
  static {
    Map<String, Object> m = new HashMap<>();
    m.put("wflactiontypeid", 10000);
    m.put("available", Boolean.TRUE);
    m.put("enabled", Boolean.TRUE);
    m.put("visible", Boolean.TRUE);
    m.put("description", WorkflActionTypeDao.getActionTypeName(10000));
    m.put("wflactiontypename", "SecSigner");
    secSignerAction = Collections.unmodifiableMap(m);
  }
  
  private static final Set<Integer> actionAllowedMethods = READ_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return actionAllowedMethods;
  }
  
  @Override
  protected void handleRequest(RequestContext ax, Connection c) throws SQLException, ServiceException, RestException {
    
    // With two path parameters the target user is resolved by resolveUserId, and rights are then
    // checked for that user rather than for the caller.
    if (getParamCount() == 2) {
      result = getPermittedActions(resolveUserId(true, ax, c), ax, c);
    } else if (getParamCount() == 0) {
      // External signature sessions get a stricter list built from the externally allowed
      // configuration.
      if (serverSession instanceof ExternalSignatureSession) {
        result = getAuthorizedActions(ax, c);
      } else {
        result = getAvailableActions(false, false, ax, c);
      }
    } else if (getParamCount() == 1) {
      // The match ignores case, so "available" works as well. "Visible" also implies the available
      // filter.
      if ("Available".equalsIgnoreCase(getParamAt(0))) {
        result = getAvailableActions(true, false, ax, c);
      } else if ("Visible".equalsIgnoreCase(getParamAt(0))) {
        result = getAvailableActions(true, true, ax, c);
      } else {
        throw unknownParameter();
      }
    } else {
      throw wrongParameterCount();
    }
  }
  
  @Override
  protected void handleUpdate(RequestContext ax, Connection c) throws RestException {
    throw methodNotAllowed();
  }
  
  @Override
  protected void handleDelete(RequestContext ax, Connection c) throws RestException {
    throw methodNotAllowed();
  }
  
  private final Map<String, Object> getAvailableActions(boolean onlyAvailable, 
      boolean onlyVisible, RequestContext ax, Connection c) 
          throws SQLException, ServiceException, RestException {
    // Unlike the other modes, this right is checked against the portfolio and workflow step taken
    // from the request parameters.
    requireRightForPair(getLongFirst(new String[] {"portfolioid"}), getLongFirst(new String[] {"workflowstepid"}), 
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");
    WorkflowConf wfConf = loadWorkflowConf(getOrgId3(), ax, c);
    
    Map actionTypes = buildActionTypeMap(ax, c);
    Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
    // The raw map's keys are cast to Integer action type ids; a key of another type would fail at
    // the int unboxing below.
    Iterator<Integer> iterator = ((Set<Integer>) actionTypes.keySet()).iterator();

    // skip action types that are not allowed
    while (iterator.hasNext()) {
      int actionTypeId = iterator.next();
      boolean visible = wfConf.isActionVisible(actionTypeId);
      boolean allowed = wfConf.isActionAllowed(actionTypeId);
      // Types the workflow configuration does not allow are dropped before their flags are looked
      // at. A hidden type is dropped only when onlyVisible is set.
      if (!allowed) {
        continue;
      }
      Map<String, Object> actionTypeMap = MapUtils.getMap(actionTypes, actionTypeId);
      boolean available = getBooleanFromMap("available", actionTypeMap);
      boolean bulkpossible = getBooleanFromMap("bulkpossible", actionTypeMap);
      actionTypeMap.put("allowed", allowed);
      actionTypeMap.put("visible", visible);
      actionTypeMap.put("bulkpossible", bulkpossible);

      // With (false, false) every allowed type is kept, with (true, false) it must also be
      // available, and with (true, true) it must be available and visible. For example, an
      // allowed, available but hidden type is listed for "Available" but not for "Visible".
      if ((onlyAvailable && !available) || (onlyVisible && !visible)) {
        continue;
      }
      // Keys are stored as strings so that orderActions can match them against the comma-separated
      // action order.
      actions.put(Integer.toString(actionTypeId), actionTypeMap);
    }
    List<Map<String, Object>> list = orderActions(wfConf, actions);
    Map<String, Object> m = new HashMap<>();
    m.put("_list", list);
    return m;
  }
  
  private final Map<String, Object> getPermittedActions(
      Long orgId, RequestContext ax, Connection c) 
      throws RestException, SQLException, ServiceException {
    assertDataRight(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");
    
    // When the target is the session user, rights come from the session's own data rights;
    // otherwise each right is checked for the loaded user through UserIdManager.
    boolean selfCheck = getSessionUserId().equals(orgId);
    UserId sax = loadUserIdChecked(orgId, ax, c);
    
    WorkflowConf wfConf = loadWorkflowConf(getOrgId3(), ax, c);
    
    Map actionTypes = buildActionTypeMap(ax, c);
    Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
    UserIdManager sxm = new UserIdManager(ax, getRequestContext());
    Iterator<Integer> iterator = ((Set<Integer>) actionTypes.keySet()).iterator();
    
    while (iterator.hasNext()) {
      int actionTypeId = iterator.next();
      boolean visible = wfConf.isActionVisible(actionTypeId);
      boolean allowed = wfConf.isActionAllowed(actionTypeId);
      // Unlike getAvailableActions, this mode also skips types that WorkflActionTypeDao marks as
      // excluded.
      if (!allowed || WorkflActionTypeDao.isExcluded(actionTypeId)) {
        continue;
      }
      
      Map<String, Object> actionTypeMap = MapUtils.getMap(actionTypes, actionTypeId);
      boolean available = getBooleanFromMap("available", actionTypeMap);
      actionTypeMap.put("allowed", allowed);
      actionTypeMap.put("visible", visible);
      
      if (!available) {
        // if not available, filter this action type out
        continue;
      }
      
      // get data right from constant and check if user has data right
      String r = WorkflActionTypeDao.getSignatureClassName(actionTypeId);
      
      try {
        // A type without a signature class name has no right to test and is never added.
        if (r != null) {
          boolean hasRight;
          if (selfCheck) {
            hasRight = this.hasDataRight(r);
          } else {
            // For another user the authorization has to be fully permitted; a partial permission
            // leaves the type out.
            hasRight = sxm.authorizeUserForProcess(
                sax, r, false, null, c).isFullyPermitted();
          }
          if (hasRight) {
            // put action type to map
            actions.put(Integer.toString(actionTypeId), actionTypeMap);
          }
        }
      } catch (DatabaseException e) {
        // A database failure while checking one right aborts the whole request instead of skipping
        // that type.
        throw serverErrorWithCause(
            "Cannot check datapermission for workflow action type " 
                + actionTypeId, e);
      }
    }
    
    // SecSigner is offered only when the server configuration enables it. It is then checked like
    // the other types, using the signature class name of type 10000.
    if (ax.getServerConfig().isSecSignerEnabled()) {
      // check data right for SecSigner
      String secSignerRight = WorkflActionTypeDao.getSignatureClassName(10000);
      try {
        if (secSignerRight != null) {
          boolean hasRight;
          if (selfCheck) {
            hasRight = this.hasDataRight(secSignerRight);
          } else {
            hasRight = sxm.authorizeUserForProcess(
                sax, secSignerRight, false, null, c).isFullyPermitted();
          }
          if (hasRight) {
            // put action type to map
            actions.put("SecSigner", secSignerAction);
          }
        }
      } catch (DatabaseException e) {
        throw serverErrorWithCause(
            "Cannot check datapermission for secsigner workflow action type", e);
      }
    }
    List<Map<String, Object>> list = orderActions(wfConf, actions);
    Map<String, Object> m = new HashMap<>();
    m.put("_list", list);
    return m;
  }
  
  private final Map<String, Object> getAuthorizedActions(
      RequestContext ax, Connection c) throws SQLException, ServiceException, RestException {
    // get authorized actions for the current/serverSession user,
    // requires an ExternalSignatureSession
    assertDataRight(
        "welroren.secsignid.rest.signatureportal.v1.SPWorkflowAction.getWorkflowActionsList");
    WorkflowConf wfConf = loadWorkflowConf(getOrgId3(), ax, c);
    
    // get admin actiontypes
    List adminActiontypes = ServiceLocator.getInstance().getService(RemoteSigProvManager.class).listProviders(true, getOrgId3());
    
    // load all actiontypes
    Map actionTypes = buildActionTypeMap(ax, c);
    Map<String, Map<String, Object>> actions = new LinkedHashMap<>();
    Iterator<Integer> iterator = ((Set<Integer>) actionTypes.keySet()).iterator();
    
    while (iterator.hasNext()) {
      // inspect actiontypes
      int actionTypeId = iterator.next();
      boolean visible = wfConf.isActionVisible(actionTypeId);
      // External sessions are filtered by isActionAllowedExternally instead of isActionAllowed.
      boolean allowed = wfConf.isActionAllowedExternally(actionTypeId);
      if (!allowed || WorkflActionTypeDao.isExcluded(actionTypeId)) {
        continue;
      }
      
      // get actiontype from map and evaluate whether its available
      Map<String, Object> actionTypeMap = MapUtils.getMap(actionTypes, actionTypeId);
      boolean available = getBooleanFromMap("available", actionTypeMap);
      actionTypeMap.put("allowed", allowed);
      actionTypeMap.put("visible", visible);
      // Besides being available, a type must pass isNotRequired; types that fail it are skipped.
      if (!available || !WorkflActionTypeDao.isNotRequired(actionTypeId)) {
        // if not available, filter this action type out
        continue;
      }
      
      // Remote types stay only if the org's provider list from listProviders contains a provider
      // of that type. Among non-remote types only id 2 is kept; every other non-remote type is
      // dropped.
      if (WorkflActionTypeDao.isRemoteType(actionTypeId)) {
        // evaluate whether workflow has remote actiontypes
        if (RemoteSigProvManager.hasProviderOfType(adminActiontypes, actionTypeId)) {
          // actiontype is in list of available remote actiontypes
          actions.put(Integer.toString(actionTypeId), actionTypeMap);
        }
      } else if (actionTypeId == 2) {
        actions.put(Integer.toString(actionTypeId), actionTypeMap);
      } 
    }

    // Here SecSigner needs no data right check; it depends only on the server setting and the
    // workflow configuration flag.
    if (ax.getServerConfig().isSecSignerEnabled() && wfConf.isSecSignerAvailable()) {
      actions.put("SecSigner", secSignerAction);
    }

    // Unlike the other modes, this result map is immutable.
    return Collections.singletonMap("_list", orderActions(wfConf, actions));
  }
  
  /**
   * Converts map with actions into list with docvecactions, sorted according
   * to the order passed in with the WorkflowConf parameter.
   * @param wb WorkflowConf object passed to the method, used to retrieve the action order.
   * @param m Map with actions map.
   * @return List with actions.
   */
  private static List<Map<String, Object>> orderActions(
      WorkflowConf wb, Map<String, Map<String, Object>> m) {
    // The LinkedList keeps the insertion order built below.
    List<Map<String, Object>> actions = new LinkedList<>();
    String actionOrder = wb.getActionOrder();
    if (!StringUtil.isNullOrEmpty(actionOrder)) {
      // With order "3,1" and keys 1, 2 and 3, the result is action 3, then 1, then the leftover 2.
      // Ids in the order string without a matching action are ignored, and leftovers follow the
      // map's insertion order.
      String[] order = StringUtil.splitString(actionOrder, ',');
      for (String s : order) {
        // Removing from the caller's map means each action is added at most once, even if its id
        // appears twice in the order string, and only unmatched actions remain for the append
        // step.
        Map<String, Object> a = m.remove(s);
        if (a != null) {
          actions.add(a);
        }
      }
      if (!m.isEmpty()) {
        actions.addAll(m.values());
      }
    } else {
      actions.addAll(m.values());
    }
    return actions;
  }
}
