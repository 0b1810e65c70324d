package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.bo.OrgInheritConfig;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * What goes from an org to its tenant: the inherited configuration is copied (the org keeps it),
 * and a user moved to a tenant keeps his password there.
 */
class TenantCopyTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;
    private Long orgId;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_tenantcopy_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @BeforeEach
    void open() throws Exception {
        conn = context.acquireConnection();
        ServiceLocator.getInstance().reset();
        ServiceLocator.getInstance().register(Connection.class, conn);
        orgId = org("main", null);
    }

    @AfterEach
    void close() throws Exception {
        conn.rollback();
        context.release(conn);
    }

    private Long org(String shortName, Long parentId) throws Exception {
        Org org = new Org();
        org.setShortName(shortName);
        org.setName(shortName);
        org.setParentId(parentId);
        DaoFactory.getDaoWithContext(OrgDao.class, context).insert(org, conn);
        return org.getId();
    }

    private SecSignID user(String name, Long org, String password, String salt) throws Exception {
        UserId userId = new UserId();
        userId.setOrgId(org);
        userId.setUserIdTypeId(17L);
        DaoFactory.getDaoWithContext(UserIdManager.class, context).insert(userId, conn);
        SecSignID id = new SecSignID();
        id.setUserName(name);
        id.setOrgId(org);
        id.setUserIdId(userId.getId());
        id.setPassword(password);
        id.setSalt(salt);
        id.setIsTestAccount(false);
        id.setFreezeCount(0);
        id.setPassIconIndex(0);
        id.setCancelCount(0);
        id.setPriorityCode("1");
        new PasswordService(context, null).insert(id, conn, false);
        IdProfile profile = new IdProfile();
        profile.setUserIdId(userId.getId());
        new IdProfileDao(context, null).insert(profile, conn);
        return id;
    }

    @Test
    void copyingTheConfigurationToATenantLeavesTheOrgItsOwn() throws Exception {
        Long tenant = org("tenant", orgId);
        OrgInheritConfig config = new OrgInheritConfig();
        config.setOrgId(orgId);
        config.setConfigName(OrgInheritConfigName.USER_CONFIG.getName());
        config.setEditable(Boolean.FALSE);
        OrgInheritConfigManager dao = DaoFactory.getDao(OrgInheritConfigManager.class);
        dao.save(config, conn);
        ServiceLocator.getInstance().getService(TenantConfigService.class).copyConfigToTenant(orgId, tenant);
        assertEquals(1, dao.getInheritedConfigs(orgId, conn).size());
        assertEquals(1, dao.getInheritedConfigs(tenant, conn).size());
    }

    @Test
    void aUserMigratedToATenantKeepsHisPassword() throws Exception {
        SecSignID source = user("ann", orgId, "hash", "salt");
        SecSignID target = user("ann.t", org("tenant", orgId), null, null);
        ServiceLocator.getInstance().getService(UserMigrationService.class).migrateUserData(source, target, false);
        SecSignID stored = new PasswordService(context, null).findById(target.getId(), conn);
        assertEquals("hash", stored.getPassword());
        assertEquals("salt", stored.getSalt());
    }
}
