/*
 * Inserts three user groups, two in org 5 and one in org 6. It calls ProcessAccessDao.replaceAll
 * first in adding mode, then in replacing mode, and reads the result back per org with
 * findByOrgId. All steps share one connection from the class-wide TestDatabase, which is rolled
 * back before it is released.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.user.bo.UserGroup;
import welroren.workflow.bo.ProcessAccess;

/**
 * The rights of an org's user groups on data processes as the org import merges them, in a schema
 * of its own in the database "test".
 */
class ProcessAccessDaoTest {

    /**
     * Shared by every test in the class: set once in setUpDatabase, and the schema is dropped in
     * dropSchema.
     */
    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_procacc_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /**
     * Inserts the group through UserGroupDao on the caller's connection and returns the id the
     * insert set on the object.
     */
    private static Long group(String name, Long orgId, Connection conn) throws Exception {
        UserGroup group = new UserGroup();
        group.setName(name);
        group.setOrgId(orgId);
        new UserGroupDao(context, DaoConfig.getInstance()).insert(group, conn);
        return group.getId();
    }

    private static ProcessAccess access(Long userGroupId, long dataProcessId) {
        ProcessAccess access = new ProcessAccess();
        access.setUserGroupId(userGroupId);
        access.setDataProcessId(dataProcessId);
        // includeChildren is fixed to false, and rights() ignores it, so only the group and the
        // process tell rights apart here.
        access.setIncludeChildren(Boolean.FALSE);
        return access;
    }

    private static Set<String> rights(List<ProcessAccess> accesses) {
        // Joins group id and process id with a colon into a set, so order does not matter;
        // duplicate rows would collapse, so the list size is checked as well.
        return accesses.stream().map(a -> a.getUserGroupId() + ":" + a.getDataProcessId()).collect(Collectors.toSet());
    }

    @Test
    void importedRightsReplaceOrAddToTheRightsOfTheOrgsGroups() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ProcessAccessDao dao = new ProcessAccessDao(context, DaoConfig.getInstance());
            Long admins = group("admins", 5L, conn);
            Long signers = group("signers", 5L, conn);
            Long other = group("other", 6L, conn);
            dao.replaceAll(Arrays.asList(access(admins, 1), access(admins, 2), access(signers, 1), access(other, 1)), false, conn);

            // a right the group has already is not stored twice
            dao.replaceAll(Arrays.asList(access(admins, 1), access(signers, 3)), false, conn);
            assertEquals(Set.of(admins + ":1", admins + ":2", signers + ":1", signers + ":3"), rights(dao.findByOrgId(5L, conn)));
            // Four rows, as in the set: admins:1 was sent again but added no second row.
            assertEquals(4, dao.findByOrgId(5L, conn).size());

            // replacing leaves the named groups exactly the given rights, other groups keep theirs
            dao.replaceAll(Arrays.asList(access(admins, 4)), true, conn);
            assertEquals(Set.of(admins + ":4", signers + ":1", signers + ":3"), rights(dao.findByOrgId(5L, conn)));
            // Group other of org 6 was not in the replacing list, so it keeps its right on process
            // 1.
            assertEquals(Set.of(other + ":1"), rights(dao.findByOrgId(6L, conn)));
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }
}
