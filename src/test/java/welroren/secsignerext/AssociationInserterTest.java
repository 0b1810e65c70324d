/*
 * Checks the replace mode of insertAssociations on the service provider to user group links.
 * Groups 12 and 13 are linked to provider 5 by one call with true, then group 14 by a call with
 * false. A lookup by provider must then return only group 14.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.mobile.bo.SamlSPUserGroup;

/**
 * Associations inserted through a DAO on AssociationInserter, in a schema of their own in the
 * database "test".
 */
class AssociationInserterTest {

    private static RequestContext context;
    private static TestDatabase database;

    /**
     * One schema serves all tests of the class and is dropped once after them.
     */
    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_associns_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void withoutPreservingTheExistingAssociationsOnlyTheNewOnesRemain() throws Exception {
        // The connection is released in finally, so a failed assertion does not leak it from the
        // shared context.
        Connection conn = context.acquireConnection();
        try {
            SamlSPUserGroupDao dao = DaoFactory.getDaoWithContext(SamlSPUserGroupDao.class, context);
            dao.insertAssociations("ServiceProvId", 5L, "UserGroupId", new ArrayList<>(Arrays.asList(12L, 13L)), true, conn);
            dao.insertAssociations("ServiceProvId", 5L, "UserGroupId", new ArrayList<>(Arrays.asList(14L)), false, conn);

            SamlSPUserGroup example = new SamlSPUserGroup();
            example.setServiceProvId(5L);
            List<Long> groups = dao.findByGroup(example, conn).stream().map(SamlSPUserGroup::getUserGroupId).collect(Collectors.toList());
            assertEquals(Arrays.asList(14L), groups);
        } finally {
            context.release(conn);
        }
    }
}
