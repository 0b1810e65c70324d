/*
 * Runs on one connection registered in ServiceLocator, so every service works inside the test's
 * transaction. The test sets different impersonation URLs for orgs 1 and 2 and saves org 1's
 * workflow configuration twice, checking that only one row results. It then exports org 1's
 * settings with a password, imports the file into org 2 with overwrite, checks both orgs, and
 * rolls everything back.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import welroren.bo.OrgConfig;
import welroren.workflow.bo.WorkflowConf;

/**
 * The org configuration section of one org exported to a password-protected interchange file
 * and imported into another org through ConfigExchangeProcessor, in a schema of its own in the
 * database "test".
 */
class ConfigExchangeTest {

    private static RequestContext context;
    private static TestDatabase database;

    @BeforeAll
    static void setUpDatabase() throws Exception {
        // The services build their DAOs for RequestContext.current(), so it is this test's context meanwhile.
        database = TestDatabase.create("t_cfgx_", true);
        context = database.getContext();
    }

    @AfterAll
    static void dropSchema() throws Exception {
        ServiceLocator.getInstance().reset();
        database.drop();
    }

    @Test
    void orgConfigOfOneOrgArrivesInAnother() throws Exception {
        Connection conn = context.acquireConnection();
        try {
            ServiceLocator locator = ServiceLocator.getInstance();
            // Reset first so no service keeps a connection from before; the finally block resets
            // again so no service keeps this one after release.
            locator.reset();
            locator.register(Connection.class, conn);
            AppUrls orgConfigs = new AppUrls(context, null);
            for (long orgId : new long[] {1L, 2L}) {
                OrgConfig config = orgConfigs.getOrgConfig(orgId, conn);
                // Distinct values make it visible whether the import replaced org 2's URL.
                config.setImpersonationUrl(orgId == 1L ? "https://exported.example.org" : "https://before.example.org");
                orgConfigs.saveOrgConfig(config, conn);
            }
            // The workflow configuration has one record per org: the first save inserts it, the second updates it.
            OrgConfigInheritance.initConfigs();
            WorkflowConfService workflowConfs = locator.getService(WorkflowConfService.class);
            for (String address : new String[] {"first@example.org", "archive@example.org"}) {
                WorkflowConf workflowConf = workflowConfs.getConfig(1L);
                workflowConf.setArchiveEmailAddress(address);
                workflowConfs.saveConfig(workflowConf, 1L);
            }
            // Reads straight from the table, so the row count is what is stored rather than what
            // the service returns.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT archiveemailaddress FROM workflowconf WHERE orgid = ?")) {
                stmt.setLong(1, 1L);
                try (ResultSet rs = stmt.executeQuery()) {
                    assertTrue(rs.next());
                    assertEquals("archive@example.org", rs.getString(1));
                    // A second row would mean the second save inserted a record instead of
                    // updating it.
                    assertFalse(rs.next());
                }
            }

            // The first character of the bitmap selects WF_CONFIG, the second ORG_CONFIG.
            Map<String, Object> exportPost = new HashMap<>();
            exportPost.put("checks", "11");
            exportPost.put("password", "secret");
            // false marks an export from org 1; the import below passes true with org 2.
            ConfigExchangeRequestHandler export = new ConfigExchangeRequestHandler(exportPost, false, "en", 1L, null);
            byte[] file = locator.getService(ConfigExchangeProcessor.class).exportConfig(export);
            // The handler's log serves as the failure message, so an empty file shows why.
            assertTrue(file.length > 0, export.getLog());

            Map<String, Object> importPost = new HashMap<>();
            importPost.put("checks", "11");
            importPost.put("password", "secret");
            // The exported bytes travel Base64-encoded in the post map, with the same checks and
            // password as the export.
            importPost.put("file", Base64.getEncoder().encodeToString(file));
            // overwrite lets the imported value replace the one org 2 already has.
            importPost.put("merge", "overwrite");
            ConfigExchangeRequestHandler imported = new ConfigExchangeRequestHandler(importPost, true, "en", 2L, 7L);
            // An empty map is the success result; any entry fails the test with the import log.
            assertEquals(Map.of(), locator.getService(ConfigExchangeProcessor.class).processConfig(imported),
                    imported.getLog());

            assertEquals("https://exported.example.org", orgConfigs.getOrgConfig(2L, conn).getImpersonationUrl());
            // The export leaves the source org's value as it was.
            assertEquals("https://exported.example.org", orgConfigs.getOrgConfig(1L, conn).getImpersonationUrl());
            // Rollback undoes the saves and the import, so the schema keeps no data from this
            // test.
            conn.rollback();
        } finally {
            ServiceLocator.getInstance().reset();
            context.release(conn);
        }
    }
}
