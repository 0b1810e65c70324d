/*
 * Runs in a throwaway TestDatabase and checks three things: building the connector fails until an
 * org exists, its estimated signature size follows the org's "estimatedsize" workflow setting, and
 * a null org id is refused.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;

/**
 * The PKI connector of a sign unit without a card: it needs an organisation, and it reads the size
 * reserved for a PAdES signature from the workflow settings of the org.
 */
class SignUnitSecPKIConnectorTest {

    @Test
    void readsTheEstimatedPadesSignatureSizeOfTheOrg() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_suconn_", true)) {
            Connection conn = database.open();
            SignUnit unit = new SignUnit(null, "Card reader 1", null);
            // With no org in the schema yet, the constructor already throws CertificateException2.
            assertThrows(CertificateException2.class, () -> new SignUnitSecPKIConnector(unit, conn));

            Org org = database.org(conn, "signing", null);
            OrgConfigInheritance.initConfigs();
            SignUnitSecPKIConnector connector = new SignUnitSecPKIConnector(unit, conn);

            WorkflowConfigService settings = ServiceLocator.getInstance().getService(WorkflowConfigService.class);
            settings.saveConfigValue("estimatedsize", "30000", org.getId());
            // A stored value of "30000" comes back as the int 30000.
            assertEquals(30000, connector.getEstimatedSignatureSize(org.getId(), conn));

            settings = ServiceLocator.getInstance().getService(WorkflowConfigService.class);
            settings.saveConfigValue("estimatedsize", null, org.getId());
            // Saving null clears the setting, and the connector then falls back to
            // PdfDocument.SIGNATURE_RESERVE.
            assertEquals(PdfDocument.SIGNATURE_RESERVE, connector.getEstimatedSignatureSize(org.getId(), conn));

            // A null org id throws ServiceException rather than falling back to the default.
            assertThrows(ServiceException.class, () -> connector.getEstimatedSignatureSize(null, conn));
        }
    }
}
