/*
 * Serves the user search dialogs as fixed HTML: GET does no backend work, PUT and DELETE are
 * refused, and getEmptyHtml joins five templates.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

public class UserSearchDialogEndpoint extends RestRequest {

    @Override
    protected void handleRequest(RequestContext context, Connection con) {
        // No backend processing here
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection con) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection con) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder getEmptyHtml() {
        // The templates are appended in a fixed order, the search dialogs first and the dashboard
        // last; nothing from this.result is filled in.
        StringBuilder content = new StringBuilder();
        content.append(getPattern("pattern/pattern_dialog_searchuser.html"));
        content.append(getPattern("pattern/pattern_dialog_search_registered_user.html"));
        content.append(getPattern("pattern/pattern_secsignid_create_admin_secsignid.html"));
        content.append(getPattern("pattern/pattern_secsignid_create_secsignid.html"));
        content.append(getPattern("pattern/pattern_dashboard.html"));
        return content;
    }

    /**
     * Read-only methods, returned by getAllowedMethods, so only GET reaches this endpoint.
     */
    private static final Set<Integer> readOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }
}
