/*
 * Sets up an org whose default signature annotation is stored at 150 by 50. It then asks
 * AutoSigPosFinder for the first signature position in a one-page PDF, given two active automatic
 * positions that both search for "customer". The test only checks that some position comes back.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.bo.SigAnnotation;
import welroren.workflow.bo.AutoSigPos;
import welroren.workflow.bo.WorkflDocument;

/**
 * Signature positions found for a workflow document from its organisation's automatic signature
 * positions, in a schema of their own in the database "test".
 */
class AutoSigPosFinderTest {

    /**
     * Builds an active position for action type 2, centred at the bottom, that varies only in
     * short name and page mode.
     */
    private static AutoSigPos position(String shortName, String pageMode) {
        AutoSigPos pos = new AutoSigPos();
        pos.setShortName(shortName);
        pos.setSearchPhrase("customer");
        pos.setPageMode(pageMode);
        pos.setXAlignment("center");
        pos.setYAlignment("bottom");
        pos.setWflActionTypeId(2L);
        pos.setActive(Boolean.TRUE);
        return pos;
    }

    @Test
    void theFirstPositionIsFoundAmongTwoActivePositions() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_autosigpos_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Org org = database.org(conn, "positions", null);
            OrgConfigInheritance.initConfigs();
            SigAnnotationManager annotations = ServiceLocator.getInstance().getService(SigAnnotationManager.class);
            SigAnnotation stored = annotations.getDefaultAnnotation(1, null, org.getId());
            stored.setWidth(150);
            stored.setHeight(50);
            annotations.insertAnnotationInstance(stored, org.getId());
            WorkflDocument document = new WorkflDocument();
            document.setDocumentName("contract.pdf");
            document.setDocumentBytes(TestPdfs.onePage());

            // Only a non-null result is asserted, so which of the two positions matched, and where
            // it was placed, is left open.
            assertNotNull(AutoSigPosFinder.findFirstSignaturePosition(Arrays.asList(position("client", "first"), position("seller", "last")),
                    document, Collections.emptyMap(), null, org.getId(), Collections.emptyMap(), null, context, conn));
        }
    }
}
