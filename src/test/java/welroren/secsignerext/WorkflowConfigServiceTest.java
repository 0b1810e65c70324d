/*
 * Checks that after saveConfig, getConfig of the same org returns the saved archive e-mail address
 * instead of the earlier null. The org comes from a TestDatabase closed by try-with-resources, and
 * the ServiceLocator is reset in finally so its service does not reach other tests.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflowConf;

/** The workflow configuration an org saves is the one served to it from then on. */
class WorkflowConfigServiceTest {

    @Test
    void aSavedConfigIsServedInsteadOfTheCachedOne() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_wfconfsave_", true)) {
            Connection conn = database.open();
            Long org = database.org(conn, "conf", null).getId();
            // Runs after the org is created and before the service is fetched.
            OrgConfigInheritance.initConfigs();
            WorkflowConfigService service = ServiceLocator.getInstance().getService(WorkflowConfigService.class);
            // Before saving, the config served for the org has no archive address.
            assertNull(service.getConfig(org).getArchiveEmailAddress());
            WorkflowConf config = service.loadConfigFresh(org);
            config.setArchiveEmailAddress("archive@example.org");
            service.saveConfig(config, org);
            assertEquals("archive@example.org", service.getConfig(org).getArchiveEmailAddress());
        } finally {
            ServiceLocator.getInstance().reset();
        }
    }
}
