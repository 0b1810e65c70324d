package welroren.secsignerext;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowHistory;

/**
 * Writes the history of recipient group forms
 *
 */
@ServiceComponent(type = ApplicationType.SIGNATURE_PORTAL, scope = ServiceScope.REQUEST, async = false)
public class FormHistoryWriter {

    @Injected
    private HistoryRecorder historyService;

    @Injected
    private FormService formService;

    @Injected
    private FormHistoryDao formHistoryDao;

    /**
     * Stores record for added forms
     *
     * @param portfolio The portfolio which the forms belong to
     * @param step Current workflow step
     * @param formOptions Form options which were send in the dispatch rest request
     * @param formInstances The forms instances, which are already stored in the DB for this portfolio
     * @throws SQLException se
     * @throws ServiceException se
     * @throws RestException re
     * @throws DaoException dao
     */
    public void recordAddedForms(
            WorkflPortfolio portfolio,
            WorkflPfStep step,
            List<Map<String, Object>> formOptions,
            List<FormInstance> formInstances,
            RecipientGroupList recGroups,
            String reason,
            InetAddress ipAddress)
            throws ServiceException, SQLException, RestException, DaoException {
        // Created lazily, so a history row exists only when at least one option is marked added.
        // All added forms then share that one row.
        WorkflowHistory history = null;
        for (Map<String, Object> option : formOptions) {
            if (MapUtils.getBoolean(option, "added")) {
                if (history == null) {
                    WorkflowTask task = WorkflowTask.create(portfolio, 34);
                    history = historyService.recordHistory(portfolio, step, task, reason, ipAddress);
                }

                Long formId = MapUtils.getLong(option, new String[]{"formid"});
                // Matches a stored instance by form ID. If several instances share the form,
                // findAny may return any of them.
                Optional<Long> fiId = formInstances.stream()
                        .filter(fi -> fi.getFormId().equals(formId))
                        .map(FormInstance::getFormInstanceId)
                        .findAny();
                // A recipient group is looked up only when a form instance exists, using the
                // instance ID.
                Optional<RecipientGroup> optRecGroup = Optional.empty();
                if (fiId.isPresent()) {
                    optRecGroup = recGroups.findGroupById(fiId.get());
                }

                insertFormHistory(formId, history, fiId, optRecGroup);
            }
        }
    }

    /**
     * Stores entry for this added form
     *
     * @param formId The id of the added form
     * @param history The workflow history which provides the creation date
     * @throws RestException re
     * @throws DaoException dao
     */
    public void insertFormHistory(
            Long formId, WorkflowHistory history, Optional<Long> fiId, Optional<RecipientGroup> optRecGroup)
            throws RestException, DaoException {
        // Writes one FORM_CREATED row and then one FORM_FIELD_ADDED row per component. Any failure
        // is rethrown as RestException, so callers see a single exception type.
        try {
            FormHistory newFormHistory = new FormHistory();
            newFormHistory.setWorkflowHistoryId(history.getId());
            newFormHistory.setFormId(formId);
            newFormHistory.setFormStatus(FormHistoryTypes.Action.FORM_CREATED);
            formHistoryDao.save(newFormHistory);

            // Without a form instance there are no stored values, and component rows are saved
            // without a new value.
            Map<String, String> values = Collections.emptyMap();
            if (fiId.isPresent()) {
                values = formService.getFieldValues(formId, fiId.get());
            }
            List<FormComponent> components = formService.getFormComponents(formId);
            for (FormComponent comp : components) {
                FormHistory newCompHistory = new FormHistory();
                newCompHistory.setWorkflowHistoryId(history.getId());
                newCompHistory.setFormId(formId);
                newCompHistory.setFormFieldName(comp.getName());
                newCompHistory.setFormStatus(FormHistoryTypes.Action.FORM_FIELD_ADDED);

                if (fiId.isPresent()) {
                    String value = values.get(comp.getName());
                    newCompHistory.setFieldValueAfter(value);
                }

                // Applied after the instance value, so a field from the recipient group overrides
                // it. Components without a matching field keep the instance value.
                if (optRecGroup.isPresent()) {
                    optRecGroup.get().getFieldByComponentId((long) comp.getComponentId().intValue())
                            .ifPresent(field -> newCompHistory.setFieldValueAfter(field.getFieldValue()));
                }

                formHistoryDao.save(newCompHistory);
            }
        } catch (Exception e) {
            throw new RestException("Error while inserting form history entry. Reason: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Create history without ip address and reason
     *
     * @param portfolio The workflow portfolio, the change was applied
     * @param currentStep The workflP step which was processed
     * @return The created workflow history entry
     * @throws ServiceException s
     * @throws SQLException s
     * @throws RestException r
     */
    public WorkflowHistory createHistory(WorkflPortfolio portfolio, WorkflPfStep currentStep)
            throws ServiceException, SQLException, RestException {
        // Reason and IP address are recorded as null.
        return createHistoryWithAddress(portfolio, currentStep, null, null);
    }

    /**
     * Create history with ip address and reason
     *
     * @param portfolio The workflow portfolio, the change was applied
     * @param currentStep The workflP step which was processed
     * @param reason The reason of the change
     * @param ipAddress The ip address from which the request comes
     * @return The created workflow history entry
     * @throws ServiceException s
     * @throws SQLException s
     * @throws RestException r
     */
    public WorkflowHistory createHistoryWithAddress(
            WorkflPortfolio portfolio, WorkflPfStep currentStep, String reason, InetAddress ipAddress)
            throws ServiceException, SQLException, RestException {
        // Uses the same task type as recordAddedForms.
        WorkflowTask task = WorkflowTask.create(portfolio, 34);
        return historyService.recordHistory(portfolio, currentStep, task, reason, ipAddress);
    }

    /**
     * Stores form field history (FormHistory) for list of form field values (FormFieldValue)
     * In difference to saveFormFieldUpdates this method does not load the old values.
     *
     * @param formFields the list of formFields to store
     * @param workflowHistory history of the action - connected to all form entries
     * @throws DaoException  cannot store
     * @throws ServiceException  cannot store
     * @throws SQLException  db error
     * @throws RestException  cannot generate
     */
    public void saveFormFieldHistory(List<FormFieldValue> formFields, WorkflowHistory workflowHistory)
            throws DaoException, ServiceException, SQLException, RestException {
        // Entries are collected and stored with one saveAll call.
        List<FormHistory> entries = new ArrayList<>();
        for (FormFieldValue formField : formFields) {
            FormHistory newFormFieldHistory = new FormHistory();
            newFormFieldHistory.setFormStatus(FormHistoryTypes.Action.FORM_FIELD_FILLED);
            newFormFieldHistory.setFormId(formField.getFormId());
            newFormFieldHistory.setWorkflowHistoryId(workflowHistory.getId());

            FormComponent comp = formService.getComponent(formField.getFormId(), formField.getComponentId());
            newFormFieldHistory.setFormFieldName(comp.getName());

            newFormFieldHistory.setFieldValueAfter(formField.getValue());

            // If the value is an attachment, the start of the file content is stored as new value.
            final byte[] fileContent = formField.getFileContent();
            // An attachment replaces the plain value. At most 255 bytes are decoded, and the text
            // is then limited to 255 characters by truncateWithEllipsis. A 10 000-byte file
            // therefore yields at most 255 characters.
            int logFieldMaxLength = 255;
            if (fileContent != null) {
                String fileContentStr =
                        new String(
                                ArrayUtils.truncate(
                                        fileContent, logFieldMaxLength), StandardCharsets.UTF_8);
                newFormFieldHistory.setFieldValueAfter(
                        StringUtil.truncateWithEllipsis(fileContentStr, logFieldMaxLength));
            }
            entries.add(newFormFieldHistory);
        }
        formHistoryDao.saveAll(entries);
    }

    /**
     * Stores form field history (FormHistory) for list of form field value updates (FormFieldValue)
     * In difference to saveFormFieldHistory this method accesses the old values from the database,
     * so to display the old values too
     *
     * @param formFields the list of formFields to store
     * @param oldFormFieldValues the previous form field values (not used)
     * @param workflowHistory history of the action - connected to all form entries
     * @throws DaoException  cannot store
     * @throws ServiceException  cannot store
     * @throws SQLException  connection failed
     * @throws RestException  cannot generate
     */
    public void saveFormFieldUpdates(
            List<FormFieldValue> formFields, List<FormFieldValue> oldFormFieldValues, WorkflowHistory workflowHistory)
            throws DaoException, ServiceException, SQLException, RestException {

        List<FormHistory> entries = new ArrayList<>();
        // A null or empty list saves nothing and skips the lookup of old values.
        if (formFields != null && !formFields.isEmpty()) {
            // Old values are loaded once, for the form and instance of the first entry. All
            // entries are expected to belong to that same form instance.
            FormFieldValue formField1 = formFields.get(0);
            Long formId = formField1.getFormId();
            Long fiId = formField1.getFormInstanceId();

            Map<String, String> oldValues = formService.getFieldValues(formId, fiId);

            for (FormFieldValue formField : formFields) {
                FormFieldValue oldFormFieldValue = new FormFieldValue();
                oldFormFieldValue.setFormId(null);
                FormHistory newFormFieldHistory = new FormHistory();
                newFormFieldHistory.setFormStatus(FormHistoryTypes.Action.FORM_FIELD_FILLED);
                newFormFieldHistory.setFormId(formField.getFormId());
                newFormFieldHistory.setWorkflowHistoryId(workflowHistory.getId());

                FormComponent comp = formService.getComponent(formField.getFormId(), formField.getComponentId());
                newFormFieldHistory.setFormFieldName(comp.getName());

                newFormFieldHistory.setFieldValueAfter(formField.getValue());

                // if the value is an attachment, the start of the file content is stored as new value.
                final byte[] fileContent = formField.getFileContent();
                // Same attachment rule as in saveFormFieldHistory: 255 bytes are decoded, then the
                // text is limited to 255 characters.
                int logFieldMaxLength = 255;
                if (fileContent != null) {
                    String fileContentStr =
                            new String(
                                    ArrayUtils.truncate(
                                            fileContent, logFieldMaxLength), StandardCharsets.UTF_8);
                    newFormFieldHistory.setFieldValueAfter(
                            StringUtil.truncateWithEllipsis(fileContentStr, logFieldMaxLength));
                }

                //Add the old value to the history record
                newFormFieldHistory.setFieldValueBefore(oldValues.get(comp.getName()));
                // The old value is looked up by component name and is null when the field had no
                // stored value.
                entries.add(newFormFieldHistory);
            }
            formHistoryDao.saveAll(entries);
        }
    }
}
