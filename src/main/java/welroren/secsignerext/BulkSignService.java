package welroren.secsignerext;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.BulkSignProcess;

public interface BulkSignService {

    /**
     * searchOnlyInDraft is a boxed Boolean, so callers may pass null.
     */
    void signBulk(List<HttpContent> signatureRequests,
                  Boolean searchOnlyInDraft) throws ParseException, IOException, RestException, SQLException, DatabaseException;

    /**
     * mappingName must not be null, while orgId may be null.
     */
    @NotNull
    Map<String, List<String>> getSignerMapping(@NotNull String mappingName,
                                               @Nullable Long orgId) throws SQLException, ServiceException, RestException;

    /**
     * This looks up the mapping by name alone, with no organization argument.
     */
    @NotNull
    Map<String, List<String>> getSignerMappingByName(String mappingName)
            throws RestException;

    @NotNull
    Map<String, List<String>> transformSignerMap(Map<String, List<String>> csvMap) throws RestException;

    void signDocument(Map<String, List<String>> rowInfo, BulkSignatureProcess.ImportSource importSource,
                      HttpContent request, String customSearchPhrase, String customSearchText,
                      Boolean searchOnlyInDraft) throws RestException, SQLException, DatabaseException;

    void processBulkSign(Map<String, Object> params) throws RestException, SQLException, DatabaseException;

    /**
     * This declares CloneNotSupportedException, so callers must handle it alongside the database
     * and service exceptions.
     */
    BulkSignProcess getBulkSignProcess(Long id) throws ServiceException, SQLException, DatabaseException, RestException, CloneNotSupportedException;

    void deleteBulkSignProcess (Long id, Long orgId) throws SQLException, ServiceException, MaxLengthException, DatabaseException;

    /**
     * Find a {@link BulkSignProcess} with a given ID from DB.
     *
     * @param id
     *            Database ID of the {@link BulkSignProcess}.
     * @return {@link BulkSignProcess} with the given ID.
     * @throws DatabaseException
     *             May be thrown if {@link BulkSignProcess} could not be found in DB with the given ID.
     * @throws SQLException
     *             May be thrown if {@link BulkSignProcess} could not be found in DB with the given ID.
     * @throws ServiceException
     *             May be thrown on service errors.
     */
    BulkSignProcess findBulkSignProcess(Long id) throws DatabaseException, SQLException, ServiceException, RestException;

    void resetBulkSignProcesses();

    /**
     * This declares no checked exception, so it can be called directly from a catch block with the
     * caught RestException.
     */
    void handleBulkSignError(RestException e, Long id);

    void saveBulkSignProcess(BulkSignProcess sigReqResult) throws RestException;

    /**
     * This takes both the process ID and the organization ID, like deleteBulkSignProcess.
     */
    void restartBulkSignProcess(Long id, Long orgId) throws ServiceException, SQLException, DatabaseException, RestException;

    /**
     * orgId and pageMode must not be null, while username may be null.
     */
    boolean checkBulkSignAllowed(@NotNull Long orgId, @Nullable String username, @NotNull String pageMode, boolean automaticSigners) throws RestException;

    /**
     * Requests the abort of the running bulk sign.
     */
    void abortBulkSign();

    /**
     * Returns the current user's bulk sign parameters.
     *
     * @return The bulk sign parameters.
     */
    Map<String, Object> getBulkSignParameters();
}
