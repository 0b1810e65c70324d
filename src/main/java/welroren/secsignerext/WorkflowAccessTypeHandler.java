/*
 * Lists workflow access types as a read-only REST resource. A read loads all access types and
 * turns each into an attribute map, adding a name localized for the session's language and org.
 * Each map is keyed by the type's id as a string. For sessions that are not administrative, types
 * 6 and 7 are left out. Update and delete are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflAccessType;

public class WorkflowAccessTypeHandler extends WorkflowPortfolioProcessor {

    public WorkflowAccessTypeHandler() {}

    /**
     * READ_METHODS lets only reads through, so handleUpdate and handleDelete below exist only to
     * refuse.
     */
    private static final Set<Integer> readOnlyMethods = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return readOnlyMethods;
    }

    @Override
    protected void handleRequest(RequestContext aContext, Connection aConn) throws SQLException, RestException {
        // The listing takes no URL parameters, so asking for a single type by id is rejected with
        // a wrong-parameter-count error.
        if (hasUrlParams()) {
            throw wrongParameterCount();
        }
        result = getAccessTypes(aContext, aConn);
    }

    @Override
    protected void handleUpdate(RequestContext aContext, Connection aConn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext aContext, Connection aConn) throws RestException {
        throw methodNotAllowed();
    }

    private final Map<String, Object> getAccessTypes(RequestContext aContext, Connection aConn) throws SQLException {
        WorkflAccessType accesstype = new WorkflAccessType();
        // The id attribute is removed from each map because the id already serves as the map key.
        String[] attributeNames = StringArrayUtil.removeAll(accesstype.defAttributes(),
                new String[] { "WorkflAccessTypeId" });

        // A HashMap is used, so the order of types in the response does not follow the order
        // getAll returns.
        Map<String, Object> resultMap = new HashMap();
        WorkflAccessTypeDao accesstypeDao = new WorkflAccessTypeDao(aContext, getRequestContext());
        List<WorkflAccessType> accesstypes = accesstypeDao.getAll(aConn);
        String languageCode = getLanguageCode();
        Long orgId = getOrgId();
        
        for (WorkflAccessType type : accesstypes) {
            // Access types 6 and 7 are only listed for administrators
            if ((type.getAccessTypeId().intValue() == 6
                    || type.getAccessTypeId().intValue() == 7)
                    && !ServerSession.isAdministrative(getServerSession().getSessionType())) {
                // Skipping leaves the id out of the result entirely, rather than mapping it to an
                // empty entry.
                continue;
            }

            Map<String, Object> map = BaseDao.toMap(type, attributeNames, false, true, false);
            // The localized name is looked up by type id, using both the session's language code
            // and the org, so two orgs can show different names for the same type.
            map.put("workflaccesstypename", WorkflowMessages.getAccessTypeName(type
                    .getAccessTypeId(), languageCode, orgId));

            // The key is the id as a string, for example "3". Two types with the same id would
            // leave only the later one.
            resultMap.put(String.valueOf(type.getAccessTypeId()), map);
        }

        return resultMap;
    }

}
