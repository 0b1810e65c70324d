/*
 * Runs two DAO round trips in a test schema created once before all tests and dropped after them.
 * CertificateConfDao saves an org's short name and later clears it. GeoIpResolver maps an address
 * to a country through an integer range row. Each test works on one acquired connection and rolls
 * back, so neither leaves rows for the other.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.secpki.bo.CertificateConf;

/**
 * The LTA short name of an org saved and cleared as the LongTermArchiveAccess resource does, and
 * the country of a session address looked up as the ServerSession resource does, in a schema of
 * their own in the database "test".
 */
class LtaAccessConfigDaoTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        database = TestDatabase.create("t_lta_geo_");
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        database.drop();
    }

    @Test
    void ltaShortNameIsSavedAndCleared() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            CertificateConfDao dao = DaoFactory.getDaoWithContext(CertificateConfDao.class, context);
            CertificateConf conf = new CertificateConf();
            conf.setOrgShortName("ARCHIVE1");
            dao.saveConf(conf, 7L, conn);
            assertEquals("ARCHIVE1", dao.findByOrgId(7L, conn).getOrgShortName());

            CertificateConf cleared = new CertificateConf();
            // Nothing is set on this object; naming the attribute as null is what makes the save
            // clear it, as the next assertion checks.
            cleared.setNullAttributes("orgShortNameLTA");
            dao.saveConf(cleared, 7L, conn);
            assertNull(dao.findByOrgId(7L, conn).getOrgShortName());
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }

    @Test
    void countryOfAnAddressComesFromItsRange() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            try (Statement stmt = conn.createStatement()) {
                // 10.0.0.0 to 10.0.255.255
                stmt.execute("INSERT INTO countrywhoisip (startipnum, endipnum, countryid) VALUES (167772160, 167837695, 49)");
            }
            GeoIpResolver resolver = DaoFactory.getDaoWithContext(GeoIpResolver.class, context);
            // The first address is 167772160 + 1 × 256 + 2 = 167772418, inside the range, so 49
            // comes back. The second address lies above the end, and no match yields 0.
            assertEquals(49L, resolver.resolveCountry(InetAddress.getByName("10.0.1.2"), conn));
            assertEquals(0L, resolver.resolveCountry(InetAddress.getByName("192.168.0.1"), conn));
            conn.rollback();
        } finally {
            context.release(conn);
        }
    }
}
