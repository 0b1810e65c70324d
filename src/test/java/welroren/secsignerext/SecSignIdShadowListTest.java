/*
 * Records two pending changes in one org. One is a change to bert whose creator is anna's user id;
 * the other is a change to anna whose creator is -1, which matches no user. getShadowsByOrgId must
 * return both, attaching anna's SecSignID to the first and leaving it null for the second. The
 * try-with-resources closes the test database when done.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

/**
 * The pending SecSign ID changes the confirmation list shows name the SecSign ID of the user who made them.
 */
class SecSignIdShadowListTest {

    @Test
    void eachPendingChangeOfTheOrgNamesItsCreator() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_ssishadow_")) {
            Connection conn = database.open();
            Long orgId = database.org(conn, "main", null).getId();
            SecSignID anna = database.user(conn, orgId, "anna", null, null);
            SecSignID bert = database.user(conn, orgId, "bert", null, null);
            SecSignIdShadowDao dao = new SecSignIdShadowDao(database.getContext(), null);
            // The shadow is built from bert, so it carries bert's SecSignID id, the key the loop
            // below uses to tell the two rows apart.
            SecSignIDShadow byAnna = dao.createShadow(bert);
            byAnna.setShadowActionType(1);
            byAnna.setShadowCreatedBy(anna.getUserIdId());
            byAnna.setShadowDateCreated(new Date());
            dao.insert(byAnna, conn);
            SecSignIDShadow byNobody = dao.createShadow(anna);
            byNobody.setShadowActionType(1);
            // -1 matches no user id, so no creator can be found for this row.
            byNobody.setShadowCreatedBy(-1L);
            byNobody.setShadowDateCreated(new Date());
            dao.insert(byNobody, conn);

            // Both rows must come back even though one creator is missing.
            List<SecSignIDShadow> shadows = dao.getShadowsByOrgId(orgId, conn);
            assertEquals(2, shadows.size());
            // The rows are told apart by their SecSignID id, because the order of the returned
            // list is not fixed.
            for (SecSignIDShadow shadow : shadows) {
                if (shadow.getSecSignIdId().equals(bert.getId())) {
                    assertEquals("anna", shadow.getSecSignID().getUserName());
                } else {
                    assertNull(shadow.getSecSignID());
                }
            }
        }
    }
}
