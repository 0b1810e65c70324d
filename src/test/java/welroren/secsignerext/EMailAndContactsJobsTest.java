/*
 * Tests e-mail groups and contact directories against one schema that is created once for the
 * class and dropped after its last test. Before each test, open() takes a fresh connection and the
 * id of org "main", then registers one session object under four interfaces in the ServiceLocator,
 * so services looked up later see that org and user 5. E-mail groups and patterns are seeded
 * through the org configuration inheritance, then listed, copied and deleted through
 * EMailGroupService. Contact directories are created through the sessionless service, then filled,
 * listed and deleted through ContactDirectoryService.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;

/**
 * E-mail groups with their patterns (EMailGroupService) and contact directories with their entries
 * (ContactDirectorySessionlessService, ContactDirectoryService), in a schema of their own in the
 * database "test".
 */
class EMailAndContactsJobsTest {

    /**
     * Static because the schema is shared by every test of the class; it is set in setUpDatabase
     * and dropped in dropSchema.
     */
    private static TestDatabase database;

    private Connection conn;
    private Long orgId;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The prefix keeps this class's tables apart from those of other test classes.
        database = TestDatabase.create("t_mailcontacts_", true);
        // as the server does at start
        OrgConfigInheritance.initConfigs();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        // Runs once, after all tests, so until then every test sees the rows earlier tests left in
        // the schema.
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        // A new connection per test, handed back in close() through database.release().
        conn = database.open();
        // orgId is an instance field, so the local UserSession class below reads its current value
        // on each getOrgId call.
        orgId = database.org(conn, "main", null).getId();
        // the session of user 5 in the org, registered as a request registers it
        class UserSession implements SessionContext, ClientInfo, ExtLdapDirProvider, SignFeatureFlags {
            /**
             * The user id is fixed at 5, the same id the tests pass explicitly to the services, so
             * session-based and explicit lookups agree.
             */
            public String getSessionId() { return "user-session"; }
            public Long getOrgId() { return orgId; }
            public Long getUserId() { return 5L; }
            public String getLoginIdentifier() { return "user"; }
            public String getUserName() { return "user"; }
            public int getSessionType() { return 0; }
        }
        UserSession session = new UserSession();
        // One instance serves all four interfaces, so every service sees the same org and user no
        // matter which interface it asks for.
        ServiceLocator.getInstance().register(SessionContext.class, session);
        ServiceLocator.getInstance().register(ClientInfo.class, session);
        ServiceLocator.getInstance().register(ExtLdapDirProvider.class, session);
        ServiceLocator.getInstance().register(SignFeatureFlags.class, session);
    }

    @AfterEach
    void close() throws Exception {
        // Releases the connection taken in open(); the schema itself stays until dropSchema.
        database.release();
    }

    @Test
    void listsCopiesAndDeletesEMailGroupsWithTheirPatterns() throws Exception {
        EMailGroup group = new EMailGroup();
        group.setOrgId(orgId);
        // Group type 1 with short name "default"; the unforced delete of this group is expected to
        // fail further down.
        group.setEMailGroupTypeId(1L);
        group.setShortName("default");
        group.setName("Default");
        group.setThemeChanged(Boolean.TRUE);
        group.setFontSize(12);
        group.setFontSizeFooter(10);
        group.setFontSizeSummary(10);
        // stored through the org configuration, as the e-mail group services store them
        OrgConfigInheritance configs = ServiceLocator.getInstance().getService(OrgConfigInheritance.class);
        // group.getId() is read right after this call and used as the patterns' group id, so the
        // insert is expected to set the id on the object.
        configs.insertConfig(orgId, OrgInheritConfigName.CUSTOM_EMAIL_THEME_CONFIG, group, conn);
        // Two patterns, types 1 and 2, giving the subjects "Subject 1" and "Subject 2" that are
        // checked again on the copy.
        for (int type = 1; type <= 2; type++) {
            EMailPattern pattern = new EMailPattern();
            pattern.setOrgId(orgId);
            pattern.setEMailGroupId(group.getId());
            pattern.setEMailPttrnTypeId(type);
            pattern.setLanguageId(1L);
            pattern.setSubject("Subject " + type);
            pattern.setEmailBody(("Body " + type).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            configs.insertConfig(orgId, OrgInheritConfigName.CUSTOM_EMAIL_PATTERN_CONFIG, pattern, conn);
        }
        EMailGroupService service = ServiceLocator.getInstance().getService(EMailGroupService.class);
        // At this point only the seeded group exists, so exactly one name is listed.
        assertEquals(List.of("Default"), service.getEMailGroups(orgId, null).stream().map(EMailGroup::getName).collect(Collectors.toList()));
        assertEquals(2, service.getEMailPatterns(group.getId(), null, true, orgId).size());

        // The names for the copy travel in a ContactAddressTO, with its street and city fields
        // set.
        ContactAddressTO names = new ContactAddressTO();
        names.setStreet("Copy");
        names.setCity("copy");
        EMailGroup copy = service.copyEMailGroup(group.getId(), orgId, 5L, names);
        // The subjects are sorted, so the check does not depend on the order in which the service
        // returns the copied patterns.
        assertEquals(List.of("Subject 1", "Subject 2"), service.getEMailPatterns(copy.getId(), null, true, orgId).stream()
                .map(EMailPattern::getSubject).sorted().collect(Collectors.toList()));
        // Original plus copy gives two groups.
        assertEquals(2, service.getEMailGroups(orgId, null).size());

        // the default group is kept unless forced, the copy is deleted
        assertThrows(RestException.class, () -> service.deleteEMailGroup(group.getId(), orgId, false));
        service.deleteEMailGroup(copy.getId(), orgId, false);
        // Names are compared rather than a count, which shows that the group left is the original
        // and not the copy.
        assertEquals(List.of("Default"), service.getEMailGroups(orgId, null).stream().map(EMailGroup::getName).collect(Collectors.toList()));
    }

    @Test
    void insertsAnEMailPatternWithANewId() throws Exception {
        EMailPattern pattern = new EMailPattern();
        // The pattern carries an id of its own, and the read after the create looks it up by that
        // same id.
        pattern.setId(987654L);
        pattern.setOrgId(orgId);
        pattern.setEMailPttrnTypeId(1);
        pattern.setLanguageId(1L);
        pattern.setSubject("Imported");
        pattern.setEmailBody("Body".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        EMailGroupService service = ServiceLocator.getInstance().getService(EMailGroupService.class);
        service.createEMailPattern(pattern, orgId);
        assertEquals("Imported", service.getEMailPattern(987654L, orgId).getSubject());
    }

    @Test
    void givesEachOrgItsOwnEMailGroups() throws Exception {
        Long otherOrgId = database.org(conn, "other", null).getId();
        EMailGroupConfigProvider provider = new EMailGroupConfigProvider();
        // The main org is looked up first and its result is dropped; only the other org's groups
        // are then checked.
        provider.findEntity(orgId, conn);
        List<EMailGroup> groups = provider.findEntity(otherOrgId, conn).findAll();
        // An empty list fails too, so the other org must have groups of its own, and every one of
        // them must carry the other org's id.
        assertTrue(!groups.isEmpty() && groups.stream().allMatch(g -> otherOrgId.equals(g.getOrgId())));
    }

    @Test
    void aTemplateDeleteTakesTheTemplateIdFromThePath() throws Exception {
        welroren.user.bo.UserId user = new welroren.user.bo.UserId();
        // Same user id 5 as the registered session.
        user.setId(5L);
        // the id after /rest/v1/EMailPattern is read, so the request reaches the delete right, which no licence grants here
        RestException refused = assertThrows(RestException.class, () -> TestRoute.route("DELETE", "/rest/v1/EMailPattern/7", orgId,
                new UserIdSession(user, orgId), conn).execute(database.getContext(), conn));
        // 403 is the HTTP status for a refused right; the message is passed as the failure text.
        assertEquals(403, refused.getStatus(), refused.getMessage());
        // Requiring the right's name in the message means a 403 raised for any other reason would
        // fail this test.
        assertTrue(refused.getMessage().contains("deleteEMailTemplate"), refused.getMessage());
    }

    @Test
    void createsListsAndFillsAContactDirectory() throws Exception {
        // The directory is created without a session, owned by user 5 in the main org.
        ContactCategoryTO dir = ServiceLocator.getInstance().getService(ContactDirectorySessionlessService.class)
                .createContactDirectory(orgId, 5L, "Partners");
        ContactDirectoryService service = ServiceLocator.getInstance().getService(ContactDirectoryService.class);
        assertEquals(List.of("Partners"), service.getContactDirectories(orgId, 5L).stream().map(ContactCategoryTO::getName)
                .collect(Collectors.toList()));
        ContactTO contact = new ContactTO();
        contact.setEmailAddress("partner@example.org");
        contact.setFirstName("Pat");
        contact.setLastName("Partner");
        // The first entry with this address is accepted; the second identical call below is
        // expected to fail.
        service.createEntry(orgId, 5L, dir.getId(), contact);
        // the same address twice is refused
        assertThrows(RestException.class, () -> service.createEntry(orgId, 5L, dir.getId(), contact));
        // only the owner deletes the directory
        assertThrows(RestException.class, () -> service.deleteDirectory(dir.getId(), orgId, 6L));
        // User 6 lists nothing, since the only directory in the org belongs to user 5.
        assertTrue(service.getContactDirectories(orgId, 6L).isEmpty());
    }

    @Test
    void deletesAContactDirectoryWithItsEntriesOnly() throws Exception {
        ContactDirectorySessionlessService creator = ServiceLocator.getInstance().getService(ContactDirectorySessionlessService.class);
        ContactCategoryTO partners = creator.createContactDirectory(orgId, 5L, "Partners");
        // Two directories of the same owner, so the delete below has a sibling that must survive.
        ContactCategoryTO friends = creator.createContactDirectory(orgId, 5L, "Friends");
        ContactDirectoryService service = ServiceLocator.getInstance().getService(ContactDirectoryService.class);
        for (ContactCategoryTO dir : List.of(partners, friends)) {
            ContactTO contact = new ContactTO();
            contact.setEmailAddress(dir.getName().toLowerCase() + "@example.org");
            service.createEntry(orgId, 5L, dir.getId(), contact);
        }
        // entries and shares go through IN (SELECT contactDirectoryId FROM ContactDirectory WHERE ...)
        service.deleteDirectory(partners.getId(), orgId, 5L);
        // Only "Friends" remains listed for the owner.
        assertEquals(List.of("Friends"), service.getContactDirectories(orgId, 5L).stream().map(ContactCategoryTO::getName)
                .collect(Collectors.toList()));
        ContactDirEntryRepository entries = ServiceLocator.getInstance().getService(ContactDirEntryRepository.class);
        // The deleted directory has no entries left, while the other directory still has its one
        // entry.
        assertTrue(entries.getAllInDirectoryIds(List.of(partners.getId())).isEmpty());
        assertEquals(1, entries.getAllInDirectoryIds(List.of(friends.getId())).size());
    }
}
