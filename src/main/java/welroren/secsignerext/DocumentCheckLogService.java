package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocChLog;
import welroren.workflow.bo.WorkflPfDocCheck;

/**
 * Data access for the log of document checks (WorkflPfDocChLog rows).
 */
public class DocumentCheckLogService extends BaseDao<WorkflPfDocChLog> {

    public DocumentCheckLogService(RequestContext requestContext, DaoConfig daoConfig) {
        super(requestContext, daoConfig);
    }

    @Override
    protected WorkflPfDocChLog newEntity() {
        return new WorkflPfDocChLog();
    }

    /**
     * Records that the document was checked at the portfolio step: the step's document check is
     * created on the first check, and each check adds a log entry with the checking user, or for
     * an external signer (no user ID) the signer's e-mail address in the change type.
     */
    public void logCheck(Long documentId, Long stepId, Long signerId, String externalSignerEmail, Connection connection)
            throws SQLException, DatabaseException, ServiceException {
        if (documentId == null) {
            throw new ServiceException("Cannot log document check. Document ID is null.");
        }
        DocCheckDao checkDao = new DocCheckDao(requestContext, daoConfig);
        WorkflPfDocCheck check = new WorkflPfDocCheck();
        check.setDocumentId(documentId);
        check.setWorkflPfStepId(stepId);
        List<WorkflPfDocCheck> checks = checkDao.findByExample(check, connection);
        if (checks.isEmpty()) {
            WorkflDocument document = new WorkflDocumentMapper(requestContext, daoConfig).findById(documentId, false, connection);
            check.setWorkflPfId(document != null ? document.getPortfolioId() : null);
            checkDao.insert(check, connection);
        } else {
            check = checks.get(0);
        }
        WorkflPfDocChLog entry = new WorkflPfDocChLog();
        entry.setWorkflDocumentId(documentId);
        entry.setWorkflPfDocCheckId(check.getId());
        entry.setChangedBy(signerId);
        entry.setChangeDate(new Date());
        entry.setChangeType(externalSignerEmail != null ? "check:" + externalSignerEmail : "check");
        insert(entry, connection);
    }
}
