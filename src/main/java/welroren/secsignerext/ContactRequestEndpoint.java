/*
 * Lists and resolves contact requests for the session user. A GET picks the approved, pending or
 * rejected list through the filter parameter and stores the contacts in this.result, keyed by
 * directory id; reading the pending list also clears the user's contact-request-received
 * notifications. A PUT approves and a DELETE rejects the request of the owner of one contact
 * entry. handleUnsupported accepts or rejects several requests by id, after checking that each id
 * belongs to the user. getEmptyHtml and getDefaultPath read the same filter to choose the template
 * and the back link.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactRequestEndpoint extends RestRequest {

    private enum ContactRequestFilter {
        /**
         * UNKNOWN stands for a filter that is missing or not one of the three known words.
         */
        APPROVED, PENDING, REJECTED, UNKNOWN
    }

    private static final Set<Integer> allMethods = ALL_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return allMethods;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection con) throws RestException, SQLException,
        ServiceException {
        final List<ContactResultTO> contacts;
        // GET requires a known filter; UNKNOWN ends in an unknown-parameter error.
        switch (currentFilter()) {
            case APPROVED:
                contacts = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getAllAcceptedContacts(getSessionUserId());
                break;
            case PENDING:
                contacts = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getAllContactsForPendingContactRequests(getSessionUserId());
                // Reading the pending list counts as seeing the requests, so their received
                // notifications are removed for this user and organisation.
                ServiceLocator.getInstance().getService(NotificationHandler.class).removeByIds(NotificationType2.CONTACT_REQUEST_RECEIVED, getSessionUserId(),
                    getOrgId());
                break;
            case REJECTED:
                contacts = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getAllContactsForRejectedContactRequest(getSessionUserId());
                break;
            default:
                throw unknownParameter();
        }
        final Map<String, Object> result = new HashMap<>();
        for (final ContactResultTO contact : contacts) {
            final Map<String, Object> contactMap = BaseTransferObject.toMap(contact);
            // Per the comment on sessionUserRequestIds, the directory id here is the request id,
            // which handleUnsupported later checks ids against.
            result.put(String.valueOf(contact.getDirectoryId()), contactMap);
        }
        this.result = result;
    }

    private final ContactRequestFilter currentFilter() {
        final String filterVal = getRequestParam("filter");
        if (filterVal == null) {
            return ContactRequestFilter.UNKNOWN;
        }
        // The comparison ignores case, so "Pending" and "PENDING" both select PENDING.
        switch (filterVal.toLowerCase()) {
            case "pending":
                return ContactRequestFilter.PENDING;
            case "approved":
                return ContactRequestFilter.APPROVED;
            case "rejected":
                return ContactRequestFilter.REJECTED;
            default:
                return ContactRequestFilter.UNKNOWN;
        }
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws SQLException, ServiceException,
        RestException {
        final Long contactEntryId = getLongFirst(new String[] { "contactdirentryid" });
        if (contactEntryId == null) {
            throw parseError("contactdirentryid");
        }
        // The entry is looked up only to find its owner; the approval is made for that owner, not
        // for the entry id.
        final ContactResultTO contact = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getContactDirEntryForUser(getOrgId(), getSessionUserId(),
            contactEntryId);
        ServiceLocator.getInstance().getService(ContactRequestService.class).approveRequest(getOrgId(), getSessionUserId(), contact.getOwnerId());
    }

    @Override
    protected void handleUnsupported(RequestContext context, Connection con) throws RestException, ServiceException {
        // The ids come from the first path parameter, and every id is checked before any change,
        // so a list such as 4,9 where 9 is not the user's own request fails as a whole and 4 stays
        // unchanged.
        final Long ids[] = getLongArrayParam(0);
        final Set<Long> ownRequestIds = sessionUserRequestIds();
        for (final Long id : ids) {
            if (!ownRequestIds.contains(id)) {
                throw unknownParameter();
            }
        }
        // Status is compared without regard to case; anything other than accept or reject is a
        // parse error.
        final String status = getStringFirst(new String[] { "status" });
        if (status == null) {
            throw parseError("status");
        }
        if ("accept".equalsIgnoreCase(status)) {
            ServiceLocator.getInstance().getService(ContactRequestService.class).acceptContactRequests(Arrays.asList(ids));
            // After acceptance, the accepted requests' contacts are collected for the user in the
            // user's language, with the ids passed as a set.
            ServiceLocator.getInstance().getService(ContactDirectoryService.class).ensureRequestContactsCollected(getOrgId(), getSessionUserId(), getLanguage(), new HashSet<>(Arrays.asList(ids)));
        } else if ("reject".equalsIgnoreCase(status)) {
            ServiceLocator.getInstance().getService(ContactRequestService.class).rejectContactRequests(Arrays.asList(ids));
        } else {
            throw parseError("status");
        }
    }

    // the contacts of the user's requests carry the request ID as their directory ID, as listed by handleRequest
    private Set<Long> sessionUserRequestIds() throws RestException, ServiceException {
        final Set<Long> requestIds = new HashSet<>();
        final ContactDirEntryCollectorService collector = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class);
        // Builds the union of all three lists, which costs three service calls for each batch
        // check.
        for (final List<ContactResultTO> contacts : Arrays.asList(collector.getAllAcceptedContacts(getSessionUserId()),
            collector.getAllContactsForPendingContactRequests(getSessionUserId()),
            collector.getAllContactsForRejectedContactRequest(getSessionUserId()))) {
            for (final ContactResultTO contact : contacts) {
                requestIds.add(contact.getDirectoryId());
            }
        }
        return requestIds;
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws RestException, ServiceException {
        // A DELETE without an entry id in the path is rejected.
        final Long contactEntryId = getLongParam(0);
        if (contactEntryId == null) {
            throw wrongParameterCount();
        }
        final ContactResultTO contactResult = ServiceLocator.getInstance().getService(ContactDirEntryCollectorService.class).getContactDirEntryForUser(getOrgId(), getSessionUserId(), contactEntryId);
        // As in handleUpdate, the request is resolved through the owner of the contact entry.
        ServiceLocator.getInstance().getService(ContactRequestService.class).rejectRequest(getSessionUserId(), contactResult.getOwnerId());
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // PENDING and UNKNOWN share the pending template, so HTML rendering falls back to pending
        // where handleRequest would throw.
        switch (currentFilter()) {
            case APPROVED:
                return renderRequests("contactrequest_approved", "pattern/pattern_contactrequest_approved_listitem.html");
            case REJECTED:
                return renderRequests("contactrequest_rejected", "pattern/pattern_contactrequest_rejected_listitem.html");
            case PENDING:
            default:
                return renderRequests("contactrequest_pending", "pattern/pattern_contactrequest_pending_listitem.html");
        }
    }

    @Override
    public String getDefaultPath(RequestContext context, Connection con) {
        // The approved and rejected views lead back to the pending list; pending and unknown use
        // the inherited default.
        switch (currentFilter()) {
            case APPROVED:
            case REJECTED:
                return "/rest/v1/ContactRequest?filter=pending";
            default:
                return super.getDefaultPath(context, con);
        }
    }

    @SuppressWarnings("unchecked")
    private final StringBuilder renderRequests(final String listTitleKey, final String listItemPattern) {
        StringBuilder content = renderListView(listTitleKey);
        final StringBuilder pattern = getPattern(listItemPattern);
        // Rows are ordered by their contactrequestid field.
        final Collection<String> keys = sortedKeys(this.result, "contactrequestid");
        for (final String key : keys) {
            final Map<String, Object> contactRequest = (Map<String, Object>) this.result.get(key);
            contactRequest.put("id", key);
            final Map<String, String> values = toStringMap(contactRequest);
            final StringBuilder request = new StringBuilder(pattern);
            // Rows whose validident flag is not set lose the %validident% segment before the
            // placeholders are filled.
            if (!MapUtils.isFlagSet(contactRequest, "validident")) {
                StringUtil.removeBracketedSegment(request, "%validident%");
            }
            StringUtil.replacePatterns(request, values);
            content.append(request);
        }
        content.append(getPattern("pattern/pattern_listview_end.html"));
        return content;
    }
}
