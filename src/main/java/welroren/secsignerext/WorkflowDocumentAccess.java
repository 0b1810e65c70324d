package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

/**
 * Provides access and status evaluation for workflow documents.
 */
public interface WorkflowDocumentAccess {

  /**
   * Determines the signature status of a given document.
   *
   * @param document the workflow document to evaluate
   * @return the document for download, as {@link HttpContent}
   * @throws ServiceException if the underlying service call fails
   * @throws SQLException if database access fails
   * @throws RestException if the status cannot be resolved
   */
  HttpContent getSignatureStatus(
      WorkflDocument document
  ) throws ServiceException, SQLException, RestException;

  /**
   * Checks access for a given document access request.
   *
   * @param access the {@link DocAccessUtil.Visibility} to check
   * @return {@code true} if access is granted
   * @throws RestException if the check fails
   */
  boolean canAccess(DocAccessUtil.Visibility access)
      throws RestException;
}
