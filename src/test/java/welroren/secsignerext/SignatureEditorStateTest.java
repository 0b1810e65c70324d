package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.util.Map;

import org.junit.jupiter.api.Test;

import welroren.bo.Org;
import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.user.bo.UserId;

/**
 * The signature editor's saved UI state: the step's action picks the org's annotation of its
 * signature group, and each sigpos entry becomes a position with that annotation's appearance.
 */
class SignatureEditorStateTest {

    @Test
    void sigPositionsGetTheAnnotationOfTheStepsAction() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_sigedit_", true)) {
            RequestContext context = database.getContext();
            Connection conn = database.open();
            Org org = database.org(conn, "editor", null);
            OrgConfigInheritance.initConfigs();
            // the org's annotation for simple signatures (group 1): the default with its own reason
            SigAnnotationManager annotations = ServiceLocator.getInstance().getService(SigAnnotationManager.class);
            SigAnnotation stored = annotations.getDefaultAnnotation(1, null, org.getId());
            stored.setReason("Approved");
            annotations.insertAnnotationInstance(stored, org.getId());

            UserId user = new UserId();
            user.setId(41L);
            SignatureEditorAction editor = (SignatureEditorAction) TestRoute.route("PUT", "/rest/signatureportal/v1/ui/SignatureEditor/SaveState",
                    org.getId(), new UserIdSession(user, org.getId()), conn);

            // local simple signature (2) belongs to group 1
            SigAnnotationTO annotation = editor.buildSigAnnotation(Map.of("action", 2L), null, context, conn);
            assertEquals(stored.getId(), annotation.getId());
            PDFAnnotationDataItem position = editor.buildSigPos(annotation,
                    Map.of("page", "1", "left", "40", "top", "700"), null, null, false, context, conn);
            assertArrayEquals(new int[] {1, 40, 700}, position.getPdfSigPositionArray());
            assertEquals("Approved", position.getPdfSigReason());
            // an initials position without an initials annotation keeps its own settings
            PDFAnnotationDataItem initials = new PDFAnnotationDataItem();
            initials.setIsInitials(true);
            initials.setPdfSigPositionArray(new int[] {1, 60, 500});
            PDFAnnotationDataItem built = editor.buildAnnotation(initials, annotation.getAnnotation(), null, null, false, Map.of(), null, context, conn);
            assertArrayEquals(new int[] {1, 60, 500}, built.getPdfSigPositionArray());

            assertEquals(400, assertThrows(RestException.class,
                    () -> editor.buildSigAnnotation(Map.of(), null, context, conn)).getStatus());

            // an external signer's editor saves its state from the JSON body and restores it by its key
            String body = "{\"state\":{\"step\":{\"action\":2},\"sigpos\":[{\"page\":\"1\",\"left\":\"40\",\"top\":\"700\"}]},"
                    + "\"key\":{\"module\":\"SignatureEditor\",\"workflportfolioid\":7,\"workflpfstepid\":8}}";
            ExternalUserSession external = new ExternalUserSession("s1", "signer@example.org", null, null, org.getId());
            SignatureEditorAction saver = (SignatureEditorAction) TestRoute.route("PUT", "/rest/signatureportal/v1/ui/SignatureEditor/SaveState/RestoreState",
                    "application/json", body, org.getId(), external, conn);
            // the licence has no signature portal: the request ends there; below that check the handler saves
            assertEquals(404, assertThrows(RestException.class, () -> saver.execute(context, conn)).getStatus());
            saver.handleUpdate(context, conn);
            assertNotNull(external.getHandler(new HandlerKey("SignatureEditor", 7L, 8L)));
            assertNotNull(saver.getResult().get("state"));
        }
    }
}
