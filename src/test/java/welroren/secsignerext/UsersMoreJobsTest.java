/*
 * Runs further user and org jobs against a schema created once for the class. Before each test it
 * opens a fresh connection and creates an org named main. The rest helper sends a request through
 * TestRoute as user 99, logged in under a given name, and returns the result map; details picks
 * one section out of a GET on a SecSign ID. Other tests call services from the ServiceLocator or
 * DAOs directly, some after showing that the REST route refuses the same job with 403.
 * Config-inheritance definitions are initialised once in setUpDatabase, before any test reads
 * them.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.AllSecSignIDUse;
import welroren.user.bo.GroupTemplate;
import welroren.user.bo.UserId;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * More user jobs: TOTP, BBS and deletion grace period details of a SecSign ID through
 * SecSignIdRestResource, PIN accounts (refused: every data right needs a licence), org themes,
 * inherited tenant configuration and group templates, copying to a tenant (the org keeps its configuration,
 * a migrated user his password), in a schema of their own in the database "test".
 */
class UsersMoreJobsTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;
    /**
     * The org created for the current test in open; user, rest and the theme and config tests all
     * work in it.
     */
    private Long orgId;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_usersmore_", true);
        context = database.getContext();
        // Initialised once for the class, since the tenant and group template tests read inherited
        // configs.
        OrgConfigInheritance.initConfigs();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = database.open();
        // Each test starts with its own main org, and the org ID is kept for the helpers.
        orgId = org("main", null);
    }

    /**
     * Creates an org and returns its ID; a non-null parentId makes it a tenant of that org.
     */
    private Long org(String shortName, Long parentId) throws Exception {
        return database.org(conn, shortName, parentId).getId();
    }

    @AfterEach
    void close() throws Exception {
        database.release();
    }

    /**
     * Creates a user in the test's org, optionally with a TOTP secret and a BBS export date.
     */
    private SecSignID user(String userName, String totpSecret, Date bbsDate) throws Exception {
        return database.user(conn, orgId, userName, totpSecret, bbsDate);
    }

    /** Runs a request as it arrives, through the route, in a session of the user with the login name. */
    private Map<String, Object> rest(String method, String path, String login) throws Exception {
        // The user ID is always 99; the login name alone decides whose own ID the request acts on.
        UserId user = new UserId();
        user.setId(99L);
        UserIdSession session = new UserIdSession(user, orgId);
        session.setLoginName(login);
        // The route is resolved with the org and session and then executed, so any checks on that
        // route apply.
        return TestRoute.route(method, path, orgId, session, conn).execute(context, conn);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> details(String userName, String section) throws Exception {
        // The answer is keyed by user name, and within that by the section named in the query
        // string. For example, details("anna", "totp") sends GET /rest/v1/SecSignId/anna?totp and
        // returns the totp map under anna.
        Map<String, Object> all = (Map<String, Object>) rest("GET", "/rest/v1/SecSignId/" + userName + "?" + section, userName)
                .get(userName);
        return (Map<String, Object>) all.get(section);
    }

    @Test
    void showsWhetherTotpIsSetUpForAnId() throws Exception {
        // anna has a TOTP secret and bert has none, so only anna's totpallowed is true.
        user("anna", "JBSWY3DPEHPK3PXP", null);
        user("bert", null, null);
        assertEquals(Boolean.TRUE, details("anna", "totp").get("totpallowed"));
        assertEquals(Boolean.FALSE, details("bert", "totp").get("totpallowed"));
    }

    @Test
    void showsTheBbsExportDates() throws Exception {
        // A fixed instant. The dates are compared by getTime values rather than by Date equality.
        Date exported = new Date(1_700_000_000_000L);
        user("anna", null, exported);
        assertEquals(exported.getTime(), ((Date) details("anna", "bbs").get("bbsdate1")).getTime());
    }

    @Test
    void setsAndShowsTheDeletionGracePeriod() throws Exception {
        SecSignID id = user("anna", null, null);
        // Before any period is set, the end is reported as an empty string, not as null.
        assertEquals("", details("anna", "dltgraceperiod").get("dltgraceperiodend"));
        Date begin = new Date(1_700_000_000_000L);
        // as the resource stores it for an update without four-eyes confirmation
        new PasswordService(context, null).setDeletionGracePeriod(id.getId(), begin, 30L, conn);
        // The end is the begin plus the duration in days: 1,700,000,000,000 + 30 × 86,400,000 =
        // 1,702,592,000,000 ms.
        Map<String, Object> period = details("anna", "dltgraceperiod");
        assertEquals(30L, ((Number) period.get("dltgraceperiodduration")).longValue());
        assertEquals(begin.getTime() + 30L * 86_400_000L, ((Date) period.get("dltgraceperiodend")).getTime());
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsAllDetailsOfTheOwnId() throws Exception {
        user("cora", null, null);
        // A GET without a section in the query returns all sections, and three of them are checked
        // together below.
        Map<String, Object> all = (Map<String, Object>) rest("GET", "/rest/v1/SecSignId/cora", "cora").get("cora");
        // the ID, its profile and its status in one answer
        assertEquals(List.of("cora", "cora@example.test", "active"), List.of(((Map<String, Object>) all.get("secsignid")).get("name"),
                ((Map<String, Object>) all.get("idprofile")).get("emailaddress"), ((Map<String, Object>) all.get("status")).get("statustext")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void showsTheCasProfileOfTheOwnIdByItsExternalPersonId() throws Exception {
        // A local HTTP server on the loopback address, at a port the system picks, answers the CAS
        // calls. /token returns an access token, the persons path for P-4711 returns the names,
        // and any other path gets an empty array.
        HttpServer cas = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cas.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = (path.equals("/token") ? "{\"access_token\":\"t1\"}"
                    : path.equals("/api/public/v2/persons/P-4711") ? "{\"firstName\":\"Clara\",\"surname\":\"Cas\"}" : "{\"array\":[]}").getBytes();
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length sent is the body's byte count, so the response goes out with a fixed
            // length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cas.start();
        try {
            // Both settings point at the local server's port, and the token URL adds /token.
            database.setting("casImportUrl", "http://127.0.0.1:" + cas.getAddress().getPort());
            database.setting("casTokenUrl", "http://127.0.0.1:" + cas.getAddress().getPort() + "/token");
            user("anna", null, null);
            // Links anna's person to the external ID P-4711 with data type 14. That is the ID the
            // server answers for on the persons path.
            try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO extpersondata (personid, persondatatypeid, content)"
                    + " SELECT personid, 14, 'P-4711' FROM userid u JOIN secsignid s ON s.useridid = u.useridid WHERE s.username = 'anna'")) {
                stmt.execute();
            }
            // anna's CAS profile is filled from the server's firstName and surname fields.
            Map<String, Object> profile = (Map<String, Object>) rest("GET", "/rest/v1/UserProfile/anna/CAS", "anna").get("profile");
            assertEquals("Clara Cas", profile.get("firstname") + " " + profile.get("lastname"));
        } finally {
            // Stopped in finally with no delay, so the port is freed even when an assertion fails.
            cas.stop(0);
        }
    }

    @Test
    void findsTheIdBeingIdentifiedByItsEmailAddress() throws Exception {
        SecSignID ida = user("ida", null, null);
        user("ivo", null, null);
        // Only ida gets status type 7 with reason "ident". The lookup by e-mail then returns her
        // user name, while ivo, without that status, gives an empty map.
        DaoFactory.getDaoWithContext(UserStatusService.class, context).insertStatus(ida.getUserIdId(), 7L, "ident", null, conn);
        assertEquals(Map.of("username", "ida"), rest("GET", "/rest/v1/RegisteredUser?email=ida@example.test", "admin"));
        assertEquals(Map.of(), rest("GET", "/rest/v1/RegisteredUser?email=ivo@example.test", "admin"));
    }

    @Test
    void looksUpTheDelegatesByName() throws Exception {
        user("dana", null, null);
        user("dirk", null, null);
        // dirk looks up delegates by the partial name "dan", and the result is keyed by user name,
        // containing dana alone.
        assertEquals(Set.of("dana"), rest("GET", "/rest/v1/UserSettings?delegatelookup=1&name=dan", "dirk").keySet());
    }

    @Test
    void anUpdateOfAnIdGetsPastTheCountOfActiveIdsToTheRightsCheck() throws Exception {
        user("anna", null, null);
        // Filter for the org's IDs with status type 1, the type the helper's users carry as
        // active.
        AllSecSignIDUse active = new AllSecSignIDUse();
        active.setOrgId(orgId);
        active.setUserStatusTypeId(1L);
        // the count countActiveSecSignIds makes on each PUT
        assertEquals(1L, new AllSecSignIdUseDao(context, null).count(active, conn));
        // The count passes, and the PUT then fails with 403 in the rights check.
        assertEquals(403, assertThrows(RestException.class, () -> rest("PUT",
                "/rest/v1/SecSignId/anna?update=dltgraceperiod", "anna")).getStatus());
    }

    @Test
    void pinAccountsAreRefusedWithoutALicence() throws Exception {
        // Each pair is an HTTP method and a path suffix. Every call must be refused with 403, and
        // the method and suffix are named in the failure message.
        for (String[] call : new String[][] { { "GET", "" }, { "PUT", "?name=kiosk&pin=1234" }, { "GET", "/5" }, { "DELETE", "/5" } }) {
            assertEquals(403, assertThrows(RestException.class, () -> rest(call[0],
                    "/rest/v1/PINAccount" + call[1], "admin")).getStatus(), call[0] + call[1]);
        }
    }

    @Test
    void savesAndResetsTheColoursTextsFontsAndImagesOfAnOrgTheme() throws Exception {
        OrgThemeService themes = ServiceLocator.getInstance().getService(OrgThemeService.class);
        // The second save merges: primary is replaced while accent keeps its earlier value.
        themes.saveThemeColors(Map.of("primary", "#112233", "accent", "#445566"), orgId);
        themes.saveThemeColors(Map.of("primary", "#000000"), orgId);
        assertEquals(Map.of("primary", "#000000", "accent", "#445566"), themes.getThemeColorValues(orgId));
        // the theme the pages and their CSS are built from
        assertEquals("#445566", OrgThemeService.getOrgTheme(orgId).getColor("accent"));
        // A font and an image are created and listed by their IDs. Once both are deleted, both
        // lists are empty.
        Long font = themes.createThemeFont("brand.woff2", "woff2", new byte[] { 1, 2 }, "Brand", orgId);
        Long image = themes.createThemeImage("logo.png", "png", new byte[] { 3, 4 }, orgId);
        assertEquals(Set.of(font), themes.getThemeFonts(orgId).keySet());
        assertEquals(Set.of(image), themes.getThemeImages(orgId).keySet());
        themes.deleteThemeFont(font, orgId);
        themes.deleteThemeImage(image, orgId);
        assertEquals(Set.of(), themes.getThemeFonts(orgId).keySet());
        assertEquals(Set.of(), themes.getThemeImages(orgId).keySet());
        // Texts arrive under the outer keys t1 and t2 and are read back by text name. getTextValue
        // picks the value whose language is en.
        themes.saveThemeTexts(Map.of("t1", Map.of("serviceName", Map.of("lang", "de", "value", "Dienst")),
                "t2", Map.of("serviceName", Map.of("lang", "en", "value", "Service"))), orgId);
        assertEquals("Service", OrgThemeTextService.getTextValue(themes.getThemeTexts(orgId).get("serviceName"), "en"));
        // Resetting removes every stored colour, leaving an empty map.
        themes.resetThemeColors(orgId);
        assertEquals(Map.of(), themes.getThemeColorValues(orgId));
    }

    @Test
    void deletingAFontKeepsTheDashboardFontOnlyIfItIsAnother() throws Exception {
        OrgThemeService themes = ServiceLocator.getInstance().getService(OrgThemeService.class);
        Long used = themes.createThemeFont("brand.woff2", "woff2", new byte[] { 1, 2 }, "Brand", orgId);
        Long other = themes.createThemeFont("other.woff2", "woff2", new byte[] { 3, 4 }, "Other", orgId);
        // The dashboard is set to the first font. Deleting the other font leaves it in place,
        // while deleting the dashboard's own font clears the ID to null.
        themes.updateDashboardConfig(Map.of("dashboardFontId", used), orgId);
        OrgDashboardConfigService dashboard = ServiceLocator.getInstance().getService(OrgDashboardConfigService.class);
        themes.deleteThemeFont(other, orgId);
        assertEquals(used, dashboard.getOrgConfig(orgId).getDashboardFontId());
        themes.deleteThemeFont(used, orgId);
        assertNull(dashboard.getOrgConfig(orgId).getDashboardFontId());
    }

    /** Stores the org's row of the user configuration, not editable in its tenants. */
    private OrgInheritConfigManager saveUserConfig() throws Exception {
        // Inherit type 1, not editable in tenants but visible. The tenant test asserts the
        // editable flag of exactly this row.
        OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(orgId);
        config.setConfigName(OrgInheritConfigName.USER_CONFIG.getName());
        config.setOrgInheritTypeId(1L);
        config.setEditable(Boolean.FALSE);
        config.setVisible(Boolean.TRUE);
        // The DAO is returned so the caller reads the configs back through the same instance.
        OrgInheritConfigManager dao = DaoFactory.getDao(OrgInheritConfigManager.class);
        dao.save(config, conn);
        return dao;
    }

    @Test
    void aTenantInheritsTheConfigurationOfItsOrgAndGetsItCopied() throws Exception {
        // Created as a tenant of the test's main org.
        Long tenant = org("tenant", orgId);
        OrgInheritConfigManager dao = saveUserConfig();
        TenantConfigService service = ServiceLocator.getInstance().getService(TenantConfigService.class);
        Map<String, TenantInheritedConfigTO> inherited = service.getInheritedConfig(tenant).getConfigs();
        // the stored row of the org, and the defaults of all other configs
        assertEquals(Boolean.FALSE, inherited.get(OrgInheritConfigName.USER_CONFIG.getName()).getEditable());
        // One entry for each OrgInheritConfigName value: the stored row where one exists, defaults
        // for the rest.
        assertEquals(OrgInheritConfigName.values().length, inherited.size());
        // After copying, the tenant holds one stored row of its own.
        service.copyConfigToTenant(orgId, tenant);
        assertEquals(1, dao.getInheritedConfigs(tenant, conn).size());
        // only from the parent org to its own tenant
        assertThrows(RestException.class, () -> service.copyConfigToTenant(tenant, orgId));
    }

    @Test
    void groupTemplatesGiveTheGroupsANewUserJoins() throws Exception {
        GroupTemplate template = new GroupTemplate();
        template.setName("Staff");
        template.setGenericUserGroupIdsList(List.of(11L, 12L));
        GroupTemplateDao templates = DaoFactory.getDao(GroupTemplateDao.class);
        // Creating assigns the template its ID, which the lookups below use.
        templates.create(template, orgId, conn);
        OrgConfigInheritance configs = ServiceLocator.getInstance().getService(OrgConfigInheritance.class);
        // Updating replaces the group IDs rather than adding to them: {11, 12} becomes {13}.
        assertEquals(Set.of(11L, 12L), configs.getUserGroupIds(template.getId(), orgId, conn));
        template.setGenericUserGroupIdsList(List.of(13L));
        templates.update(template, orgId, conn);
        assertEquals(Set.of(13L), configs.getUserGroupIds(template.getId(), orgId, conn));
        // For a different org, the same template ID yields no groups.
        assertEquals(Set.of(), configs.getUserGroupIds(template.getId(), org("other", null), conn));
        // the resource is behind a data right, and so behind the licence
        assertEquals(403, assertThrows(RestException.class, () -> rest("GET",
                "/rest/v1/GroupTemplate/" + template.getId(), "admin")).getStatus());
        // Deleting removes the org's only template, so the org's list is empty.
        templates.deleteById(template.getId(), conn);
        assertEquals(List.of(), templates.findByOrgId(orgId, conn));
    }

    @Test
    void deletingAGroupDeletesTheFinishedPortfoliosItSignedWhenTheOrgSaysSo() throws Exception {
        // The org setting under which deleting a group also deletes finished portfolios that group
        // signed.
        try (PreparedStatement setting = conn.prepareStatement(
                "INSERT INTO workflowsettings (orgid, name, value) VALUES (?, 'groupDeletion_forceDeleteFinished', 'true')")) {
            setting.setLong(1, orgId);
            setting.executeUpdate();
        }
        UserId admin = new UserId();
        admin.setId(1L);
        // Registers admin 1 in the org as the session for the group deletion below.
        ServiceLocator.getInstance().register(SessionContext.class, new UserIdSession(admin, orgId));
        GenericUserGroupDao groups = new GenericUserGroupDao(context, DaoConfig.getInstance());
        GenericUserGroup group = new GenericUserGroup();
        group.setOrgId(orgId);
        group.setTypeId(1L);
        group.setReferenceId(99L);
        group.setName("signers");
        // The group gets its ID on insert, which the signer row below refers to.
        groups.insert(group, conn);
        PortfolioMapper portfolios = new PortfolioMapper(context, DaoConfig.getInstance());
        WorkflPortfolio other = new WorkflPortfolio();
        other.setOrgId(orgId);
        other.setTitle("other");
        other.setStatus(WorkflPfStatusDao.FINISHED);
        portfolios.insert(other, conn);
        // Both portfolios are finished, but only this one gets a signer row for the group.
        WorkflPortfolio signed = new WorkflPortfolio();
        signed.setOrgId(orgId);
        signed.setTitle("signed by the group");
        signed.setStatus(WorkflPfStatusDao.FINISHED);
        portfolios.insert(signed, conn);
        WflPfStepSigner signer = new WflPfStepSigner();
        signer.setPortfolioId(signed.getId());
        signer.setWorkflPfStepId(other.getId());
        signer.setGenericUserGroupId(group.getId());
        new PortfolioStepSignerDao(context, DaoConfig.getInstance()).insert(signer, conn);

        // Deleting the group with the last flag set removes the finished portfolio the group
        // signed, while the other one stays.
        groups.deleteUserGroup(group.getId(), orgId, true, conn);
        assertNull(portfolios.findPortfolio(signed.getId(), conn));
        assertNotNull(portfolios.findPortfolio(other.getId(), conn));
    }

    @Test
    void copyingTheConfigurationToATenantLeavesTheOrgItsOwn() throws Exception {
        Long tenant = org("tenant", orgId);
        OrgInheritConfigManager dao = saveUserConfig();
        ServiceLocator.getInstance().getService(TenantConfigService.class).copyConfigToTenant(orgId, tenant);
        // After the copy, the org still has its own single row and the tenant has one too.
        assertEquals(1, dao.getInheritedConfigs(orgId, conn).size());
        assertEquals(1, dao.getInheritedConfigs(tenant, conn).size());
    }

    @Test
    void aUserMigratedToATenantKeepsHisPassword() throws Exception {
        PasswordService ids = new PasswordService(context, null);
        SecSignID source = user("ann", null, null);
        // Stores fixed hash and salt strings that the migrated target must carry over.
        ids.updatePasswordAndSalt(source, "hash", "salt", conn);
        // The target lives in a new tenant of main under its own user name.
        SecSignID target = database.user(conn, org("tenant", orgId), "ann.t", null, null);
        // The source is read back first, so it carries the hash and salt just stored.
        ServiceLocator.getInstance().getService(UserMigrationService.class).migrateUserData(ids.findById(source.getId(), conn), target, false);
        SecSignID stored = ids.findById(target.getId(), conn);
        assertEquals("hash", stored.getPassword());
        assertEquals("salt", stored.getSalt());
    }
}
