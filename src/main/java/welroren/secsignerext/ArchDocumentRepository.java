/*
 * Declares the operations on archived documents on top of EntityDao. Documents can be looked up by
 * portfolio, or by workflDocumentId either with or without an Optional. They can also be updated
 * or revoked by their own id.
 */
package welroren.secsignerext;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.archive.bo.ArchDocument;

public interface ArchDocumentRepository extends EntityDao<ArchDocument> {
    @NotNull
    List<ArchDocument> findByPortfolioId(@NotNull Long archivedPortfolioId) throws DaoException;

    @NotNull
    ArchDocument findByDocumentId(@NotNull Long workflDocumentId) throws DaoException;

    @NotNull
    Optional<ArchDocument> findOptionalByDocumentId(@NotNull Long workflDocumentId) throws DaoException;

    void updateDocument(@NotNull Long archDocumentId, @NotNull ArchDocument values) throws DaoException;

    /**
     * Takes the document's own id, not its workflDocumentId.
     */
    void revokeDocument(@NotNull Long archDocumentId) throws DaoException;
}
