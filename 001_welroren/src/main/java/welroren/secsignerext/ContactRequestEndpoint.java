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
        APPROVED, PENDING, REJECTED, UNKNOWN
    }

    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALL_METHODS;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection con) throws RestException, SQLException,
        ServiceException {
        final List<ContactResult> contacts;
        switch (currentFilter()) {
            case APPROVED:
                contacts = registry.services().contactEntryService().findApprovedEntries(getSessionUserId());
                break;
            case PENDING:
                contacts = registry.services().contactEntryService().findPendingEntries(getSessionUserId());
                registry.services().notificationService().sendNotification(NotificationType2.CONTACT_REQUEST_RECEIVED, getSessionUserId(),
                    getOrgId());
                break;
            case REJECTED:
                contacts = registry.services().contactEntryService().findRejectedEntries(getSessionUserId());
                break;
            default:
                throw unknownParameter();
        }
        final Map<String, Object> result = new HashMap<>();
        for (final ContactResult contact : contacts) {
            final Map<String, Object> contactMap = BaseTransferObject.toMap(contact);
            result.put(String.valueOf(contact.getDirectoryId()), contactMap);
        }
        this.result = result;
    }

    private final ContactRequestFilter currentFilter() {
        final String filterVal = requestParams.getParameter("filter");
        if (filterVal == null) {
            return ContactRequestFilter.UNKNOWN;
        }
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
        final ContactResult contact = registry.services().contactEntryService().findEntry(getOrgId(), getSessionUserId(),
            contactEntryId);
        registry.services().contactRequestService().approveRequest(getOrgId(), getSessionUserId(), contact.getOwnerId());
    }

    @Override
    protected void handleUnsupported(RequestContext context, Connection con) throws RestException {
        final Long ids[] = getLongArrayParam(0);
        final String status = getStringFirst(new String[] { "status" });
        if (status == null) {
            throw parseError("status");
        }
        if ("accept".equalsIgnoreCase(status)) {
            registry.services().contactRequestService().approveRequests(Arrays.asList(ids));
            registry.services().contactCategoryService().assignEntries(getOrgId(), getSessionUserId(), getContactOwnerId(), new HashSet<>(Arrays.asList(ids)));
        } else if ("reject".equalsIgnoreCase(status)) {
            registry.services().contactRequestService().rejectRequests(Arrays.asList(ids));
        } else {
            throw parseError("status");
        }
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws RestException, ServiceException {
        final Long contactEntryId = getLongParam(0);
        if (contactEntryId == null) {
            throw wrongParameterCount();
        }
        final ContactResult contactResult = registry.services().contactEntryService().findEntry(getOrgId(), getSessionUserId(), contactEntryId);
        registry.services().contactRequestService().rejectRequest(getSessionUserId(), contactResult.getOwnerId());
    }

    @Override
    public StringBuilder getEmptyHtml() {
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
        switch (currentFilter()) {
            case APPROVED:
            case REJECTED:
                return "/rest/v1/ContactRequest?filter=pending";
            default:
                return resolvePath(context, con);
        }
    }

    @SuppressWarnings("unchecked")
    private final StringBuilder renderRequests(final String listTitleKey, final String listItemPattern) {
        StringBuilder content = renderListView(listTitleKey);
        final StringBuilder pattern = getPattern(listItemPattern);
        final Collection<String> keys = sortedKeys(this.result, "contactrequestid");
        for (final String key : keys) {
            final Map<String, Object> contactRequest = (Map<String, Object>) this.result.get(key);
            contactRequest.put("id", key);
            final Map<String, String> values = toStringMap(contactRequest);
            final StringBuilder request = new StringBuilder(pattern);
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
