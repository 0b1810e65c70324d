/*
 * Stores a pattern with external access switched off, builds a one-page document under that
 * pattern without inserting it, and resolves the document route as an org user. It then calls
 * buildSignaturePositions directly rather than execute, and expects one page.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

import welroren.workflow.bo.WorkflDocPattern;
import welroren.workflow.bo.WorkflDocument;

/**
 * The information on a document whose pattern forbids external access, as a user of the org asks
 * for it through the document handler.
 */
class DocumentInfoAccessTest {

    @Test
    void aUserOfTheOrgGetsTheInfoOnADocumentClosedToExternals() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_docinfo_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Long orgId = database.org(conn, "docs", null).getId();
            ServerSession user = ContingentUsersTest.loggedIn(database.user(conn, orgId, "anna", null, null), orgId);
            WorkflDocPattern pattern = new WorkflDocPattern();
            pattern.setShortName("Internal");
            pattern.setOrgId(orgId);
            pattern.setExternDocAccess(Boolean.FALSE);
            // The insert must run first, since the document takes its context id from the pattern
            // id this insert fills in.
            new DocumentPatternRepository(context, null).insert(pattern, conn);
            WorkflDocument document = new WorkflDocument();
            document.setOrgId(orgId);
            document.setFileName("contract.pdf");
            document.setDocumentName("contract.pdf");
            document.setContent(TestPdfs.onePage());
            document.setContextId(pattern.getId());

            // The id 1 in the path only selects the route; the document itself is passed directly
            // to the handler below.
            WorkflowDocumentResource handler = (WorkflowDocumentResource) TestRoute.route("GET",
                    "/rest/signatureportal/v1/SPWorkflowDocument/1", orgId, user, conn);
            // The method returns a map whose "numberofpages" entry must be 1 for the one-page PDF.
            assertEquals(1, handler.buildSignaturePositions(document, null, null, false, null, context, conn).get("numberofpages"));
        }
    }
}
