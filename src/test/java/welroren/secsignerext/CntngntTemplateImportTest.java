package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.CntngntTemplate;
import welroren.user.bo.UserId;

/**
 * The contingent templates of an imported payment catalogue, stored through the template service
 * the way UserContingentPaymentConfigResource imports them below its rights check: a template without user type by its
 * name, one of a user type by user type, runtime and pay type; a second import updates them.
 */
class CntngntTemplateImportTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_cntngnttemplate_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    private static CntngntTemplate template(String name, Long userTypeId, Long payType, String titleEnglish) {
        CntngntTemplate template = new CntngntTemplate();
        template.setOrgId(5L);
        template.setName(name);
        template.setCntngntUserTypeId(userTypeId);
        template.setCntngntPayTypeId(payType);
        template.setRuntime(RuntimeType.MONTHLY);
        template.setDeactivated(Boolean.FALSE);
        template.setTitleEnglish(titleEnglish);
        template.setPriceAmount(900L);
        return template;
    }

    @Test
    void secondImportUpdatesTheTemplatesOfTheFirst() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            // the import reaches UserContingentPaymentConfigResource through the route and ends at the rights check
            UserId admin = new UserId();
            admin.setId(40L);
            RestException refused = assertThrows(RestException.class, () -> TestRoute.route("POST", "/rest/v2/UserContingentPaymentConfiguration",
                    5L, new UserIdSession(admin, 5L), conn).execute(context, conn));
            assertEquals(403, refused.getStatus(), refused.getMessage());
            ServiceLocator locator = ServiceLocator.getInstance();
            locator.reset();
            locator.register(Connection.class, conn);
            CntngntTemplateService templates = locator.getService(CntngntTemplateService.class);

            templates.saveByName(template("Starter", null, PayType.ONE_TIME, "Starter pack"));
            CntngntTemplate pro = template("Pro", 7L, PayType.STRIPE_SUBSCRIPTION, "Pro monthly");
            templates.saveByKey(pro);
            CntngntTemplate child = template("Pro extra", 7L, PayType.CUSTOM, "Pro extra");
            child.setParentTemplate(pro.getId());
            templates.saveByKey(child);

            // The second import changes the titles and price; only the titles are taken over.
            CntngntTemplate starter = template("Starter", null, PayType.ONE_TIME, "Starter package");
            starter.setPriceAmount(1200L);
            templates.saveByName(starter);
            templates.saveByKey(template("Pro", 7L, PayType.STRIPE_SUBSCRIPTION, "Pro per month"));

            assertEquals(3, templates.findAllForOrg(5L).size());
            CntngntTemplate storedStarter = templates.findByNameAndOrg("Starter", 5L);
            assertEquals("Starter package", storedStarter.getTitleEnglish());
            assertEquals(900L, storedStarter.getPriceAmount());
            List<CntngntTemplate> standard = templates.findStandardByUserType(7L, 5L);
            assertEquals(1, standard.size());
            assertEquals("Pro per month", standard.get(0).getTitleEnglish());
            assertEquals(List.of("Pro extra"), templates.findCustomByUserType(7L, 5L).stream().map(CntngntTemplate::getName).toList());

            // A parent is kept while a template refers to it.
            assertThrows(DaoException.class, () -> templates.delete(pro.getId(), 5L));
            templates.delete(child.getId(), 5L);
            templates.delete(pro.getId(), 5L);
            assertEquals(1, templates.findAllForOrg(5L).size());
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
