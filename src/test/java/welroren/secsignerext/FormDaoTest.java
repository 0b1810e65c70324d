/*
 * Builds the chain from a form to a portfolio: a form, an instance of it, a step of portfolio 77,
 * a link row joining form, instance and step, and one field value. It then reads the instance back
 * by portfolio and the filled values as nested maps. Every write shares one connection, which is
 * rolled back at the end, and the schema is dropped after all tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.forms.bo.Form;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.forms.bo.FormWorkflPfStep;
import welroren.workflow.bo.WorkflPfStep;

/**
 * A form filled in a portfolio step and its values stored through the forms DAOs, in a schema of
 * its own in the database "test".
 */
class FormDaoTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_forms_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void filledFormOfAPortfolioStepIsStoredAndFound() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            DaoConfig config = DaoConfig.getInstance();
            Form form = new Form();
            form.setOrgId(1L);
            // save fills in the generated id; the instance, link and value below all depend on
            // form.getId() being set.
            new FormMapper(context, config).save(form, conn);

            FormInstanceService instances = new FormInstanceService(context, config);
            FormInstance instance = new FormInstance();
            instance.setFormId(form.getId());
            instances.save(instance, conn);

            WorkflPfStep step = new WorkflPfStep();
            step.setWorkflPortfolioId(77L);
            // An anonymous BaseDao subclass supplies newEntity so the generic DAO can store the
            // step, whose id the link needs.
            new BaseDao<WorkflPfStep>(context, config) {
                @Override
                protected WorkflPfStep newEntity() {
                    return new WorkflPfStep();
                }
            }.save(step, conn);

            FormWorkflPfStepMapper links = new FormWorkflPfStepMapper(context, config);
            FormWorkflPfStep link = FormWorkflPfStepMapper.createFormWorkflPfStep();
            link.setFormId(form.getId());
            link.setFormInstanceId(instance.getId());
            link.setWorkflPfStepId(step.getId());
            link.setSequence(1);
            links.save(link, conn);

            FormFieldValue value = new FormFieldValue();
            value.setFormInstanceId(instance.getId());
            value.setSequence(1);
            value.setValue("42 chairs");
            new FormFieldValueMetadata(context, config).save(value, conn);

            // Portfolio 77 is reached only through the step and its link, so one instance comes
            // back. Portfolio 78 has none, and a null instance id yields null rather than an
            // exception.
            List<FormInstance> found = instances.findByPortfolioId(77L, conn);
            assertEquals(1, found.size());
            assertEquals(form.getId(), found.get(0).getFormId());
            assertTrue(instances.findByPortfolioId(78L, conn).isEmpty());
            assertNull(instances.findFormInstance(null, conn));

            // getFormData returns a map whose "forms" entry lists one map per form; each holds its
            // values under "fieldValues", with the text under "value".
            Map<String, Object> data = links.getFormData(77L, step.getId(), conn);
            List<?> forms = (List<?>) data.get("forms");
            assertEquals(1, forms.size());
            List<?> values = (List<?>) ((Map<?, ?>) forms.get(0)).get("fieldValues");
            assertEquals("42 chairs", ((Map<?, ?>) values.get(0)).get("value"));
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }
}
