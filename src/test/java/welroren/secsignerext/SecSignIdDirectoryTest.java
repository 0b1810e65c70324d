/*
 * One schema serves the whole class: it is created before the tests and dropped after them. The
 * test itself works in a single connection that it rolls back at the end, so none of its rows
 * persist. It inserts SecSignID alice with user id 70 and two local groups, each joined by user 70
 * through a user role, plus a generic group of type local that points at Sales. SecSignIdDirectory
 * must then report Sales as the only generic group and both groups as external groups. It must
 * report nothing for the unknown bob, and membership in Other but not in a group the user holds no
 * role in.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.GenericUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserGroup;

/**
 * The directory of the server's own users: a user's local groups through user roles, and which of
 * them stand for generic user groups.
 */
class SecSignIdDirectoryTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_siddir_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /**
     * Saves the group in org 1 and gives user 70, alice's user id, a role in it; the id set on the
     * group by save is what addUserToGroup links to.
     */
    private UserGroup group(String name, Connection conn) throws Exception {
        UserGroup group = new UserGroup();
        group.setName(name);
        group.setOrgId(1L);
        new UserGroupDao(context, DaoConfig.getInstance()).save(group, conn);
        new UserRoleDao(context, DaoConfig.getInstance()).addUserToGroup(70L, group.getId(), 1L, conn);
        return group;
    }

    @Test
    void findsTheLocalGroupsOfAUserAndThoseStandingForGenericGroups() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            SecSignID id = new SecSignID();
            id.setUserName("alice");
            id.setOrgId(1L);
            id.setUserIdId(70L);
            id.setIsTestAccount(false);
            id.setFreezeCount(0);
            id.setPassIconIndex(0);
            id.setCancelCount(0);
            id.setPriorityCode("1");
            // An anonymous subclass supplies newEntity, which is all that is needed here to insert
            // the SecSignID row.
            new BaseDao<SecSignID>(context, DaoConfig.getInstance()) {
                @Override
                protected SecSignID newEntity() {
                    return new SecSignID();
                }
            }.insert(id, conn);
            UserGroup sales = group("Sales", conn);
            UserGroup other = group("Other", conn);
            GenericUserGroup generic = new GenericUserGroup();
            generic.setOrgId(1L);
            // A local type whose reference id is the Sales group's id is the link that lets
            // findGenericUserGroups map the user's Sales membership to this generic row.
            generic.setTypeId(GenericUserGroup.TYPE_LOCAL);
            generic.setReferenceId(sales.getId());
            generic.setName("Sales");
            new AbstractDirectoryGroup.GenericGroupRows().insert(generic, conn);

            SecSignIdDirectory dir = new SecSignIdDirectory(null, 1L, null);
            List<DirectoryGroup> genericGroups = dir.findGenericUserGroups("alice", null, null, false, conn, true);
            assertEquals(1, genericGroups.size());
            // The directory group carries the generic row's id as an Optional, which must match
            // the id assigned on insert.
            assertEquals(generic.getId(), genericGroups.get(0).getGenericId().get());
            // Sorting makes the comparison independent of the order the query returns the groups
            // in.
            assertEquals(List.of("Other", "Sales"), dir.findExternalUserGroups("alice", null, null, false, conn, true)
                    .stream().map(DirectoryGroup::getName).sorted().collect(Collectors.toList()));
            // bob has no SecSignID row, and the lookup yields an empty list rather than an error.
            assertTrue(dir.findExternalUserGroups("bob", null, null, false, conn, true).isEmpty());

            assertTrue(dir.isMemberOfAnyGroup("alice", null, Collections.singleton(dir.toDirectoryGroup(other)), null,
                    null, conn, true));
            // Foreign lives in the same org but user 70 gets no role in it, so membership must
            // come from the user roles and not from the org alone.
            UserGroup foreign = new UserGroup();
            foreign.setName("Foreign");
            foreign.setOrgId(1L);
            new UserGroupDao(context, DaoConfig.getInstance()).save(foreign, conn);
            assertFalse(dir.isMemberOfAnyGroup("alice", null, Collections.singleton(dir.toDirectoryGroup(foreign)),
                    null, null, conn, true));
        } finally {
            // Rolling back before the connection is released undoes every insert of this test in
            // the shared schema.
            conn.rollback();
            context.release(conn);
        }
    }
}
