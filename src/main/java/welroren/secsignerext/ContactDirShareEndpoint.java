/*
 * Handles who a contact directory is shared with. A GET on the directory path lists the share
 * owners keyed by user id. A GET on userlookup adds lookup results for a name and a sort column. A
 * PUT on the directory path passes the submitted owner list to the share service. DELETE is always
 * refused, and any other path returns 400.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContactDirShareEndpoint extends RestRequest {

    private static final Pattern shareDirectoryPathPattern = Pattern.compile("/rest/v1/ContactDirShare/ContactDirectory/\\d+");
    private static final Pattern userLookupPathPattern = Pattern.compile("/rest/v1/ContactDirShare/userlookup");

    /**
     * Read and update only, so handleDelete is never the intended route.
     */
    private static final Set<Integer> readWriteMethods = READ_UPDATE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readWriteMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        final String path = getRestPath();
        if (shareDirectoryPathPattern.matcher(path).matches()) {
            final Long dirId = getLongParamByName("ContactDirectory");
            final List<ContactOwnerTO> shares = ServiceLocator.getInstance().getService(ContactDirectoryShareService.class).getAllSharesForContactDirectory(getOrgId(), getSessionUserId(), dirId);
            final Map<String, Object> result = new HashMap<>();
            for (final ContactOwnerTO contact : shares) {
                final Map<String, Object> contactMap = BaseTransferObject.toMap(contact);
                // Owners are keyed by user id; a repeated user id overwrites the earlier entry.
                result.put(String.valueOf(contact.getUserId()), contactMap);
            }
            this.result = result;
        } else if (userLookupPathPattern.matcher(path).matches()) {
            final String name = getStringFirst(new String[] { "name" });
            final String sortByColumn = getStringFirst(new String[] { "sortByColumn" });
            // Unlike the directory branch, this merges the lookup results into the existing result
            // map instead of replacing it.
            result.putAll(ServiceLocator.getInstance().getService(SecSignIdUserLookup.class).lookupSecSignIdUsersWithoutOwnUser(getOrgId(), getSessionUserId(), name,
                sortByColumn));
        } else {
            throw new RestException("Unknown endpoint " + path, 400);
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        final String path = getRestPath();
        if (shareDirectoryPathPattern.matcher(path).matches()) {
            final Long dirId = getLongParamByName("ContactDirectory");
            // Each list item becomes a ContactOwnerTO; items with neither a status nor an email
            // containing text, such as a blank form row, are dropped before the shares are
            // updated.
            final List<ContactOwnerTO> owners = getAllListItems().stream()
                    .map(entry -> BaseTransferObject.fillFromMap(entry, new ContactOwnerTO()))
                    .filter(owner -> owner.getStatus() != null || StringUtil.hasText(owner.getEmail()))
                    .collect(Collectors.toList());
            ServiceLocator.getInstance().getService(ContactDirectoryShareService.class).updateContactDirectoryShares(getOrgId(), getSessionUserId(), dirId, owners);
        } else {
            throw new RestException("Unknown endpoint " + path, 400);
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        // Shares are changed only through PUT.
        throw methodNotAllowed();
    }
}
