package welroren.secsignerext;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.DocClassTemplate;
import welroren.workflow.bo.DocClassTmpSgn;

/**
 * Signer rows per classification template. A null template ID fails with NullPointerException in
 * the implementation, not with DaoException.
 */
public interface DocClassTmpSgnRepository extends EntityDao<DocClassTmpSgn> {

  /**
   * Retrieves a list of {@link DocClassTmpSgn} associated with the specified template ID.
   *
   * <p>This method queries the database for all document classification templates
   * (signers) that match the given template ID.
   *
   * @param docClassTemplateId The ID of the template for which the signers should be retrieved.
   *
   * @return A list of {@link DocClassTmpSgn} objects corresponding to the given template ID.
   *
   * @throws DaoException If an error occurs while querying the database.
   */
  @NotNull
  List<DocClassTmpSgn> getSignersByTemplateId(@NotNull Long docClassTemplateId) throws DaoException;

  /**
   * Stores the signers of the saved template of the org as its signer rows.
   */
  void saveSigners(@NotNull DocClassTemplate docClassTemplate, @NotNull Long orgId) throws RestException;

  void deleteByTemplates(@NotNull Set<Long> docClassTemplateIds) throws RestException;
}
