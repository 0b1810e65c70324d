/*
 * Participant search endpoint. It builds a list of entity targets from either the "entity" request
 * parameter or the single path segment. It then asks the UserSearch service for matches across the
 * address book, contingent and tenant scopes and stores them as the result. Updates and deletes
 * are rejected.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Set;

public class EntitySearchHandler extends PortalPageBase {

    private static final Set<Integer> defaultMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return defaultMethods;
    }

    @Override
    protected void handleRequest(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        String[] target;

        // The two input forms exclude each other: with "entity" no path segment may be present.
        // The query form also splits on commas, while the path form splits only on plus and space
        // characters.
        if (this.hasRequestParam("entity")) {
            if (this.getParamCount() != 0) {
                throw this.wrongParameterCount();
            }
            String joinedTarget = this.getRequestParam("entity");
            target = StringUtil.splitAny(joinedTarget, RequestPath.plusSpaceCommaChars);
        } else {
            if (this.getParamCount() != 1) {
                throw this.wrongParameterCount();
            }
            target = StringUtil.splitAny(this.getParamAt(0), RequestPath.plusSpaceChars);
        }
        // Name filter and sort column are optional and are passed on exactly as read, possibly
        // null.
        String name = this.getRequestParam("name");
        String sortByColumn = this.getRequestParam("sortByColumn");
        EnumSet scope = EnumSet.of(SearchScope.ADDRESSBOOK, SearchScope.CONTINGENT, SearchScope.TENANT);

        this.result = ServiceLocator.getInstance().getService(UserSearch.class).searchParticipants(target, name, sortByColumn, scope);
    }

    @Override
    protected void handleUpdate(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext ctx, Connection conn) throws SQLException, ServiceException, RestException {
        throw this.methodNotAllowed();
    }
}
