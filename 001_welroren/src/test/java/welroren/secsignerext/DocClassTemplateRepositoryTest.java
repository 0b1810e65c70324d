package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpSgn;
import welroren.workflow.bo.DocClassType;
import welroren.workflow.bo.DocTypePrompt;

/**
 * A document classification template with its signers, type and type prompt, stored and found
 * through the request-scoped repositories, and its signer rows deleted, in a schema of its own in
 * the database "test".
 */
class DocClassTemplateRepositoryTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The repositories build their DAOs for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_docclass_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void templateWithSignersAndTypeIsStoredAndFoundByOrg() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            // Signers refer to template ids from 1000 on.
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER SEQUENCE docclasstemplateid RESTART WITH 1000");
            }
            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);

            DocClassTemplateService3 templates = locator.getService(DocClassTemplateDao.class);
            DocClassTemplate template = new DocClassTemplate();
            template.setOrganisationId(5L);
            template.setTemplateName("Invoice");
            template.setDocumentName("invoice.pdf");
            template.setActive(Boolean.TRUE);
            templates.save(template);
            assertTrue(template.getId() >= 1000L);

            DocClassTmpSgnRepository signers = locator.getSignerDao();
            DocClassTmpSgn signer = new DocClassTmpSgn();
            signer.setSignerName("Accounting");
            signer.setSignerType("group");
            signer.setSignerActionId(2L);
            template.setSigners(List.of(signer));
            // saved again, as the classification handler does after the template service: still one row
            signers.saveSigners(template, 5L);
            signers.saveSigners(template, 5L);

            DocClassTypeRepository types = locator.getService(DocClassTypeRepositoryImpl.class);
            DocClassType type = new DocClassType();
            type.setOrganisationId(5L);
            type.setTypeName("invoice");
            types.save(type);

            List<DocClassTemplate> found = templates.findTemplatesByOrgId(5L);
            assertEquals(1, found.size());
            assertEquals("Invoice", found.get(0).getTemplateName());
            assertTrue(templates.findTemplatesByOrgId(6L).isEmpty());
            List<DocClassTmpSgn> foundSigners = signers.getSignersByTemplateId(template.getId());
            assertEquals(1, foundSigners.size());
            assertEquals("Accounting", foundSigners.get(0).getSignerName());
            assertEquals(type.getId(), types.findTypeByName("invoice", 5L).getId());
            assertEquals(1, types.findTypesByOrgId(5L).size());

            DocTypePromptRepository prompts = locator.getService(DocTypePromptRepositoryImpl.class);
            DocTypePrompt prompt = new DocTypePrompt();
            prompt.setDocClassTypeId(type.getId());
            prompt.setOrgId(5L);
            prompt.setCategory("amount");
            prompt.setRule("Read the invoice total.");
            prompt.setActive(Boolean.TRUE);
            prompts.save(prompt);
            assertEquals("Read the invoice total.", prompts.findPromptsByClassTypeAndOrg(type.getId(), 5L).get(0).getRule());
            assertTrue(prompts.findPromptsByOrgId(6L).isEmpty());
            assertEquals("amount", prompts.findPromptById(prompt.getId(), 5L).getCategory());

            signers.deleteByTemplates(Set.of(template.getId()));
            assertTrue(signers.getSignersByTemplateId(template.getId()).isEmpty());
            templates.deleteTemplates(Set.of(template.getId()));
            assertTrue(templates.findTemplatesByOrgId(5L).isEmpty());
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
