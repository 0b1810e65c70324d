/*
 * Serves the REST resource for contact groups inside contact directories, branching on full-path
 * pattern matches. Reads return one group, or all groups of a directory keyed by group id. One
 * update endpoint creates or updates a group depending on whether an owner id was sent. Deletes
 * take a comma-separated id list and go to the signature-portal service when the licence includes
 * it. HTML is rendered only for the per-directory list, from the result map that handleRequest
 * filled.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactDirGroupResource extends RestRequest {
  private static final Pattern contactDirGroupPattern = Pattern.compile("/rest/v1/ContactDirGroup");
  private static final Pattern contactDirGroupByDirectoryPattern = Pattern.compile("/rest/v1/ContactDirGroup/ContactDirectory/\\d+");
  private static final Pattern contactDirGroupIdPattern = Pattern.compile("/rest/v1/ContactDirGroup/\\d+");
  /**
   * Accepts one or more comma-separated ids, e.g. /rest/v1/ContactDirGroup/4,9,12. A single id
   * also matches here.
   */
  private static final Pattern contactDirGroupIdListPattern = Pattern.compile("/rest/v1/ContactDirGroup/\\d+(?:,\\d+)*+");

  private static final Set<Integer> defaultMethods = ALL_METHODS;

  @Override
  protected Set<Integer> getAllowedMethods() {
    return defaultMethods;
  }

  @Override
  protected void handleRequest(RequestContext rc, Connection conn)
          throws RestException, SQLException, ServiceException {

    String path = getRestPath();

    if (contactDirGroupIdPattern.matcher(path).matches()) {
      // show one Contact Directory Group
      final Long groupId = getLongParamByName("ContactDirGroup");

      // The group is loaded by id alone and copied into a ContactGroupTO before being turned into
      // a map.
      final Map<String, Object> resultMap = BaseTransferObject.toMap(BaseTransferObject.copyFromBusinessObject(ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).getContactDirGroup(groupId), new ContactGroupTO()));
      result = resultMap;
    } else if (contactDirGroupByDirectoryPattern.matcher(path).matches()) {
      // show contact directory groups in the given directory
      final Long contactDirectoryId = getLongParamByName("ContactDirectory");
      List<ContactGroupTO> resultList =  ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).getAllGroupsWithEntries(getOrgId(), getSessionUserId(), contactDirectoryId);
      // This local map hides the field of the same name and is assigned to it below. Its keys are
      // group ids, which renderGroupList later sorts by id.
      final Map<String, Object> result = new HashMap<>();
      for (ContactGroupTO item : resultList) {
        final Map<String, Object> itemMap = BaseTransferObject.toMap(item);
        result.put(String.valueOf(item.getId()), itemMap);
      }
      this.result = result;
    } else {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void handleUpdate(RequestContext rc, Connection conn)
          throws SQLException, ServiceException, RestException {

    String path = getRestPath();

    if (contactDirGroupPattern.matcher(path).matches()) {
      // Need to check whether it's a create or an update.
      final Map<String, Object> inputMap = getParameters();
      final ContactGroupTO updateGroup = BaseTransferObject.fillFromMap(inputMap, new ContactGroupTO());
      // A present owner id marks an existing group: its member ids are set from contactDirEntryIds
      // and the group is updated. Without an owner id a new group is created.
      if (updateGroup.getOwnerId() != null) {
        updateGroup.setMemberIds(getLongList("contactDirEntryIds"));
        ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).updateGroup(getOrgId(), getSessionUserId(), updateGroup);
      } else {
        // In a create request, contactDirEntryIds are simply ignored.
        ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).createGroup(getOrgId(), getSessionUserId(), updateGroup);
      }
    } else {
      throw wrongParameterCount();
    }
  }

  @Override
  protected void handleDelete(RequestContext rc, Connection conn) throws RestException {
    String path = getRestPath();
    if (contactDirGroupIdListPattern.matcher(path).matches()) {
      // Delete Contact Directory Groups
      final Long[] groupIds = getLongArrayParam(0);
      // With the signature-portal licence, deletion goes through
      // SignaturePortalContactDirectoryService instead of the plain group service.
      if (rc.getLicence().hasSignaturePortal()) {
        ServiceLocator.getInstance().getService(welroren.secsignerext.SignaturePortalContactDirectoryService.class).deleteGroups(getOrgId(), getSessionUserId(), Arrays.asList(groupIds));
      } else {
        ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).deleteGroups(getOrgId(), getSessionUserId(), Arrays.asList(groupIds));
      }
    } else {
      throw wrongParameterCount();
    }
  }

  @Override
  public StringBuilder getEmptyHtml() {
    if (isListRequest()) {
      // render HTML for a list of contact directory groups
      return renderGroupList();
    }
    return null;
  }

  /**
   * Whether the request lists the groups of a contact directory.
   */
  private boolean isListRequest() {
    return contactDirGroupByDirectoryPattern.matcher(getRestPath()).matches();
  }

  /**
   * Simple list of contact directory groups.
   */
  private final StringBuilder renderGroupList() {
    StringBuilder sb = renderListView("contactdirgroup");
    StringBuilder tb = getPattern("pattern/pattern_contactdirgroup_listitem.html");
    sb.append(getPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

    StringUtil.removeBracketedSegment(sb, "%update-group-contactdirentry%");

    Map<String, String> replacements = new HashMap<>();
    replacements.put("%contactdirectoryid%", getStringParam("ContactDirectory"));
    fillListParams(replacements, result);
    StringUtil.replacePatterns(sb, replacements);

    List<String> keys = sortedKeys(result, "id");
    for (String key : keys) {
      // Each group map must hold contactdirentryids as an ArrayList, whose size becomes %count%. A
      // missing allmustsign counts as false and selects the cancel icon.
      @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) result.get(key);
      final Map<String, String> d = toStringMap(data);
      d.put("%workflow_action_icon%", ((Boolean)data.getOrDefault("allmustsign", Boolean.FALSE)).booleanValue() ? "icon-check" : "icon-cancel");
      d.put("%count%", String.valueOf(((ArrayList) data.get("contactdirentryids")).size()));
      d.put("%details_url%", "/rest/v1/ContactDirGrpEnt/ContactDirGroup/" + data.get("contactdirgroupid"));
      StringBuilder item = new StringBuilder(tb);
      StringUtil.replacePatterns(item, d);
      sb.append(item);
    }
    sb.append(getPattern("pattern/pattern_listview_end.html"));

    // Runs after all rows are appended, so the licence segment is stripped from the rows and the
    // list alike.
    if (!RequestContext.current().getLicence().hasSignaturePortal()) {
      StringUtil.removeBracketedSegment(sb, "%signatureportal-licence%");
    }

    return sb;
  }

  /**
   * Gets the default REST path for the current request
   */
  @Override
  public String getDefaultPath(RequestContext rc, Connection conn) {
    String p = getRestPath();
    // The group list leads back to the entry list of the same directory.
    if (contactDirGroupByDirectoryPattern.matcher(p).matches()) {
      Long contactDirectoryId = getLongParamByName("ContactDirectory");
      return "/rest/v1/ContactDirEntry/ContactDirectory/" + contactDirectoryId;
    } else {
      // other path types delegate the calls to the super class
      return super.getDefaultPath(rc, conn);
    }
  }
}
