package welroren.secsignerext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

/**
 * Finds the orphans of the document store: files of the store directory that no workflow
 * document, revision or template document refers to any more.
 */
public class InitOrphanDocumentCleanupPage {

    /** Tables and their columns that hold the path of a file in the document store. */
    private static final String[][] FILE_REFERENCES = {
        { "workfldocument", "origdocumentpath", "docstoredfilename", "documentpath", "signaturepath" },
        { "workflrevsndoc", "origdocumentpath", "docstoredfilename", "documentpath", "signaturepath" },
        { "workfldoctmplt", "docstoredfilename" },
    };

    private InitOrphanDocumentCleanupPage() {
    }

    /**
     * Removes from the set the file paths the database refers to; what remains are the orphans.
     */
    public static void removeReferencedFiles(Set<String> filePaths, RequestContext requestContext, Connection conn)
            throws SQLException {
        if (filePaths == null || filePaths.isEmpty()) {
            return;
        }
        final ConnectionSettings settings = ((JdbcDatabaseOperations) requestContext.getDatabaseOperations()).getSettings();
        for (String[] reference : FILE_REFERENCES) {
            final String table = settings.qualifyTableName(reference[0]);
            for (int i = 1; i < reference.length; i++) {
                final String sql = "SELECT " + reference[i] + " FROM " + table + " WHERE " + reference[i] + " IS NOT NULL";
                try (PreparedStatement statement = conn.prepareStatement(sql);
                     ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        filePaths.remove(rs.getString(1));
                    }
                }
            }
        }
    }
}
