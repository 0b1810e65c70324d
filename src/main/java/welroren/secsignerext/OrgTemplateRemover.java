package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Removes the document templates of an organisation (OrgService.clearOrgData) through
 * WorkflowTemplateMapper.deleteByOrgId, which deletes each template with its documents and settings.
 */
public final class OrgTemplateRemover {

	private OrgTemplateRemover() {
	}

	public static void removeForOrg(Long orgId, RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException {
		long count = new WorkflowTemplateMapper(requestContext, null).deleteByOrgId(orgId, connection);
		Logger.logInfo("Removed " + count + " WorkflowTemplate objects of org " + orgId);
	}
}
