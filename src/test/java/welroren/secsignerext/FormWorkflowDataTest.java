package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormInstance;

/**
 * Posted form data of a workflow through FormService: a form created from the posted components,
 * filled values stored into an instance, posted fields resolved to sequence numbers, in a schema
 * of its own in the database "test".
 */
class FormWorkflowDataTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The repositories build their DAOs for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_formwfl_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    private static Map<String, Object> component(int sequence, String name) {
        Map<String, Object> component = new HashMap<>();
        component.put("sequence", Long.valueOf(sequence));
        component.put("name", name);
        component.put("required", Boolean.FALSE);
        return component;
    }

    @Test
    void postedFormIsCreatedFilledAndResolved() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);
            FormService forms = locator.getService(FormService.class);

            Map<String, Object> formData = new HashMap<>();
            formData.put("docname", "order.pdf");
            formData.put("formcomponents", new ArrayList<>(List.of(component(1, "company"), component(2, "payment"), component(3, "payment"))));
            Form form = forms.createForm(formData, 1L);
            assertEquals("order.pdf", form.getName());
            List<FormComponent> components = forms.getFormComponents(form.getId());
            assertEquals(3, components.size());

            // A field name shared by a group stands for all its sequence numbers; an unknown field is an error.
            assertEquals(List.of(2L, 3L), forms.getRealSequenceNumbers(components, null, "payment", "order.pdf"));
            assertEquals(List.of(1L), forms.getRealSequenceNumbers(components, 1L, null, "order.pdf"));
            assertThrows(ServiceException.class, () -> forms.getRealSequenceNumbers(components, 9L, "none", "order.pdf"));

            FormInstance instance = forms.createFormInstance(form.getId());
            Map<String, Object> filled = new HashMap<>();
            filled.put("sequence", 1L);
            filled.put("fieldValue", "ACME");
            forms.saveFormData(instance, List.of(filled), "en");
            filled.put("fieldValue", "ACME Ltd");
            forms.saveFormData(instance, List.of(filled), "en");
            assertEquals(Map.of("company", "ACME Ltd"), forms.getFieldValues(form.getId(), instance.getId()));

            ItemListTO data = forms.getFormData(instance, "en");
            assertEquals(instance.getId(), data.getRootId());
            assertEquals(3, data.getItems().size());
            assertEquals(PersonDataTypeConstants.STRING_TYPE.intValue(),
                    PersonDataTypeConstants.getTypeId(data.getItems().get(0).getFieldDefinition().getDataType()));

            // Posted forms add the components their stored form does not have yet.
            formData.put("formid", form.getId());
            formData.put("formcomponents", new ArrayList<>(List.of(component(3, "payment"), component(4, "remark"))));
            forms.updatePostedForms(List.of(formData));
            assertEquals(4, forms.getFormComponents(form.getId()).size());
            assertEquals(form.getId(), forms.createItemList(formData, forms.getFormComponents(form.getId())).getRootId());
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
