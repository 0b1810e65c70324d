package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Removes the documents of an organisation (OrgService.clearOrgData): for each portfolio of the org
 * that holds documents, WorkflDocumentMapper.deleteByPortfolioId deletes them with their dependent rows.
 */
public final class OrgDocumentRemover {

	private OrgDocumentRemover() {
	}

	public static void removeForOrg(Long orgId, RequestContext requestContext, Connection connection)
			throws SQLException, ServiceException {
		WorkflDocumentMapper documentDao = new WorkflDocumentMapper(requestContext, null);
		int count = 0;
		for (Long portfolioId : documentDao.findDocumentsByOrg(orgId, connection).keySet()) {
			documentDao.deleteByPortfolioId(portfolioId, connection);
			count++;
		}
		Logger.logInfo("Removed the documents of " + count + " portfolios of org " + orgId);
	}
}
