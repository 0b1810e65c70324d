package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

/**
 * Signature info rows attached to a document vector. No method takes an organisation ID, so
 * callers must make sure the IDs they pass are ones the current user may touch. deleteSigInfos
 * refuses an empty set with RestException code 400. updateSigInfo and findSigInfos report database
 * errors only as DaoException. A null update ID or values throws NullPointerException.
 */
public interface DocVecSigInfoRepository extends EntityDao<DocVecSigInfo> {

  /**
   * Retrieves a list of DocVecSigInfo objects related to the specified document vector ID.
   *
   * @param docVectorId The ID of the document vector for which related signature information is to be retrieved.
   * @return A list of {@code DocVecSigInfo} objects.
   * @throws DaoException If a database access error occurs.
   */
  List<DocVecSigInfo> findSigInfos(Long docVectorId) throws DaoException;

  /**
   * Updates a {@link DocVecSigInfo} entry in the database based on the specified criteria.
   *
   * <p>This method updates all {@link DocVecSigInfo} records in the database that match the given
   * {@code docVecSigInfoId} and replaces them with the values contained in the {@code updatedValues} object.
   *
   * @param docVecSigInfoId The ID of the {@link DocVecSigInfo} to be updated.
   * @param updatedValues The {@link DocVecSigInfo} object containing the new values.
   *
   * @return The number of records that were updated in the database.
   *
   * @throws DaoException If a database access error occurs.
   */
  long updateSigInfo(@NotNull Long docVecSigInfoId, @NotNull DocVecSigInfo updatedValues) throws DaoException;

  /**
   * Deletes multiple {@link DocVecSigInfo} records from the database based on the provided IDs.
   *
   * @param docVecSigInfoIds The {@link Set} of IDs of the {@link DocVecSigInfo} records to be deleted.
   *
   * @return The number of records deleted from the database. If no records were deleted, this will be 0.
   *
   * @throws DaoException If a database access error occurs during the deletion process.
   * @throws RestException If the provided IDs are empty or if setting the condition for deletion fails
   * (e.g., invalid condition on the docVecSigInfoID field).
   */
  long deleteSigInfos(@NotNull Set<Long> docVecSigInfoIds) throws DaoException, RestException;
}
