/*
 * Provides the session user's contact directories over REST. A GET on /ContactDirectory/<id>
 * returns that single directory as a map, and a GET on any other path lists all the user's
 * directories keyed by id. A PUT on the id path updates the directory from the request parameters,
 * while a PUT with no path parameters creates a directory from "name". A DELETE on the id path
 * removes the directory through one of two services, depending on the session type. getEmptyHtml
 * renders the list held in this.result only when the URL has no parameters.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ContactDirectoryEndpoint extends RestRequest {

    private static final Pattern directoryPathPattern = Pattern.compile("/rest/v1/ContactDirectory/\\d+");

    private static final Set<Integer> readWriteDeleteMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readWriteDeleteMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection con) throws RestException, SQLException,
        ServiceException {
        final String path = getRestPath();
        if (directoryPathPattern.matcher(path).matches()) {
            // The first path parameter is the directory id.
            final Long rowId = getLongParam(0);
            result = BaseTransferObject
                .toMap(ServiceLocator.getInstance().getService(ContactDirectoryShareService.class).getSingleContactDirectory(getOrgId(), getSessionUserId(), rowId));
        } else {
            // Every GET path that does not match the single-directory pattern falls through to the
            // full list.
            final List<ContactCategoryTO> contactCategories = ServiceLocator.getInstance().getService(ContactDirectoryService.class)
                .getContactDirectories(getOrgId(), getSessionUserId());
            final Map<String, Object> result = new HashMap<>();
            for (final ContactCategoryTO cat : contactCategories) {
                final Map<String, Object> catMap = BaseTransferObject.toMap(cat);
                result.put(String.valueOf(cat.getId()), catMap);
            }
            this.result = result;
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        final String path = getRestPath();
        if (directoryPathPattern.matcher(path).matches()) {
            final Long rowId = getLongParamByName("ContactDirectory");
            final ContactCategoryTO contactCategory = BaseTransferObject.fillFromMap(getParameters(), new ContactCategoryTO());
            // The id is set after fillFromMap, so the id in the path overrides any id sent in the
            // body.
            contactCategory.setId(rowId);
            ServiceLocator.getInstance().getService(ContactDirectoryService.class).updateDirectory(contactCategory, getOrgId(), getSessionUserId());
        }
        // This check is separate from the one above: creation depends only on there being no path
        // parameters, and a PUT that matches neither case does nothing.
        if (getParamCount() == 0) {
            final String name = getStringFirst(new String[] { "name" });
            // A null or empty name is rejected with 400 before anything is created.
            if (StringUtil.isNullOrEmpty(name)) {
                throw new RestException("Cannot create addressbook: 'name' required", 400);
            }
            ServiceLocator.getInstance().getService(ContactDirectorySessionlessService.class).createContactDirectory(getOrgId(), getSessionUserId(), name);
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws RestException {
        final String path = getRestPath();
        if (directoryPathPattern.matcher(path).matches()) {
            final Long categoryId = getLongParamByName("ContactDirectory");
            // Administrative sessions delete through the signature-portal directory service; other
            // sessions use the regular directory service. A path without an id deletes nothing.
            if (ServerSession.isAdministrative(serverSession.getSessionType())) {
                ServiceLocator.getInstance().getService(SignaturePortalContactDirectoryService.class).deleteContactDirectory(categoryId, getOrgId(),
                    getSessionUserId());
            } else {
                ServiceLocator.getInstance().getService(ContactDirectoryService.class).deleteDirectory(categoryId, getOrgId(), getSessionUserId());
            }
        }
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // A URL with parameters addresses a single directory, for which no HTML list is produced.
        if (hasUrlParams()) {
            return null;
        }
        return renderDirectoryList();
    }

    @SuppressWarnings("unchecked")
    private final StringBuilder renderDirectoryList() {
        StringBuilder content = renderListView("contactdirectory");
        final StringBuilder pattern = getPattern("pattern/pattern_contactdirectory_listitem.html");

        final Map<String, String> listParams = new HashMap<>();
        fillListParams(listParams, this.result);
        StringUtil.replacePatterns(content, listParams);
        // Directories are listed in order of their "id" field.
        final Collection<String> keys = sortedKeys(this.result, "id");

        for (final String key : keys) {
            final Map<String, Object> contactCategory = (Map<String, Object>) this.result.get(key);
            // The map key is written back as the id, so the row placeholders and entries_url use
            // the same value.
            contactCategory.put("id", key);
            final Map<String, String> values = toStringMap(contactCategory);
            values.put("%entries_url%", "/rest/v1/ContactDirEntry/ContactDirectory/" + key);

            final StringBuilder directoryContent = new StringBuilder(pattern);

            // Placeholders are filled before the ownership check, and the details segment is then
            // cut out of the already filled row.
            StringUtil.replacePatterns(directoryContent, values);
            // The details part is kept only when the session user owns the directory; for example
            // ownerid 5 shown to user 5 keeps it, and shown to user 6 removes it.
            if (!getSessionUserId().equals(Long.valueOf(values.getOrDefault("%ownerid%", "1")))) {
                StringUtil.removeBracketedSegment(directoryContent, "%contactdirectory-details%");
            }
            content.append(directoryContent);
        }
        content.append(getPattern("pattern/pattern_listview_end.html"));
        return content;
    }

    @Override
    public String getDefaultPath(RequestContext context, Connection con) {
        final String path = getRestPath();
        if (directoryPathPattern.matcher(path).matches()) {
            // From a single directory, the back link leads to the directory list.
            return "/rest/v1/ContactDirectory";
        }
        return super.getDefaultPath(context, con);
    }
}
