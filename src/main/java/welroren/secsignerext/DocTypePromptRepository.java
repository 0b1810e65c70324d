package welroren.secsignerext;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocTypePrompt;

/**
 * Prompt access is always scoped by organisation ID, so a prompt ID alone never reaches rows of
 * another organisation.
 */
public interface DocTypePromptRepository extends EntityDao<DocTypePrompt> {
  /**
   * Retrieves a document type prompt from the repository by its ID and organization ID.
   *
   * <p>This method searches the repository for a {@link DocTypePrompt} object that matches the provided
   * prompt ID and organization ID.
   *
   * @param promptId The ID of the document type prompt to be retrieved.
   * @param orgId The ID of the organization associated with the document type prompt.
   *
   * @return The {@link DocTypePrompt} object matching the given prompt ID and organization ID.
   *
   * @throws DaoException If an error occurs during the retrieval of the prompt.
   */
  @NotNull
  DocTypePrompt findPromptById(@NotNull Long promptId, @NotNull Long orgId) throws DaoException;

  List<DocTypePrompt> findPromptsByOrgId(@NotNull Long orgId) throws DaoException;

  /**
   * The first argument is matched against the prompt's document class type ID.
   */
  List<DocTypePrompt> findPromptsByClassTypeAndOrg(@NotNull Long docClassTemplateId,
                                                      @NotNull Long orgId) throws DaoException;

  /**
   * Only the prompt with this ID in the given organisation is changed.
   */
  void updatePrompt(@NotNull Long promptId, @NotNull DocTypePrompt updatedValues, @NotNull Long orgId)
      throws DaoException;

  /**
   * An empty ID collection is rejected with RestException before any delete.
   */
  void deletePromptsByIds(@NotNull Collection<Long> promptIds, @NotNull Long orgId) throws RestException, DaoException;
}
