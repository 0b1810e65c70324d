/*
 * Exposes workflow automation history entries (DocVecSigInfo records) over REST. A read returns
 * the full list when there are no path parameters and a single entry's details when there is one.
 * An update changes only the active flag of one entry, and a delete removes a set of entries by
 * id. Each handler first checks a named data right and throws a 403 RestException when the session
 * user lacks it. Reads and updates leave their output in the inherited result field, and
 * getEmptyHtml renders it using the same parameter-count test.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.DocVecSigInfo;

public class AutomationHistoryResource extends WorkflowSignatureBase {

  @Override
  protected void handleRequest(RequestContext ax, Connection c) throws RestException {
    DocVecSigInfoService docVecService = ServiceLocator.getInstance().getService(DocVecSigInfoService.class);
    // One path parameter is an entry id and selects the detail view, no parameters select the
    // whole list, and any other count is rejected before any right is checked.
    if (getParamCount() == 1) {
      if (hasDataRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoDetails")) {
        getHistoryDetails(docVecService);
      } else {
        throw new RestException("User " + serverSession.getUserName() + " is not allowed to get Workflow Automation History details", 403);
      }
    } else if (getParamCount() == 0) {
      if (hasDataRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.getDocVecSigInfoList")) {
        getHistoryList(docVecService);
      } else {
        throw new RestException("User " + serverSession.getUserName() + " is not allowed to get the Workflow Automation History", 403);
      }
    } else {
      throw wrongParameterCount();
    }
  }
  
  @Override
  protected void handleUpdate(RequestContext ax, Connection c) throws RestException, SQLException, ServiceException {
    // The single path parameter is later read by updateHistoryStatus as the id of the entry to
    // change.
    if (getParamCount() == 1) { // get id
      if (hasDataRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.updateDocVecSigInfo")) {
        updateHistoryStatus();
      } else {
        throw new RestException("User " + serverSession.getUserName() + " is not allowed to update the Workflow Automation History entries", 403);
      }
    } else {
      throw wrongParameterCount();
    }
  }
  
  @Override
  protected void handleDelete(RequestContext ax, Connection c) throws SQLException, ServiceException, RestException {
    if (getParamCount() == 1) {
      if (hasDataRight("welroren.secsignid.rest.ai.v1.SPWorkflowAutomationHistory.deleteDocVecSigInfo")) {
        deleteHistoryEntries();
      } else {
        throw new RestException("User " + serverSession.getUserName() + " is not allowed to delete Workflow Automation History entries", 403);
      }
    } else {
      throw wrongParameterCount();
    }
  }
  
  private final void deleteHistoryEntries() throws RestException {
    // The first path parameter is read as an array of ids, so one delete request can remove
    // several entries.
    Long[] ids = getLongArrayParam(0);
    // convert to set to make sure we don't have duplicates
    Set<Long> idSet = new HashSet<>(Arrays.asList(ids));
    // With ids [5, 5, 7] the service receives {5, 7}, so each entry is asked to be deleted once.
    ServiceLocator.getInstance().getService(DocVecSigInfoService.class).deleteByIds(idSet);
  }

  private final void getHistoryDetails(DocVecSigInfoService docVecService) throws RestException {
    DocVecSigInfo docVecSigInfo = docVecService.findById(getLongParam(0));

    // The detail map adds the signer's name parts, email, signature type and auto signature
    // position id to the fields that toHistoryMap puts into list entries.
    Map<String, Object> map = new HashMap<>();
    map.put("id", docVecSigInfo.getId());
    map.put("documentName", docVecSigInfo.getDocName());
    map.put("signerName", docVecSigInfo.getSignerName());
    map.put("signerFirstName", docVecSigInfo.getSignerFirstName());
    map.put("signerLastName", docVecSigInfo.getSignerLastName());
    map.put("signerEmail", docVecSigInfo.getSignerEmail());
    map.put("sigType", docVecSigInfo.getSigtype());
    map.put("autoSigPosId", docVecSigInfo.getAutoSigPosId());
    map.put("dateCreated", docVecSigInfo.getDateCreated());
    // setStatusFlag writes the active flag under the "status" key, so detail, list and update
    // responses share one status encoding.
    setStatusFlag(docVecSigInfo.getActive(), "status", map);
    result = map;
  }

  private final void getHistoryList(DocVecSigInfoService docVecService) throws RestException {
    List<DocVecSigInfo> docVecSigInfoList = docVecService.findAll();
    Map<String, Object> map = new HashMap<>();
    // Entries are keyed by their id as a string, and the HashMap keeps no order, so any ordering
    // is left to the renderer.
    for (DocVecSigInfo docVecSigInfo : docVecSigInfoList) {
      map.put(docVecSigInfo.getId().toString(), toHistoryMap(docVecSigInfo));
    }
    result = map;
  }
  
  private final void updateHistoryStatus() throws RestException {

    // A missing status ends the request before the id path parameter is even parsed.
    String status = getRequestParam(new String[] {"status"});
    if (status == null) {
      throw new RestException("Missing required field status in an DocVecSigInfo update request");
    }

    Long docId = getLongParam(0);
    if (docId == null) {
      throw new RestException("The id path parameter is in the wrong format");
    }

    // Only the exact string "1" activates an entry; any other value, such as "0" or "true", marks
    // it inactive.
    Boolean activeState = "1".equals(status);
    // A fresh DocVecSigInfo carries nothing but the new active flag, and the service's update
    // applies it to the entry with docId; the entity it returns is mapped for the response.
    DocVecSigInfo docVecSigInfo = new DocVecSigInfo();
    docVecSigInfo.setActive(activeState);

    result = toHistoryMap(ServiceLocator.getInstance().getService(DocVecSigInfoService.class).update(docId, docVecSigInfo));
  }

  /**
   * Short form shared by the list response and the update response; the detail view builds its own
   * longer map.
   */
  private final Map<String, Object> toHistoryMap(DocVecSigInfo docVecSigInfo) {
    Map<String, Object> map = new HashMap<>();
    map.put("id", docVecSigInfo.getId());
    map.put("documentName", docVecSigInfo.getDocName());
    map.put("signerName", docVecSigInfo.getSignerName());
    map.put("dateCreated", docVecSigInfo.getDateCreated());
    setStatusFlag(docVecSigInfo.getActive(), "status", map);
    return map;
  }

  /**
   * Returned by getAllowedMethods; each handler still checks its own data right before acting.
   */
  private static final Set<Integer> historyAllowedMethods = ALL_METHODS;

  @Override
  public Set<Integer> getAllowedMethods() {
    return historyAllowedMethods;
  }

  @Override
  public StringBuilder getEmptyHtml() {
    // One path parameter means result holds a single detail map, which is flattened with
    // toStringMap and substituted into the detail pattern; otherwise result is the id-keyed list
    // map rendered under "workflow_automation_history".
    if (getParamCount() == 1) {
      StringBuilder sb = new StringBuilder();
      sb.append(getPattern("pattern/pattern_workflow_automation_history_details.html"));
      StringUtil.replacePatternsFlagged(sb, toStringMap(result), false);
      return sb;
    } else {
      return renderMap(result, "workflow_automation_history", true);
    }
  }
}
