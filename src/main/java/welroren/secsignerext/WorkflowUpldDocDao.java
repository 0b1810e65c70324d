/*
 * Table access for WorkflowUpldDoc rows; listUploadedDocs hands the work to UploadDocService
 * obtained from the ServiceLocator singleton.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflowUpldDoc;

public class WorkflowUpldDocDao extends BaseDao<WorkflowUpldDoc> {

	public WorkflowUpldDocDao(RequestContext requestContext, DaoConfig daoConfig) {
		super(requestContext, daoConfig);
	}

	@Override
	protected WorkflowUpldDoc newEntity() {
		return new WorkflowUpldDoc();
	}

	public List<ReminderSettings> listUploadedDocs(Long workflowId, Long workflowStepId, Connection conn) throws SQLException, ServiceException, RestException {
		// The reset clears whatever the shared locator held before. Registering the caller's
		// connection before the service is fetched makes it the Connection the locator holds at
		// that moment.
		ServiceLocator.getInstance().reset();
		ServiceLocator.getInstance().register(Connection.class, conn);
		return ServiceLocator.getInstance().getService(UploadDocService.class).listUploadedDocs(workflowId, workflowStepId);
	}
}
