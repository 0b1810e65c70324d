/*
 * Exercises the DAOs and mapper for external user groups, their bindings to local groups, generic
 * groups and soft sign units against a database connection. The database and its request context
 * are created once for the class and dropped at the end. Each test takes its own connection from
 * that context and rolls it back afterwards, so rows saved by one test are not seen by the next.
 * save fills in the generated id, and later steps use those ids to link and look up records.
 */
package welroren.mobile.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welroren.secsignerext.ExtUserGroupMapper;
import welroren.secsignerext.GenericUserGroupDao;
import welroren.secsignerext.RequestContext;
import welroren.secsignerext.ServiceException;
import welroren.secsignerext.SoftSignUnitDao;
import welroren.secsignerext.TestDatabase;
import welroren.secsignerext.UserGroupBindingDao;
import welroren.secsignerext.UserGroupDao;
import welroren.secpki.bo.SoftSignUnit;
import welroren.user.bo.UserGroup;

/**
 * An external user group, the local user group it is mapped to and the generic groups referring to
 * both, stored and read back through DAOs in a schema of their own in the database "test".
 */
class ExtUserGroupStoreTest {

    private static RequestContext context;
    private static TestDatabase database;

    private Connection conn;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_mobile_bo_");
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
        // Rolling back before the connection goes back to the context discards everything the test
        // saved.
        conn.rollback();
        context.release(conn);
    }

    @Test
    void storesAnExternalGroupWithItsMappingAndTheGenericGroupsReferringToThem() throws Exception {
        UserGroup local = new UserGroup();
        local.setName("Signers");
        local.setOrgId(5L);
        // The local group is saved first because the mapping below needs its generated id.
        new UserGroupDao(context, null).save(local, conn);

        ExtUserGroup external = new ExtUserGroup();
        external.setName("CN=Signers,OU=Groups");
        external.setOrgId(5L);
        external.setTypeId(ExtUserGroup.TYPE_LDAP);
        external.setProviderId(2L);
        new ExtUserGroupMapper(context, null).save(external, conn);
        assertNotNull(external.getId());

        UsrGrpExtGrpMap map = new UsrGrpExtGrpMap();
        map.setUserGroupId(local.getId());
        map.setExtUserGroupId(external.getId());
        UserGroupBindingDao maps = new UserGroupBindingDao(context, null);
        // Links the local and external group through their ids. findMatching then filters on the
        // external id alone, and exactly one row must come back, carrying the local id.
        maps.save(map, conn);

        UsrGrpExtGrpMap filter = new UsrGrpExtGrpMap();
        filter.setExtUserGroupId(external.getId());
        List<UsrGrpExtGrpMap> found = maps.findMatching(filter, conn);
        assertEquals(1, found.size());
        assertEquals(local.getId(), found.get(0).getUserGroupId());

        ExtUserGroup loaded = new ExtUserGroupMapper(context, null).findById(external.getId(), conn);
        // Reading back by id checks that the type id survives the round trip: TYPE_LDAP must give
        // isLdap true and isLocal false.
        assertTrue(loaded.isLdap());
        assertFalse(loaded.isLocal());

        GenericUserGroupDao generics = new GenericUserGroupDao(context, null);
        // Two generic groups are saved, one per type, each pointing by referenceId at a group
        // saved above. The lookup by name must then return the external one.
        generics.save(generic("Signers", GenericUserGroup.TYPE_LOCAL, local.getId()), conn);
        generics.save(generic("Signers (LDAP)", GenericUserGroup.TYPE_EXTERNAL, external.getId()), conn);
        GenericUserGroup byName = new GenericUserGroup();
        byName.setName("Signers (LDAP)");
        GenericUserGroup refersToExternal = generics.findFirstMatching(byName, conn);
        assertEquals(external.getId(), refersToExternal.getReferenceId());
        assertTrue(refersToExternal.isExternalGroup());
        assertFalse(refersToExternal.isLocal());
    }

    @Test
    void updatingTheGroupOfAnotherOrgStoresNoGenericGroups() throws Exception {
        ExtUserGroup external = new ExtUserGroup();
        external.setName("CN=Auditors,OU=Groups");
        external.setOrgId(5L);
        external.setTypeId(ExtUserGroup.TYPE_LDAP);
        external.setProviderId(2L);
        ExtUserGroupMapper groups = new ExtUserGroupMapper(context, null);
        groups.save(external, conn);

        GenericUserGroup generic = generic("Auditors (LDAP)", GenericUserGroup.TYPE_EXTERNAL, external.getId());
        // The group was saved with org 5 but update is called with org 6. It must return 0 and
        // leave the given generic group unsaved, which the lookup by name confirms by returning
        // null.
        assertEquals(0, groups.update(external, 6L, List.of(generic), conn));
        GenericUserGroup byName = new GenericUserGroup();
        byName.setName("Auditors (LDAP)");
        assertNull(new GenericUserGroupDao(context, null).findFirstMatching(byName, conn));
    }

    @Test
    void storesASoftSignUnitOfAUserAndFindsItByOrg() throws Exception {
        SoftSignUnit unit = new SoftSignUnit();
        unit.setName("seal");
        unit.setOrgId(5L);
        unit.setUserIdId(77L);
        unit.setSealOnly(Boolean.TRUE);
        unit.setActive(Boolean.TRUE);
        // Only the length of the certificate bytes is checked after reading back, 5 here.
        unit.setCertificate(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01});
        unit.setPrivateKey(new byte[] {0x04, 0x02, 0x00, 0x01});
        SoftSignUnitDao units = new SoftSignUnitDao(context, null);
        units.save(unit, conn);
        assertNotNull(unit.getId());

        SoftSignUnit byOrg = new SoftSignUnit();
        byOrg.setOrgId(5L);
        // The filter object carries only orgId. The single result is then checked for the user id,
        // the seal flag and the certificate length.
        List<SoftSignUnit> found = units.findMatching(byOrg, conn);
        assertEquals(1, found.size());
        assertEquals(77L, found.get(0).getUserIdId());
        assertTrue(found.get(0).getSealOnly());
        assertEquals(5, found.get(0).getCertificate().length);
    }

    @Test
    void rejectsGroupsWithoutTypeOrReference() {
        ExtUserGroup untyped = new ExtUserGroup();
        untyped.setName("Untyped");
        untyped.setOrgId(5L);
        untyped.setProviderId(2L);
        // No type id is set, so saving must throw ServiceException. The second case has a type but
        // a null referenceId and must throw as well.
        assertThrows(ServiceException.class, () -> new ExtUserGroupMapper(context, null).save(untyped, conn));

        GenericUserGroup unreferenced = generic("Nothing", GenericUserGroup.TYPE_LOCAL, null);
        assertThrows(ServiceException.class, () -> new GenericUserGroupDao(context, null).save(unreferenced, conn));
    }

    /**
     * Every generic group gets org 5, the org used for all other records in these tests.
     * referenceId may be null, as the rejection test needs.
     */
    private static GenericUserGroup generic(String name, long typeId, Long referenceId) {
        GenericUserGroup group = new GenericUserGroup();
        group.setName(name);
        group.setOrgId(5L);
        group.setTypeId(typeId);
        group.setReferenceId(referenceId);
        return group;
    }
}
