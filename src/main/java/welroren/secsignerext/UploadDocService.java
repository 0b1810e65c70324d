/*
 * Reads upload-document requests by example on the injected connection, through a DAO bound to the
 * request context, and turns them into ReminderSettings. listUploadedDocs builds the example from
 * the template and step IDs and calls findByExample, so an SQLException first becomes a
 * DaoException and then a RestException that names the template.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WorkflowUpldDoc;

/**
 * The documents that template steps ask their signers to upload (WorkflowUpldDoc rows), read on
 * the request's connection.
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class UploadDocService {

    @Injected
    private RequestContext requestContext;

    @Injected
    private Connection connection;

    private WorkflowUpldDocDao dao() {
        // The DAO is looked up on each call, with the injected request context.
        return DaoFactory.getDaoWithContext(WorkflowUpldDocDao.class, requestContext);
    }

    /**
     * The upload requests matching the example.
     */
    public List<WorkflowUpldDoc> findByExample(WorkflowUpldDoc example) throws DaoException {
        try {
            return dao().findMatching(example, connection);
        } catch (SQLException e) {
            throw new DaoException("Cannot read upload document requests: " + e.getMessage(), e);
        }
    }

    /**
     * The upload requests of the template, of one step when a step ID is given, as settings.
     */
    public List<ReminderSettings> listUploadedDocs(Long templateId, Long workflowStepId) throws RestException {
        // Fails with status 400 before any DAO call is made.
        if (templateId == null) {
            throw new RestException("Cannot list upload document requests. Workflow template ID is null.", 400);
        }
        WorkflowUpldDoc example = new WorkflowUpldDoc();
        example.setTemplateId(templateId);
        // The step ID is copied even when null; how a null field restricts the match is up to
        // findMatching.
        example.setWorkflowStepId(workflowStepId);
        List<ReminderSettings> result = new ArrayList<>();
        try {
            for (WorkflowUpldDoc doc : findByExample(example)) {
                ReminderSettings setting = new ReminderSettings();
                setting.setSettingId(doc.getId());
                setting.setEnabled(doc.getEnabled());
                setting.setLabel(doc.getLabel());
                setting.setInterval(doc.getInterval());
                setting.setReminderId(doc.getReminderId());
                result.add(setting);
            }
        } catch (DaoException e) {
            // The DaoException already carries the SQL message, and it is kept as the cause.
            throw new RestException("Cannot list upload document requests of workflow template " + templateId + ": "
                    + e.getMessage(), e);
        }
        return result;
    }
}
