/*
 * Checks, against a database schema built once for the class and dropped after the last test,
 * which identifiedusers rows survive IdentifiedUserService.deleteAllByOrgId. The test inserts its
 * rows on a connection from database.open(), calls the service through the global ServiceLocator,
 * and reads counts back on the same connection. The connection is released in a finally block.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Deleting the identified users of an org through IdentifiedUserService, in a schema of its own in
 * the database "test": those of internal and of external users go, those of another org stay.
 */
class IdentifiedUserDeletionTest {

    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The schema is created once before any test runs, and dropSchema removes it after the
        // last one.
        database = TestDatabase.create("t_identdel_", true);
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    /**
     * The query must return at least one row, because rs.next() is not checked; count(*) always
     * gives exactly one row.
     */
    private static long count(String sql, Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @Test
    void deletesTheIdentifiedUsersOfInternalAndExternalUsersOfOneOrgOnly() throws Exception {
        Connection conn = database.open();
        try {
            try (Statement stmt = conn.createStatement()) {
                // There is one row per case: org 1 holds an internal user (useridid) and an
                // external user (externaluserid), and org 2 holds an internal user, so the
                // expected counts afterwards are 0 and 1.
                stmt.executeUpdate("INSERT INTO identifieduser (orgid, useridid, externaluserid, firstname) VALUES "
                        + "(1, 10, NULL, 'Jane'), (1, NULL, 20, 'John'), (2, 11, NULL, 'Anna')");
            }

            // Only org 1 is passed, so org 2's row is the control that must stay.
            ServiceLocator.getInstance().getService(IdentifiedUserService.class).deleteAllByOrgId(1L);

            assertEquals(0, count("SELECT count(*) FROM identifieduser WHERE orgid = 1", conn));
            assertEquals(1, count("SELECT count(*) FROM identifieduser WHERE orgid = 2", conn));
        } finally {
            // This runs even when an assertion fails, so the connection from database.open() is
            // always given back.
            database.release();
        }
    }
}
