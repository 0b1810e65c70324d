package welroren.secsignerext;

import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;

/**
 * Where the external signature page takes the subtasks of a signer from: the running portfolio
 * step, or the template step before a permalink signer has signed up.
 */
interface SubtaskSource {

    List<FormInstance> getFormInstances() throws SQLException, DatabaseException;

    /** The documents of the step; those with a form instance carry a form. */
    List<SignDocument> getDocumentForms() throws SQLException, ServiceException;

    boolean hasUploadRequests() throws SQLException, RestException;

    /** One batch per document to check, holding the checks recorded for it. */
    List<EntryBatch> getCheckDocuments() throws SQLException, DatabaseException;

    /** Whether no eID for the signature approval is outstanding. */
    boolean isEidDone() throws SQLException;
}
