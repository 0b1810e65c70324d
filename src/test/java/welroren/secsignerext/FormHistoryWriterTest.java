/*
 * Records form history for workflow history 77 and reads it back. A form with components company
 * (sequence 1) and amount (sequence 2) gets an instance with company filled as ACME.
 * insertFormHistory then logs the form with its stored and posted values, and saveFormFieldUpdates
 * logs the change of company to ACME Ltd. The services come from the ServiceLocator with the
 * test's connection and a fixed session, and the locator is reset both after the test and after
 * the class.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.FormHistory;
import welroren.workflow.bo.WorkflowHistory;

/**
 * The history of a workflow form written through FormHistoryWriter: a form added with the values
 * posted for it, and a filled field changed (value before and after), in a schema of its own.
 */
class FormHistoryWriterTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_formhist_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void addedFormAndChangedFieldAreRecorded() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            DaoConfig config = DaoConfig.getInstance();
            Form form = new Form();
            form.setOrgId(1L);
            new FormMapper(context, config).save(form, conn);
            FormComponentMetadata components = new FormComponentMetadata(context, config);
            // Two components are saved: sequence 1 named company and sequence 2 named amount, each
            // with a component id equal to its sequence.
            for (int sequence = 1; sequence <= 2; sequence++) {
                FormComponent component = new FormComponent();
                component.setFormId(form.getId());
                component.setComponentId(Long.valueOf(sequence));
                component.setSequence(sequence);
                component.setName(sequence == 1 ? "company" : "amount");
                components.save(component, conn);
            }

            ServiceLocator locator = ServiceLocator.getInstance();
            // Reset first so the locator holds only this test's connection and session; the
            // session stands for user 5 in org 1.
            locator.reset();
            locator.register(Connection.class, conn);
            locator.register(SessionContext.class, new SessionContext() {
                public String getSessionId() { return "form-history"; }
                public Long getOrgId() { return 1L; }
                public Long getUserId() { return 5L; }
                public String getLoginIdentifier() { return "tester"; }
                public String getUserName() { return "tester"; }
                public int getSessionType() { return 0; }
            });
            FormService forms = locator.getService(FormService.class);
            FormHistoryWriter writer = locator.getService(FormHistoryWriter.class);
            FormInstance instance = forms.createFormInstance(form.getId());
            FormFieldValue value = new FormFieldValue();
            value.setFormId(form.getId());
            value.setFormInstanceId(instance.getId());
            value.setComponentId(1L);
            value.setSequence(1);
            value.setValue("ACME");
            forms.saveFormFieldValues(List.of(value));

            // The history row is only given id 77 in memory; the form history rows are found below
            // by that id.
            WorkflowHistory history = new WorkflowHistory();
            history.setId(77L);
            // The posted group carries a value for sequence 2 (amount) that was never stored, so
            // its history row can only come from the posted data.
            RecipientGroup posted = new RecipientGroup();
            posted.setFormInstanceId(instance.getId());
            MailRecipient amount = new MailRecipient();
            amount.setSequence(2L);
            amount.setFieldValue("100");
            posted.add(amount);
            writer.insertFormHistory(form.getId(), history, Optional.of(instance.getId()), Optional.of(posted));

            // Fetching the stored value and changing it gives the writer a before value (ACME) and
            // an after value (ACME Ltd) for the same field.
            FormFieldValue changed = forms.getFieldValue(instance.getId(), 1);
            changed.setValue("ACME Ltd");
            writer.saveFormFieldUpdates(List.of(changed), List.of(), history);

            FormHistory pattern = new FormHistory();
            pattern.setWorkflowHistoryId(77L);
            // The result is copied into an ArrayList so it can be sorted; the checks rely on ids
            // rising in the order the rows were written.
            List<FormHistory> rows = new java.util.ArrayList<>(
                    locator.getService(FormHistoryDao.class).findMatching(pattern));
            rows.sort(Comparator.comparing(FormHistory::getId));
            // Four rows are expected: the form created, one per value known to insertFormHistory
            // (stored ACME, posted 100), and the field change.
            assertEquals(4, rows.size());
            assertEquals(FormHistoryTypes.Action.FORM_CREATED.getId(), rows.get(0).getFormStatusId());
            assertEquals("ACME", rows.get(1).getFieldValueAfter());
            assertEquals("100", rows.get(2).getFieldValueAfter());
            assertEquals(FormHistoryTypes.Action.FORM_FIELD_FILLED.getId(), rows.get(3).getFormStatusId());
            assertEquals("ACME", rows.get(3).getFieldValueBefore());
            assertEquals("ACME Ltd", rows.get(3).getFieldValueAfter());
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
