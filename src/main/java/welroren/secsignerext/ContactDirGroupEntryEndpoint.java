/*
 * Serves the members of one contact directory group over REST. A GET on the group path loads the
 * group and its entries into this.result, keyed by contact user id, and adds a "groupname" key. A
 * PUT on the same path adds the entry ids sent in contactDirEntryIds, and a DELETE on the entries
 * path removes the listed ids from the group. getEmptyHtml renders the map that handleRequest left
 * in this.result, so it expects that GET step to have run first. getDefaultPath sends the user
 * back to the directory that owns the group.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import welroren.secpki.bo.ContactDirGroup;

public class ContactDirGroupEntryEndpoint extends RestRequest {

    /**
     * Whole-path match for a single group id, for example
     * /rest/v1/ContactDirGrpEnt/ContactDirGroup/42; GET and PUT accept only this form.
     */
    private static final Pattern groupPathPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/ContactDirGroup/\\d+");
    /**
     * One or more comma-separated entry ids before the group id, for example
     * /rest/v1/ContactDirGrpEnt/7,8,9/ContactDirGroup/42; the possessive quantifier stops
     * backtracking over the id list.
     */
    private static final Pattern groupEntriesPathPattern = Pattern.compile("/rest/v1/ContactDirGrpEnt/\\d+(?:,\\d+)*+/ContactDirGroup/\\d+");

    private static final Set<Integer> readWriteDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readWriteDeleteMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection con) throws RestException, SQLException,
        ServiceException {
        final String path = getRestPath();
        if (groupPathPattern.matcher(path).matches()) {
            final Long groupId = getLongParamByName("ContactDirGroup");
            if (groupId == null) {
                throw parseError("contactDirGroup");
            }
            final ContactDirGroup group = ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).getContactDirGroup(groupId);
            // An unknown group id is reported as an error rather than as an empty member list.
            if (group == null) {
                throw parseError("Could not find contact directory group with id " + groupId);
            }
            final List<ContactResultTO> contacts = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class)
                .getContactDirEntriesForGroup(getOrgId(), getSessionUserId(), groupId);
            // Entries are keyed by contact user id, so two entries with the same contact user id
            // collapse into one, and the last one wins.
            final Map<String, Object> result = new HashMap<>();
            for (final ContactResultTO contact : contacts) {
                final Map<String, Object> contactMap = BaseTransferObject.toMap(contact);
                result.put(String.valueOf(contact.getContactUserId()), contactMap);
            }
            this.result = result;
            // The group name goes into the same map as the entries; createGroupDialog takes it out
            // before iterating, because every other value there must be an entry map.
            this.result.put("groupname", group.getName());
        } else {
            // Any other path, including the entries path used by DELETE, is rejected for GET.
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        final String path = getRestPath();
        if (groupPathPattern.matcher(path).matches()) {
            final Long groupId = getLongParamByName("ContactDirGroup");
            if (groupId == null) {
                throw unknownParameter();
            }
            // The ids to add come from the contactDirEntryIds list parameter; if it is absent,
            // nothing is sent to the service.
            final List<Long> contactIds = getLongList("contactDirEntryIds");
            if (contactIds == null) {
                throw parseError("contactDirEntryIds");
            }

            ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).addEntriesToGroup(getOrgId(), getSessionUserId(), groupId, contactIds);
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws RestException {
        final String path = getRestPath();
        if (groupEntriesPathPattern.matcher(path).matches()) {
            final Long groupId = getLongParamByName("ContactDirGroup");
            // Reads the comma-separated id list matched by groupEntriesPathPattern, for example
            // 7,8,9 gives three ids.
            final Long ids[] = getLongArrayParam(0);
            if (groupId == null) {
                throw unknownParameter();
            }
            // A null or empty id array is rejected before the group service is called.
            if (ArrayUtils.isEmpty(ids)) {
                throw unknownParameter();
            }
            ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class).deleteEntriesInGroup(getOrgId(), getSessionUserId(), groupId, Arrays.asList(ids));
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // Without URL parameters no group is addressed, so no HTML is produced.
        if (hasUrlParams()) {
            return createGroupDialog();
        }
        return null;
    }

    private final StringBuilder createGroupDialog() {
        StringBuilder content = renderListView("contactdirentry");
        final StringBuilder pattern = getPattern("pattern/pattern_contactdirentry_listitem.html");
        content.append(getPattern("pattern/pattern_contactdirentry_dialog_create_update_group.html"));

        StringUtil.removeBracketedSegment(content, "%create-group-contactdirentry%");

        // The signature-portal part of the template is kept only when the licence includes the
        // signature portal.
        if (!RequestContext.current().getLicence().hasSignaturePortal()) {
            StringUtil.removeBracketedSegment(content, "%signatureportal-licence%");
        }

        final Map<String, String> params = new HashMap<>();
        params.put("%contactdirectoryid%", getStringParam("ContactDirectory"));
        // Reads the group name for the header, then removes it so that the map holds only entry
        // maps; otherwise sortedKeys would list "groupname" and renderGroupEntry would fail
        // casting its String value to a Map.
        params.put("%groupname%", MapUtils.getValues(this.result, new String[] { "groupname" }));
        this.result.remove("groupname");
        params.put("%contactdirgroupid%", getStringParam("ContactDirGroup"));
        fillListParams(params, this.result);
        StringUtil.replacePatterns(content, params);
        // Entries are appended in order of their "id" field.
        final Collection<String> keys = sortedKeys(this.result, "id");

        for (final String key : keys) {
            content.append(renderGroupEntry(key, pattern));
        }
        // This segment is removed only after the rows are appended, and the list end template
        // closes the view.
        StringUtil.removeBracketedSegment(content, "%list-view%");
        content.append(getPattern("pattern/pattern_listview_end.html"));
        return content;
    }

    @SuppressWarnings("unchecked")
    private final StringBuilder renderGroupEntry(final String key, final StringBuilder pattern) {
        // The entry map itself is changed: its id becomes the map key (the contact user id) before
        // it is turned into placeholder values.
        final Map<String, Object> entry = (Map<String, Object>) this.result.get(key);
        entry.put("id", key);
        final Map<String, String> values = toStringMap(entry);
        // For key 15 in group 42 this gives /rest/v1/ContactDirEntry/15?contactDirGroupId=42.
        values.put("%details_url%",
            "/rest/v1/ContactDirEntry/" + key + "?contactDirGroupId=" + getLongParamByName("ContactDirGroup"));

        final StringBuilder content = new StringBuilder(pattern);
        ContactDirEntryResource.fillEntryTypeLabels(getOrgId(), entry, values, getLocale());
        ContactDirEntryResource.fillContactRequestButtons(getOrgId(), getSessionUserId(), getLocale(), entry, content,
            values);
        // Entries whose validident flag is not set lose the %validident% part of their row.
        if (!MapUtils.isFlagSet(entry, "validident")) {
            StringUtil.removeBracketedSegment(content, "%validident%");
        }
        // Placeholders are replaced last, after the entry-type labels and request buttons have
        // been added to values and content.
        return StringUtil.replacePatterns(content, values);
    }

    @Override
    public String getDefaultPath(RequestContext context, Connection con) {
        final String path = getRestPath();
        // For a group in directory 3 the back link is /rest/v1/ContactDirGroup/ContactDirectory/3;
        // an unknown group or a RestException from the lookup falls back to the inherited default,
        // and the exception is logged as a warning.
        if (groupPathPattern.matcher(path).matches()) {
            try {
                final ContactDirGroup group = ServiceLocator.getInstance().getService(ContactDirectoryGroupService.class)
                    .getContactDirGroup(getLongParamByName("ContactDirGroup"));
                if (group != null) {
                    return "/rest/v1/ContactDirGroup/ContactDirectory/" + group.getContactDirectoryId();
                }
                return super.getDefaultPath(context, con);
            } catch (final RestException ex) {
                Logger.logWarning("Failed to get backurl for ContactDirGprEnt endpoint: " + ex.getMessage());
                return super.getDefaultPath(context, con);
            }
        }
        return super.getDefaultPath(context, con);
    }
}
