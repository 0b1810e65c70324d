/*
 * Adds and removes workflow portfolio managers, which are links between a portfolio and a user,
 * user group, contact directory group or generic user group; read requests are refused. Both paths
 * turn request data into a WorkflPfManager and then act through PfManagerService. Adds go through
 * buildManager on the body parameters. Deletes use either explicit id parameters or a user or
 * group name resolved through the same buildManager.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfManager;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowManager;

public class WorkflowPortfolioManagerHandler extends WorkflowPortfolioProcessor {
    private static final Set<Integer> ALLOWED_METHODS_DELETE_PUT = UPDATE_DELETE_METHODS;

    @Override
    protected Set<Integer> getAllowedMethods() {
        return ALLOWED_METHODS_DELETE_PUT;
    }

    @Override
    protected void handleRequest(RequestContext context, Connection conn) throws RestException {
        throw methodNotAllowed();
    }

    @Override
    protected void handleUpdate(RequestContext context, Connection conn) throws ServiceException, RestException {
        // An add takes its data only from the body parameters, so any URL parameter makes the call
        // fail.
        if (hasUrlParams()) {
            throw wrongParameterCount();
        }
        addManager(context, conn);
    }

    @Override
    protected void handleDelete(RequestContext context, Connection conn) throws SQLException, ServiceException, RestException {
        WorkflPfManager manager = new WorkflPfManager();
        // Portfolio is required by every branch below; without it the chain falls through to the
        // parameter-count error. When several id parameters are given, only the first in the order
        // UserIdId, UserGroupId, ContactDirGroupId, GenericUserGroupId is used.
        final boolean portfolioUrlParam = hasParams(new String[]{"Portfolio"});
        if (portfolioUrlParam) {
            manager.setPortfolioId(getPortfolio(getLongParamByName("Portfolio")).getId());
        }
        if (portfolioUrlParam && hasParams(new String[]{"UserIdId"})) {
            manager.setUserId(getLongParamByName("UserIdId"));
        } else if (portfolioUrlParam && hasParams(new String[]{"UserGroupId"})) {
            manager.setUserGroupId(getLongParamByName("UserGroupId"));
        } else if (portfolioUrlParam && hasParams(new String[]{"ContactDirGroupId"})) {
            manager.setContactDirGroupId(getLongParamByName("ContactDirGroupId"));
        } else if (portfolioUrlParam && hasParams(new String[]{"GenericUserGroupId"})) {
            manager.setGenericUserGroupId(getLongParamByName("GenericUserGroupId"));
        } else if (portfolioUrlParam && (hasParams(new String[]{"User"}) || hasParams(new String[]{"Group"}))) {
            Map<String, Object> jsonMap = new HashMap<String, Object>();
            final PfManagerService service = new PfManagerService(context, getRequestContext());
            jsonMap.put("portfolioid", manager.getPortfolioId());
            if (hasParams(new String[]{"User"})) {
                jsonMap.put("user_type", "user");
                jsonMap.put("name", getStringParam("User"));
            } else if (hasParams(new String[]{"Group"})) {
                jsonMap.put("user_type", "group");
                jsonMap.put("name", getStringParam("Group"));
            }
            WorkflPfManager mgr = buildManager(jsonMap, service, context, conn);
            BaseDao.copyAttributes(mgr, manager);
        } else {
            throw wrongParameterCount();
        }
        deleteManager(manager, context, conn);
    }

    private final void addManager(final RequestContext context, Connection conn) throws ServiceException, RestException {
        final PfManagerService service = new PfManagerService(context, getRequestContext());
        try {
            WorkflPfManager mgr = buildManager(getParameters(), service, context, conn);
            // Rejects an add when a matching manager is already stored, so the same link is not
            // inserted twice.
            if (!service.findMatching(mgr, conn).isEmpty()) {
                throw new ServiceException("Error while trying to add a workflow portfolio manager because it already exists.");
            }
            service.insert(mgr, conn);
        } catch (SQLException | DatabaseException e) {
            throw new ServiceException("Error while adding new workflow portfolio manager Reason: " +
                e.getLocalizedMessage(), e);
        }
    }

    /**
     * Resolves the single user or group entry in the map through extractPortfolioUsers and
     * createObservers, whose factory gives each created WorkflowManager the portfolio's workflow
     * template id. Only the first created manager is used; its attributes are copied onto a
     * WorkflPfManager bound to the portfolio id.
     */
    private final WorkflPfManager buildManager(Map<String, Object> jsonMap, PfManagerService service, RequestContext context, Connection conn)
        throws RestException, SQLException, ServiceException {
        List<Map<String, Object>> list = extractPortfolioUsers(Collections.<Map<String, Object>> singletonList(jsonMap));
        WorkflPortfolio portfolio = getPortfolio(getLongFromMap("portfolioid", jsonMap));
        List<WorkflowManager> mgrList = createObservers(list, () -> {
                WorkflowManager mgr = new WorkflowManager();
                mgr.setWorkflowTemplateId(portfolio.getWorkflowTemplateId());
                return mgr;
            },
            context, conn);
        WorkflPfManager manager = new WorkflPfManager();
        BaseDao.copyAttributes(mgrList.get(0), manager);
        manager.setPortfolioId(portfolio.getId());
        return manager;
    }

    private final void deleteManager(WorkflPfManager manager, RequestContext context, Connection conn)
            throws ServiceException {
        final PfManagerService service = new PfManagerService(context, getRequestContext());
        try {
            // Exactly one row must match. Zero rows or two or more rows both raise a
            // DatabaseException, which the catch below turns into a ServiceException, just as it
            // does with SQL errors.
            long deleted = service.deleteMatching(manager, conn);
            if (deleted != 1)
                throw new DatabaseException("Expected to delete 1 object, but " + deleted
                    + " were deleted. Rolling back...");
        } catch (DatabaseException | SQLException e) {
            throw new ServiceException("Error while deleting existing workflow portfolio manager " + manager
                + " Reason: " + e.getLocalizedMessage(), e);
        }
    }
}
