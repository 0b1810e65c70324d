/*
 * Exercises many user-related DAOs and services against one shared schema, each test on its own
 * connection that is rolled back afterwards. The group helper saves a named group for an org and
 * is reused by the group, binding and data-process tests. Most tests write rows through one DAO
 * and read them back through finder methods, checking that lookups stay within the org they were
 * given and that duplicate inserts are not counted twice. The group service tests go through
 * ServiceLocator, which must be reset and given the test connection before a service is asked for.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.Contact;
import welroren.bo.ContactShadow;
import welroren.bo.ContactType;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.secpki.bo.RemSigProvAccnt;
import welroren.user.bo.ExtPersonData;
import welroren.user.bo.ExternalUser;
import welroren.user.bo.PersonDataType;
import welroren.user.bo.UserGroup;
import welroren.user.bo.UserStatus;
import welroren.workflow.bo.DataProcess;
import welroren.workflow.bo.ProcessAccess;
import welroren.workflow.bo.UserGroupIpRange;

/**
 * User groups and their members, user status, PIN accounts and external users through the
 * project's DAOs, in a schema of their own in the database "test".
 */
class UserGroupsAndAccountsTest {

    private static RequestContext context;
    private static TestDatabase database;

    /**
     * Opened in open and rolled back in close, so each test starts from the schema without the
     * previous test's rows.
     */
    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_users_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = context.acquireConnection();
    }

    @AfterEach
    void close() throws Exception {
        conn.rollback();
        context.release(conn);
    }

    private static <D> D dao(Class<D> type) {
        return DaoFactory.getDaoWithContext(type, context);
    }

    /**
     * Saves the group on the test connection; the test relies on save setting the group's id.
     */
    private UserGroup group(String name, long orgId) throws Exception {
        UserGroup group = new UserGroup();
        group.setName(name);
        group.setOrgId(orgId);
        dao(UserGroupDao.class).save(group, conn);
        return group;
    }

    @Test
    void addsUsersToGroupsOfTheirOrg() throws Exception {
        UserGroupDao groups = dao(UserGroupDao.class);
        UserRoleDao roles = dao(UserRoleDao.class);
        UserGroup admins = group("SysAdmin", 1L);
        // Same name in a second org, used to show that lookups and membership are kept apart by
        // org.
        UserGroup other = group("SysAdmin", 2L);

        roles.addUserToGroup(10L, admins.getId(), 1L, conn);
        // Adding the same user to the same group twice is checked below to give one membership:
        // findMemberIds lists 10 once and findUserRoles has size 1.
        roles.addUserToGroup(10L, admins.getId(), 1L, conn);
        roles.addUserToGroup(11L, admins.getId(), 1L, conn);

        assertTrue(roles.isMember(10L, admins.getId(), conn));
        assertFalse(roles.isMember(10L, other.getId(), conn));
        assertEquals(admins.getId(), groups.findIdByName("SysAdmin", 1L, conn));
        assertEquals(Set.of(admins.getId()), groups.getGroupIdsOfUser(10L, conn));
        // Members come back as an array in the order 10 then 11.
        assertArrayEquals(new Long[] { 10L, 11L }, groups.findMemberIds(admins.getId(), conn));
        assertEquals(1, roles.findUserRoles(10L, 1L, conn).size());
        // The role found for org 1 is not found when asking for org 2.
        assertEquals(0, roles.findUserRoles(10L, 2L, conn).size());
        // a group of another org is refused
        assertThrows(ServiceException.class, () -> roles.addUserToGroup(10L, other.getId(), 1L, conn));
        // Even by id, a group is not returned for an org it does not belong to.
        assertNull(groups.findById(admins.getId(), 2L, conn));

        // The rename touches only org 1's group, so it returns 1 and the org 2 group keeps its old
        // name.
        assertEquals(1, groups.rename("SysAdmin", "Administrators", 1L, conn));
        assertNull(groups.findByName("SysAdmin", 1L, conn));
        assertEquals("SysAdmin", groups.findByName("SysAdmin", 2L, conn).getName());
    }

    @Test
    void theGroupServiceGivesNoCachedGroupOfAnotherOrg() throws Exception {
        // Thread caches are cleared first, so a group cached by an earlier test on this thread
        // cannot answer the lookup.
        CacheManager.getInstance().clearThreadCaches();
        ServiceLocator.getInstance().reset();
        // The registered connection is the test's own, so the service sees the groups saved below,
        // which are not yet committed.
        ServiceLocator.getInstance().register(Connection.class, conn);
        UserGroupService groups = ServiceLocator.getInstance().getService(UserGroupService.class);
        UserGroup first = group("Staff", 1L);
        UserGroup second = group("Staff", 2L);
        assertEquals(first.getId(), groups.getUserGroup(first.getId(), 1L).getId());
        // Asking for org 1's group by id with org 2 gives null, not the cached entry.
        assertNull(groups.getUserGroup(first.getId(), 2L));
        assertEquals(first.getId(), groups.getUserGroupByName("Staff", 1L).getId());
        // The same name resolves to a different group per org.
        assertEquals(second.getId(), groups.getUserGroupByName("Staff", 2L).getId());
    }

    @Test
    void theGroupServiceResolvesOnlyTheNamesOfGroupsOfTheOrg() throws Exception {
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, conn);
        UserGroupService groups = ServiceLocator.getInstance().getService(UserGroupService.class);
        UserGroup staff = group("Staff", 1L);
        group("Guests", 2L);
        // Names of another org's groups are dropped from the result rather than raising an error,
        // so only the org 1 group's id comes back.
        assertEquals(java.util.List.of(staff.getId()), groups.resolveUserGroupIds(java.util.List.of("Guests", "Staff"), 1L));
    }

    @Test
    void storesAndReadsTheUserStatus() throws Exception {
        UserStatusService statuses = dao(UserStatusService.class);
        // Stores ACTIVE with a description; the null argument is not read back here.
        statuses.insertStatus(20L, UserStatus.ACTIVE, "created", null, conn);
        UserStatus status = statuses.getUserStatus(conn, 20L);
        assertEquals(UserStatus.ACTIVE, status.getUserStatusTypeId());
        assertEquals("created", status.getStatusDescription());
        // A user id with no status row gives null.
        assertNull(statuses.getUserStatus(conn, 21L));
    }

    @Test
    void findsPinAccountsByUserAndName() throws Exception {
        PinDao pins = dao(PinDao.class);
        Pin pin = new Pin();
        pin.setOrgId(1L);
        pin.setUserIdId(30L);
        pin.setExtAccountName("scanner-1");
        pins.insertPin(pin, conn);

        // getPin finds the account by user and org; another org gives null.
        assertEquals("scanner-1", pins.getPin(30L, 1L, conn).getExtAccountName());
        assertNull(pins.getPin(30L, 2L, conn));
        // accountExists also checks within the org, so the same account name is free in org 2.
        assertTrue(pins.accountExists(conn, 1L, "scanner-1"));
        assertFalse(pins.accountExists(conn, 2L, "scanner-1"));
        // deletePin removes the one row for user 30 and returns that count.
        assertEquals(1, pins.deletePin(30L, conn));
        assertNull(pins.findByUserId(conn, 30L));
    }

    @Test
    void findsExternalUsersByTheirAddressHash() throws Exception {
        ExternalUserDao2 users = dao(ExternalUserDao2.class);
        ExternalUser user = new ExternalUser();
        user.setOrgId(1L);
        // Only the hash of the address is stored, computed with the class's own hashUsername.
        user.setEmailAddressSha256(ExternalUserDao2.hashUsername("Signer@Example.org"));
        users.save(user, conn);

        // The lookup with a leading space and a lower-case address still matches, so findByEmail
        // normalizes the text before hashing, and it searches within the org.
        assertNotNull(users.findByEmail(" signer@example.org", 1L, conn));
        assertNull(users.findByEmail("signer@example.org", 2L, conn));
        // The count is not limited to one org; only one external user exists in this schema.
        assertEquals(1, users.countExternalUsers(conn));
    }

    @Test
    void parsesPhoneNumbers() {
        // A national number with a leading zero and a space is read as a German number: E.164 form
        // with calling code 49 and region DE.
        PhoneNumberInfo info = AddressParser.parsePhoneNumber("0171 1234567");
        assertEquals("+491711234567", info.getNumber());
        assertEquals(49, info.getCallingCode());
        assertEquals("DE", info.getCountryCode());
        // Spaces, a slash and a national versus international prefix do not change the comparison.
        assertTrue(AddressParser.isSamePhoneNumber("+49 171 1234567", "0171/1234567"));
        // Blank input gives null, while input that is too short throws from parsePhoneNumber;
        // parse gives null for the same short input.
        assertNull(AddressParser.parsePhoneNumber(" "));
        assertThrows(NumberFormatException.class, () -> AddressParser.parsePhoneNumber("12"));
        assertNull(AddressParser.parse("12"));
    }

    @Test
    void bindsExternalGroupsToUserGroups() throws Exception {
        UserGroupBindingDao bindings = dao(UserGroupBindingDao.class);
        UserGroup local = group("Signers", 1L);
        UserGroup foreign = group("Signers", 2L);
        bindings.bind(local.getId(), 500L, conn);
        // Binding the same group and external id twice still leaves one binding, as findBindings
        // shows.
        bindings.bind(local.getId(), 500L, conn);
        // The group of org 2 is bound to the same external id 500.
        bindings.bind(foreign.getId(), 500L, conn);

        assertEquals(1, bindings.findBindings(local.getId(), conn).size());
        // findUserGroups filters by org, so only the org 1 group is found for 500.
        assertEquals(1, bindings.findUserGroups(500L, 1L, conn).size());
        assertEquals(local.getId(), bindings.findUserGroups(500L, 1L, conn).get(0).getId());
        // removeAllForGroup takes the external id and removes both bindings to it across orgs,
        // returning 2.
        assertEquals(2, bindings.removeAllForGroup(500L, conn));
        assertTrue(bindings.getUserGroupIds(500L, conn).isEmpty());
    }

    @Test
    void locksUsersAndBlocksDeletedNames() throws Exception {
        UserStatusService statuses = dao(UserStatusService.class);
        statuses.insertStatus(40L, UserStatus.ACTIVE, "created", null, conn);
        SecSignIdLockRequest lock = new SecSignIdLockRequest();
        lock.setUserIdId(40L);
        // Status type 3 with a reason; changeStatus answers with status code 0 when the change is
        // made.
        lock.setStatusTypeId(3);
        lock.setReason("deleted by billing");
        assertEquals(0, statuses.changeStatus(lock, conn).getStatusCode());
        assertEquals(3L, statuses.getUserStatus(conn, 40L).getUserStatusTypeId());
        // an irrevocably locked user id keeps its status
        lock.setStatusTypeId(1);
        // Trying to move back to type 1 is refused: the call answers 3 instead of 0.
        assertEquals(3, statuses.changeStatus(lock, conn).getStatusCode());

        UsernameBlockDao blocked = dao(UsernameBlockDao.class);
        // The block is stored for a name in mixed case in org 1.
        blocked.blockUsername("Alice", 1L, "deleted", conn);
        // A lower-case name with a leading space is still blocked in org 1, but not in org 2.
        assertTrue(blocked.isBlocked(" alice", 1L, conn));
        assertFalse(blocked.isBlocked("alice", 2L, conn));
    }

    @Test
    void deletedSecSignIdsKeepCountingTowardTheLicence() throws Exception {
        SecSignIdLicenceDao licences = dao(SecSignIdLicenceDao.class);
        SecSignID deleted = new SecSignID();
        deleted.setId(50L);
        deleted.setOrgId(1L);
        // The ID is deleted twice; the first count below shows it is counted once.
        licences.deleteLicence(deleted, conn);
        // deleting the same ID again must not count it twice
        licences.deleteLicence(deleted, conn);
        SecSignID other = new SecSignID();
        other.setId(51L);
        other.setOrgId(2L);
        licences.deleteLicence(other, conn);

        assertEquals(1, licences.countDeactivated(1L, DateUtils.getSinceDate(), conn));
        // A null org counts deactivated IDs across all orgs: one each in orgs 1 and 2, so 2.
        assertEquals(2, licences.countDeactivated(null, DateUtils.getSinceDate(), conn));
        // a since date later than the deletion frees no slot
        assertEquals(2, licences.countDeactivated(null, DateUtils.addDays(1), conn));
    }

    @Test
    void validatesUniquePersonDataValues() throws Exception {
        PersonDataTypeDao types = dao(PersonDataTypeDao.class);
        PersonDataType type = new PersonDataType();
        type.setOrgId(1L);
        type.setDescription("Employee number");
        type.setDataTypeId(PersonDataTypeConstants.STRING_TYPE);
        type.setUniqueValue(true);
        // The type is marked unique, so validate checks a value against stored contents of this
        // type.
        types.insert(type, conn);
        ExtPersonData stored = new ExtPersonData();
        stored.setPersonId(50L);
        stored.setPersonDataTypeId(type.getId());
        stored.setContent("4711");
        dao(ExtPersonDataDao.class).insert(stored, conn);

        // validate takes the value as Base64 of its UTF-8 bytes; an unused value passes without an
        // exception.
        String encoded = java.util.Base64.getEncoder().encodeToString("4712".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        types.validate(1L, type, encoded, conn);
        String taken = java.util.Base64.getEncoder().encodeToString("4711".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // A value already stored for another person is refused.
        assertThrows(ServiceException.class, () -> types.validate(1L, type, taken, conn));
        // a type of another org is refused
        assertThrows(ServiceException.class, () -> types.validate(2L, type, encoded, conn));
    }

    @Test
    void removesRemoteSignatureAccountsByOwnerKind() throws Exception {
        RemSigProvAccntDao accounts = dao(RemSigProvAccntDao.class);
        // Each row is org id, user id, external user id, with 0 meaning null: one user account and
        // one external account in org 1, and one user account in org 2.
        long[][] rows = { { 1L, 60L, 0L }, { 1L, 0L, 61L }, { 2L, 62L, 0L } };
        for (long[] row : rows) {
            RemSigProvAccnt account = new RemSigProvAccnt();
            account.setOrgId(row[0]);
            account.setUserIdId(row[1] == 0L ? null : row[1]);
            account.setExtUserId(row[2] == 0L ? null : row[2]);
            accounts.insert(account, conn);
        }
        // Each delete removes one of org 1's two rows, so only the org 2 row is left.
        assertEquals(1, accounts.deleteShadowAccounts(1L, conn));
        assertEquals(1, accounts.deleteExternalAccounts(1L, conn));
        assertEquals(1, accounts.findAll(conn).size());
    }

    @Test
    void enablesAndDisablesTheRestorationOfASecSignId() throws Exception {
        SecSignID id = new SecSignID();
        id.setUserName("alice");
        id.setOrgId(1L);
        id.setUserIdId(70L);
        id.setIsTestAccount(false);
        id.setFreezeCount(0);
        id.setPassIconIndex(0);
        id.setCancelCount(0);
        id.setPriorityCode("1");
        // An anonymous BaseDao subclass that only supplies new SecSignID instances, so rows can be
        // inserted and read back without a dedicated DAO.
        BaseDao<SecSignID> ids = new BaseDao<SecSignID>(context, DaoConfig.getInstance()) {
            @Override
            protected SecSignID newEntity() {
                return new SecSignID();
            }
        };
        ids.insert(id, conn);
        AuthService auth = context.getAuthService();

        // With these flags a new code is made and stored, and the ID is marked as a temporary
        // account.
        String code = auth.createRestoreCode("alice", 1L, true, true, true, null, null, conn);
        // The code is eight characters, upper-case letters and digits 2 to 9.
        assertTrue(code.matches("[A-Z2-9]{8}"), code);
        SecSignID stored = ids.findById(id.getId(), conn);
        assertEquals(code, stored.getRestoreCode());
        assertTrue(stored.getIsTempAccount());
        // The restore window is stored with an end after its start.
        assertTrue(stored.getRestoreExpireDate().after(stored.getRestoreStartDate()));
        // a code the user was sent is kept; createNew=false keeps the current code
        assertEquals("K7M2P9QX", auth.createRestoreCode("alice", 1L, true, false, true, "K7M2P9QX", null, conn));
        assertEquals("K7M2P9QX", auth.createRestoreCode("alice", 1L, true, false, false, null, null, conn));

        // With the first flag false the call returns null and clears the code, the expiry and the
        // temporary flag.
        assertNull(auth.createRestoreCode("alice", 1L, false, false, true, null, null, conn));
        stored = ids.findById(id.getId(), conn);
        assertNull(stored.getRestoreCode());
        assertNull(stored.getRestoreExpireDate());
        assertFalse(stored.getIsTempAccount());
        // an ID of another org is not found
        assertEquals(2, assertThrows(EmailPatternException.class,
                () -> auth.createRestoreCode("alice", 2L, true, false, true, null, null, conn)).getErrorCode());
    }

    @Test
    void grantsDataProcessRightsThroughParentsAndIpRanges() throws Exception {
        DataProcessBl processes = dao(DataProcessBl.class);
        DataProcess service = new DataProcess();
        service.setShortName("svc");
        // The service process is inserted first, because the child stores its id as parent.
        processes.insert(service, conn);
        DataProcess read = new DataProcess();
        read.setShortName("read");
        read.setParentId(service.getId());
        processes.insert(read, conn);
        UserGroup withChildren = group("Readers", 1L);
        UserGroup serviceOnly = group("Service", 1L);
        ProcessAccessDao accesses = dao(ProcessAccessDao.class);
        // Both groups get access to the parent process only: the first with includeChildren true,
        // the second with false.
        for (Object[] row : new Object[][] { { withChildren, Boolean.TRUE }, { serviceOnly, Boolean.FALSE } }) {
            ProcessAccess access = new ProcessAccess();
            access.setDataProcessId(service.getId());
            access.setUserGroupId(((UserGroup) row[0]).getId());
            access.setIncludeChildren((Boolean) row[1]);
            accesses.insert(access, conn);
        }
        UserGroupIpRange range = new UserGroupIpRange();
        range.setUserGroupId(withChildren.getId());
        // The address range is attached only to the first group.
        range.setIpRange("10.0.0.0/8");
        dao(UserGroupIpRangeDao.class).insert(range, conn);

        UserGroupDao groups = dao(UserGroupDao.class);
        // The child process is granted through the parent because includeChildren is true; with no
        // address given, the range is not checked.
        assertTrue(groups.hasDataProcessRight(withChildren, read, null, null, conn));
        assertTrue(groups.hasDataProcessRight(withChildren, read, java.net.InetAddress.getByName("10.1.2.3"), null, conn));
        // An address inside the group's range passes, one outside it is refused.
        assertFalse(groups.hasDataProcessRight(withChildren, read, java.net.InetAddress.getByName("192.168.1.1"), null, conn));
        assertTrue(groups.hasDataProcessRight(serviceOnly, service, null, null, conn));
        // Without includeChildren the group has the parent process but not its child.
        assertFalse(groups.hasDataProcessRight(serviceOnly, read, null, null, conn));
    }

    @Test
    void keepsOnePendingContactChangeForConfirmation() throws Exception {
        ContactShadowDao shadows = dao(ContactShadowDao.class);
        Contact contact = new Contact();
        contact.setId(80L);
        contact.setPersonId(81L);
        contact.setContactTypeId(ContactType.typeIdOne);
        contact.setCity("Kiel");
        // The shadow is built from the contact, so it carries the contact's fields such as the
        // city; org, creator, date and action are set on it afterwards.
        ContactShadow shadow = shadows.createShadow(contact);
        shadow.setOrgId2(1L);
        shadow.setCreatedBy(10L);
        shadow.setDateCreated(new java.util.Date());
        shadow.setActionType(ActionType.UPDATE);
        shadows.saveShadow(shadow, conn);

        // The pending change is found by contact id within org 1; org 2 gives null.
        ContactShadow pending = shadows.findShadow(80L, 1L, conn);
        assertEquals("Kiel", pending.getCity());
        assertEquals(ActionType.UPDATE, pending.getActionType());
        assertNull(shadows.findShadow(80L, 2L, conn));
        // a second change must wait until the first one is confirmed
        assertThrows(java.sql.SQLIntegrityConstraintViolationException.class, () -> shadows.saveShadow(shadow, conn));
    }
}
