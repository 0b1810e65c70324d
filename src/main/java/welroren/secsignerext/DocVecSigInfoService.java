/*
 * Declares the operations on DocVecSigInfo records: saving, lookup by ID, by document vector ID or
 * all at once, updating one record and deleting a set of IDs with a long result.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocVecSigInfo;

public interface DocVecSigInfoService {

    void save(@NotNull DocVecSigInfo docVecSigInfo) throws RestException;

    @NotNull
    List<DocVecSigInfo> findByDocVectorId(@NotNull Long docVectorId) throws RestException;

    DocVecSigInfo update(@NotNull Long id, @NotNull DocVecSigInfo updates) throws RestException;

    DocVecSigInfo findById(@NotNull Long id) throws RestException;

    @NotNull
    List<DocVecSigInfo> findAll() throws RestException;

    long deleteByIds(@NotNull Set<Long> docVecSigInfoIds) throws RestException;

}
