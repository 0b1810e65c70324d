/*
 * Inserts one template row directly with SQL, then sends seven requests covering listing, types,
 * one template, creation, type creation, update and deletion. Every request must route to
 * DocClassificationHandler and throw a RestException when executed. The statuses are collected and
 * must all be 404, and finally the table must still hold only the original row, unchanged. This
 * uses the TestRoute overload that also takes a content type and a body.
 */
package welroren.secsignerext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Document classification templates and types through their route (/rest/ai/v1/SPDocumentClassification,
 * DocClassificationHandler, a signature portal handler): without a licence the listing, creation, update and
 * deletion stop at the signature portal licence (404) before a template is stored, changed or deleted, in a
 * schema of its own in the database "test".
 */
class DocClassificationHandlerTest {

    @Test
    void theTemplatesAndTypesStopAtTheSignaturePortalLicenceAndStayAsStored() throws Exception {
        try (TestDatabase database = TestDatabase.create("t_docclass_", true)) {
            Connection conn = database.open();
            Long orgId = database.org(conn, "docs", null).getId();
            ServerSession user = ContingentUsersTest.loggedIn(database.user(conn, orgId, "anna", null, null), orgId);
            long template;
            // RETURNING hands back the generated id as a result set, which is why the insert runs
            // through executeQuery.
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("INSERT INTO docclasstemplate "
                    + "(organisationid, templatename, active) VALUES (" + orgId + ", 'Invoice', 1) RETURNING docclasstemplateid")) {
                rs.next();
                template = rs.getLong(1);
            }
            String path = "/rest/ai/v1/SPDocumentClassification";
            // Each row holds a method, a path and a JSON body; GET and DELETE send an empty body.
            String[][] requests = { { "GET", path, "" }, { "GET", path + "/getTypes", "" }, { "GET", path + "/" + template, "" },
                    { "POST", path, "{\"templateName\":\"Order\",\"templateType\":1}" }, { "POST", path + "/createType", "{\"typeName\":\"order\"}" },
                    { "POST", path + "/" + template, "{\"status\":\"0\"}" }, { "DELETE", path + "/" + template, "" } };
            List<Integer> statuses = new ArrayList<>();
            for (String[] request : requests) {
                RestRequest handler = TestRoute.route(request[0], request[1], "application/json", request[2], orgId, user, conn);
                // The handler class is checked before executing, so a 404 from some other route
                // cannot pass.
                assertEquals(DocClassificationHandler.class, handler.getClass());
                // Statuses are collected rather than asserted one by one, so a mismatch shows all
                // seven.
                statuses.add(assertThrows(RestException.class, () -> handler.execute(database.getContext(), conn)).getStatus());
            }
            assertEquals(List.of(404, 404, 404, 404, 404, 404, 404), statuses);
            try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT templatename, active FROM docclasstemplate")) {
                rs.next();
                // Name and active flag must be unchanged, and a false rs.next() proves no second
                // row was created. List.of would throw if the name were null.
                assertEquals(List.of("Invoice", 1, false), List.of(rs.getString(1), rs.getInt(2), rs.next()));
            }
        }
    }
}
