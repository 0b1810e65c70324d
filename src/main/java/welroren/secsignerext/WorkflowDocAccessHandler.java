/*
 * Answers read requests for workflow document access records. It builds an example record from the
 * Portfolio, WorkflowStep and Deleted request parameters, passes it to DocAccessDao.findByExample,
 * and groups the matches into a nested map stored in the inherited result field. Portfolio is
 * mandatory, and the other two parameters narrow the query. Update and delete requests are
 * refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;

public class WorkflowDocAccessHandler extends WorkflowPortfolioProcessor {
    private static final Set<Integer> ALLOWED_METHODS_GET = READ_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALLOWED_METHODS_GET;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        WorkflPfDocAccess access = new WorkflPfDocAccess();
        if (hasParams(new String[]{"Portfolio"})) {
            access.setPortfolioId(getLongParamByName("Portfolio"));
        }
        if (hasParams(new String[]{"WorkflowStep"})) {
            access.setWorkflowStepId(getLongParamByName("WorkflowStep"));
        }
        // Deleted is read as a number: exactly 1 selects deleted steps, and any other value, such
        // as 0 or 2, selects steps that are not deleted.
        if (hasParams(new String[]{"Deleted"})) {
            final Long deletedValue = getLongParamByName("Deleted");
            final WorkflPfStep step = new WorkflPfStep();
            step.setId(1L);
            final WorkflPfStep pfStep = new WorkflPfStep();
            pfStep.setParent(step);
            pfStep.setDeleted(deletedValue == 1 ? Boolean.TRUE : Boolean.FALSE);
            pfStep.setTableName("WorkflPfStep");
            try {
                // restrict the accesses to steps matching the deleted flag
                access.addJoin(pfStep, new String[]{"workflPfStepId"}, new String[]{"workflPfStepId"});
            } catch (DatabaseException e) {
                throw new ServiceException("Error while fetching SPWorkflowDocumentAccess" + " for deleted flag = " + deletedValue + " Reason: " + e.getLocalizedMessage(), e);
            }
        }
        // The Portfolio check comes after the join is built, so a request carrying only
        // WorkflowStep or Deleted still fails here with a parameter-count error.
        if (access.getPortfolioId() == null) {
            throw wrongParameterCount();
        }
        result = buildAccessMap(access, context, conn);
    }

    /**
     * Returns a map from document id to step id to record map, with both keys as strings; an empty
     * query result gives an empty map. For matches (doc 7, step 3), (doc 7, step 4) and (doc 9,
     * step 3) the result is {7: {3: …, 4: …}, 9: {3: …}}.
     */
    private final Map<String, Object> buildAccessMap(WorkflPfDocAccess access, RequestContext context, Connection conn) throws SQLException {
        Map<String, Object> accessMap = new HashMap<String, Object>();
        List<WorkflPfDocAccess> accessList = new DocAccessDao(context, getRequestContext()).findByExample(access, conn);
        if (!accessList.isEmpty()) {
            // Despite the variable name, these are the distinct document ids of the matches, in
            // first-seen order. Each id then rescans the whole list, so the work grows with ids
            // times matches.
            final List<Long> portfolioIds =
                accessList.stream().map(WorkflPfDocAccess::getDocumentId).distinct().collect(Collectors.toList());
            for (Long id : portfolioIds) {
                Map<String, Object> stepsMap = new HashMap<String, Object>();
                for (WorkflPfDocAccess element : accessList) {
                    if (element.getDocumentId().longValue() != id.longValue()) {
                        continue;
                    }
                    Map<String, Object> elementMap = toBaseMap(element);
                    // If two matches share a document and a step id, the later one overwrites the
                    // earlier entry.
                    stepsMap.put(String.valueOf(element.getWorkflowStepId()), elementMap);
                }
                accessMap.put(String.valueOf(id), stepsMap);
            }
        }
        return accessMap;
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws RestException {
        throw methodNotAllowed();
    }
}
