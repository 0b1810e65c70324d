/*
 * Saves a form and its two components, then works through a FormService obtained from the
 * ServiceLocator with the test's connection. It creates an instance, reads components by sequence
 * and by component id, stores a value, updates it and reads values by component name, then marks a
 * component required. All writes are rolled back, and the locator is reset after the test and
 * after the class.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;

/**
 * A form instance filled through FormService: components by sequence, values stored and read back
 * by component name, in a schema of its own in the database "test".
 */
class FormServiceTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The repositories build their DAOs for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_formsvc_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void instanceValuesAreStoredAndReadByComponentName() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            DaoConfig config = DaoConfig.getInstance();
            Form form = new Form();
            form.setOrgId(1L);
            new FormMapper(context, config).save(form, conn);
            FormComponentMetadata components = new FormComponentMetadata(context, config);
            // Components are saved in reverse order, sequence 2 first, with component id 10 plus
            // sequence, so amount is 12 and company is 11. The next checks show that
            // getFormComponents orders by sequence, not by insertion.
            for (int sequence = 2; sequence >= 1; sequence--) {
                FormComponent component = new FormComponent();
                component.setFormId(form.getId());
                component.setComponentId(Long.valueOf(10 + sequence));
                component.setSequence(sequence);
                component.setName(sequence == 1 ? "company" : "amount");
                component.setRequired(Boolean.FALSE);
                components.save(component, conn);
            }

            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);
            FormService forms = locator.getService(FormService.class);
            FormInstance instance = forms.createFormInstance(form.getId());
            assertEquals(form.getId(), forms.getFormInstance(instance.getId()).getFormId());
            List<FormComponent> ordered = forms.getFormComponents(form.getId());
            assertEquals("company", ordered.get(0).getName());
            // 12L is a component id, not a sequence, and picks amount.
            assertEquals("amount", forms.getComponent(form.getId(), 12L).getName());

            // No component id is set, yet the name lookup below still gives company, so the value
            // is tied to its component through sequence 1.
            FormFieldValue value = new FormFieldValue();
            value.setFormId(form.getId());
            value.setFormInstanceId(instance.getId());
            value.setSequence(1);
            value.setValue("ACME");
            forms.saveFormFieldValues(List.of(value));
            // Saving the fetched value a second time must update it: the map holds company once
            // with the new text, and amount, never filled, has no entry.
            FormFieldValue stored = forms.getFieldValue(instance.getId(), 1);
            stored.setValue("ACME Ltd");
            forms.saveFormFieldValues(List.of(stored));
            assertEquals(Map.of("company", "ACME Ltd"), forms.getFieldValues(form.getId(), instance.getId()));

            // List.of(2) names a sequence, so component 12 (amount) becomes required.
            forms.updateRequiredState(true, form.getId(), List.of(2));
            assertEquals(Boolean.TRUE, forms.getComponent(form.getId(), 12L).getRequired());
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
